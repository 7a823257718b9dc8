/*
 * Checks the first start: the splash screen loads with progress above 0, and a key then opens the
 * main menu with its five items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsThenAnyKeyOpensTheMainMenu() throws Exception {
		Phone.start();
		assertEquals("SplashScreen", Phone.screen());
		assertTrue((Integer) Phone.get("SplashScreen", "progress") > 0);
		assertEquals("Press any key", ((String[]) Phone.get("Texts", "str"))[20]);
		Phone.toMainMenu();
		assertEquals("MenuScreen", Phone.screen());
		assertEquals("Main menu", Phone.title());
		assertEquals(Arrays.asList("New game", "Quick help", "Options", "About", "Exit"), Phone.lines());
	}
}
