import javax.microedition.lcdui.Canvas;

/**
 * The canvas that every screen of the game draws on. It takes the whole screen, since the screens
 * draw their own soft key labels on the bottom line, and holds the screen's size.
 */
abstract class HALCanvas extends Canvas {
	protected int width, height;

	HALCanvas() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}
}
