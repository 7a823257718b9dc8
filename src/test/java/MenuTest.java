/*
 * Checks the menus and the screens around them through Phone: the help and about texts, the
 * language choice, exit and resume, the hidden debug item, soft keys, scrolling, images and the
 * large-screen layout. start wipes the record stores while restart keeps them, so tests that
 * restart can see what the game saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	static final String[] NONE = {};

	/**
	 * Read again on each call, since each start loads the game's classes anew.
	 */
	static String[] str() throws Exception {
		return (String[]) Phone.get("Texts", "str");
	}

	@Test
	public void quickHelpScrollsAndReturns() throws Exception {
		Phone.start();
		Phone.toMainMenu();
		Phone.pick("Quick help");
		assertEquals("Quick help", Phone.title());
		// The help text is strings 14, 15 and 19, and text joins the wrapped rows with single
		// spaces, so the two sides match.
		assertEquals(str()[14] + " " + str()[15] + " " + str()[19], Phone.text());
		// DOWN scrolls the text one row; BACK and FIRE each leave help for the main menu.
		Phone.action(Canvas.DOWN, 1);
		assertEquals(1, Phone.get(Phone.menuScreen(), "topRow"));
		Phone.press(Phone.BACK);
		assertEquals("Main menu", Phone.title());
		Phone.pick("Quick help");
		Phone.action(Canvas.FIRE, 1);
		assertEquals("Main menu", Phone.title());
	}

	@Test
	public void aboutShowsTheDescriptorVersion() throws Exception {
		Phone.start("MIDlet-Version: 2.5.1");
		Phone.toMainMenu();
		Phone.pick("About");
		assertEquals("About", Phone.title());
		// The version line is built from the MIDlet-Version descriptor property.
		assertEquals(Arrays.asList("Sudoku", "Version 2.5.1", str()[31], str()[53], str()[54]), Phone.lines());
	}

	@Test
	public void languageComesFromTheChoiceTheDescriptorOrThePhone() throws Exception {
		// The descriptor's locale gives Finnish; a language picked in Options is saved, and after
		// a restart that keeps the stores it wins over the descriptor.
		Phone.start("x-default-locale: fi");
		Phone.toMainMenu();
		assertEquals("Päävalikko", Phone.title());
		Phone.pick("Asetukset");
		Phone.pick("Kieli");
		Phone.pick("English");
		assertEquals("Options", Phone.title());
		Phone.press(Phone.BACK);
		Phone.pick("Exit");
		Phone.pick("Yes");
		Phone.restart(NONE, "x-default-locale: fi");
		Phone.toMainMenu();
		assertEquals("Main menu", Phone.title());

		// With no saved choice and no descriptor locale, the JVM default decides: Finnish gives
		// Finnish and German gives English. The default is restored so later tests are unaffected.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("fi", "FI"));
			Phone.start();
			Phone.toMainMenu();
			assertEquals("Päävalikko", Phone.title());
			Locale.setDefault(Locale.GERMANY);
			Phone.start();
			Phone.toMainMenu();
			assertEquals("Main menu", Phone.title());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void exitSavesTheBoardForTheNextStart() throws Exception {
		Phone.start();
		Phone.newGame("3x2");
		Phone.press(Canvas.KEY_NUM4);
		Phone.press(Phone.SELECT);
		Phone.pick("Main menu");
		Phone.pick("Exit");
		assertEquals("Exit?", Phone.title());
		Phone.pick("No");
		assertEquals("Main menu", Phone.title());
		Phone.pick("Exit");
		Phone.pick("Yes");
		// Yes ends the MIDlet, so its context is gone; restart(NONE) keeps the stores, and the
		// board comes back with its digit and its size.
		assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
		Phone.restart(NONE);
		Phone.toMainMenu();
		Phone.pick("Resume game");
		assertEquals("GameCanvas", Phone.screen());
		assertEquals(4, Phone.digit(0, 0));
		assertEquals(6, Phone.digits());
	}

	@Test
	public void debugCodeShowsAndHidesTheLog() throws Exception {
		Phone.start();
		Phone.toMainMenu();
		// The first keys are a near miss; only after the final 9 do the last six keys, 1 9 3 7 1
		// 9, show Debug info, and typing them again hides it.
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM1);
		assertFalse(Phone.lines().contains("Debug info"));
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(Phone.lines().contains("Debug info"));
		Phone.pick("Debug info");
		assertEquals("Debug", Phone.title());
		// Spaces and hyphens are dropped on both sides, so the comparison ignores how the log was
		// broken into rows.
		assertEquals(((String) Phone.get("MenuScreen", "debug")).replaceAll("[\\s-]", ""), Phone.text().replaceAll("[\\s-]", ""));
		Phone.press(Phone.BACK);
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM9);
		assertFalse(Phone.lines().contains("Debug info"));
	}

	@Test
	public void descriptorNamesTheSoftKeysAndTheirSides() throws Exception {
		Phone.start();
		Phone.toMainMenu();
		// By default the main menu paints a soft key label only on the right; label looks for
		// black pixels in the bottom 8 rows of the outer thirds.
		assertTrue(Phone.label(true));
		assertFalse(Phone.label(false));

		// The descriptor moves select to the left and gives the key codes, so -21 acts as select
		// and -22 as back; the help screen's one label then sits on the right, the back side.
		Phone.start("x-key-select: -21", "x-key-back: -22", "x-select-on-left: 1", "x-back-on-right: 1");
		Phone.toMainMenu();
		assertTrue(Phone.label(false));
		assertFalse(Phone.label(true));
		Phone.press(-21);
		assertEquals("Board size", Phone.title());
		Phone.press(-22);
		assertEquals("Main menu", Phone.title());
		Phone.pick("Quick help");
		assertTrue(Phone.label(true));
		assertFalse(Phone.label(false));
	}

	@Test
	public void menusWrapScrollAndPick() throws Exception {
		Phone.startWith(new String[] {"--resizableDevice", "128", "160"});
		Phone.toMainMenu();
		// The five main menu items wrap both ways, and KEY_NUM5 picks like FIRE.
		Phone.action(Canvas.UP, 1);
		assertEquals(4, Phone.get(Phone.menuScreen(), "selectedItem"));
		Phone.action(Canvas.DOWN, 1);
		assertEquals(0, Phone.get(Phone.menuScreen(), "selectedItem"));
		Phone.press(Canvas.KEY_NUM5);
		assertEquals("Board size", Phone.title());
		Phone.action(Canvas.UP, 1);
		// On this 160-pixel-high screen, wrapping up to the last of seven sizes scrolls it onto
		// the bottom row, so topRow is 7 - maxRows; wrapping down resets topRow to 0.
		assertEquals(6, Phone.get(Phone.menuScreen(), "selectedItem"));
		int maxRows = (Integer) Phone.get(Phone.menuScreen(), "maxRows");
		assertTrue(maxRows < 7);
		assertEquals(7 - maxRows, Phone.get(Phone.menuScreen(), "topRow"));
		Phone.action(Canvas.DOWN, 1);
		assertEquals(0, Phone.get(Phone.menuScreen(), "topRow"));
		Phone.press(Phone.BACK);
		assertEquals("Main menu", Phone.title());
		// SELECT also picks the highlighted item, New game.
		Phone.press(Phone.SELECT);
		Phone.pick("2x2");
		assertEquals("GameCanvas", Phone.screen());
	}

	@Test
	public void imagesComeFromThePackageUnlessLoose() throws Exception {
		Phone.start();
		assertEquals(128, ((Image) Phone.get("MenuScreen", "bgImage")).getHeight());
		assertEquals(16, ((Image) Phone.get("MenuScreen", "upTitle")).getHeight());
		// With src/test/images on the class path, the background image loads at 8 pixels high
		// instead of 128, while the title image stays 16.
		Phone.restart(new String[] {"--appclasspath", "src/test/images"});
		assertEquals(8, ((Image) Phone.get("MenuScreen", "bgImage")).getHeight());
		assertEquals(16, ((Image) Phone.get("MenuScreen", "upTitle")).getHeight());
	}

	@Test
	public void largeScreenDoublesTheCells() throws Exception {
		// On a 320 by 320 screen, cells are 38 pixels, the first digit image is 34 wide, and text
		// screens span the full 320-pixel width with an 8-pixel margin.
		Phone.startWith(new String[] {"--resizableDevice", "320", "320"});
		Phone.newGame("3x3");
		assertEquals((byte) 38, Phone.get("GameCanvas", "DISPLAYSIZE"));
		assertEquals(34, ((Image[]) Phone.get(Phone.game(), "original"))[0].getWidth());
		Phone.press(Phone.SELECT);
		assertEquals((short) 320, Phone.get("ScrollableScreen", "WIDTH"));
		assertEquals((short) 8, Phone.get("ScrollableScreen", "MARGIN"));
	}
}
