/**
 * Starts itself on a new thread as soon as it is constructed. run builds the MenuScreen off the
 * caller's thread and then sets SplashScreen.LoadingReady; any failure is appended to
 * MenuScreen.debug.
 */
final class BackgroundLoader implements Runnable {

	BackgroundLoader() {
		try {
			new Thread(this).start();
		} catch (Exception e) { MenuScreen.debug+= "Exception in backgroundloader: " + e.toString() +"\n";}
	}

	public synchronized void run() {
		try {
			GameMidlet.splashScreen.progress();
			GameMidlet.menuScreen = new MenuScreen();
			SplashScreen.LoadingReady = true;
		} catch (Exception e) { MenuScreen.debug += "Exception in backgroundloader.run: " + e.toString() +"\n";}
	}
}
