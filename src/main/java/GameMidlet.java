/*
 * Entry point of the program. The constructor stores the instance, reads key settings, shows the
 * splash screen and starts the background loader. Static fields let other classes reach the
 * display, menu and splash screen, and quitApp runs destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private static Display display;
	static GameMidlet instance;
	static MenuScreen menuScreen;
	static SplashScreen splashScreen;
	static final boolean DEBUG = false;
	
    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        // Must come after instance is set, because init reads properties through it.
        HALKeypad.init();
		splashScreen = new SplashScreen();
        setDisplayable(splashScreen);
        new BackgroundLoader();
    }

	public void destroyApp(boolean unconditional) {
		MenuScreen.cleanUp();
	}

    public void pauseApp() {
    }

    public void startApp() {
    }	

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	static void setDisplayable(Displayable displayable) {
		display.setCurrent(displayable);
	}
}
