import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's Headless runner, the way the phone starts it: each start
 * loads the game's classes anew, and the record stores are files that a restart reads again.
 * Presses the phone's keys on the current canvas and reads what the screens hold.
 */
class Phone {
	static final int SELECT = -7, BACK = -6;
	static MIDlet midlet;
	/** Where MicroEmulator keeps the record stores of the tests' starts. */
	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator/sudoku-tests");

	/** A first start with empty record stores; jad lines are descriptor properties. */
	static void start(String... jad) throws Exception {
		startWith(new String[0], jad);
	}

	/** A first start in a host started with more arguments, such as a screen size. */
	static void startWith(String[] hostArgs, String... jad) throws Exception {
		end();
		delete(STORES);
		restart(hostArgs, jad);
	}

	/** Ends a MIDlet that is still running, as the phone does when it is switched off. */
	private static void end() {
		if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
			midlet.notifyDestroyed();
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** A new start of the MIDlet that reads what the last one saved. */
	static void restart(String[] hostArgs, String... jad) throws Exception {
		end();
		File jadFile = File.createTempFile("phone", ".jad", new File("target"));
		jadFile.deleteOnExit();
		FileWriter w = new FileWriter(jadFile);
		w.write("MIDlet-1: Sudoku, , GameMidlet\nMIDlet-Name: Sudoku\n");
		for (String line : jad) {
			w.write(line + "\n");
		}
		w.close();
		List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "file", "--id", STORES.getName(),
				"--device", "org/microemu/device/default/device.xml"));
		args.addAll(Arrays.asList(hostArgs));
		args.addAll(Arrays.asList("--appclasspath", "target/classes", "GameMidlet", "--propertiesjad", jadFile.getPath()));
		Headless.main(args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && !(Boolean) get("SplashScreen", "loaded"); i++) {
			// MicroEmulator's timer thread can miss the wake-up of a task scheduled as it starts,
			// and then waits for good: the splash screen's timer is woken as a new task would.
			Object timer = get("SplashScreen", "timer");
			if (timer != null) {
				Object tasks = get(timer, "tasks");
				synchronized (tasks) {
					tasks.notify();
				}
			}
			Thread.sleep(50);
		}
		if (!(Boolean) get("SplashScreen", "loaded")) {
			throw new AssertionError("loading did not finish: " + get("MenuScreen", "debug"));
		}
	}

	/** A key on the loaded splash screen opens the main menu. */
	static void toMainMenu() throws Exception {
		press(Canvas.KEY_NUM1);
	}

	/** Main menu > New game > a size, such as "4x4", from the splash screen or the board. */
	static void newGame(String size) throws Exception {
		if (screen().equals("SplashScreen")) {
			toMainMenu();
		} else if (screen().equals("GameCanvas")) {
			press(SELECT);
			pick("Main menu");
		}
		pick("New game");
		pick(size);
	}

	/**
	 * Enters givens row by row from the top left cell, moving right and then down; 0 or the end of
	 * a row leaves a cell open. Digits above 9 are 1 and then their last digit.
	 */
	static void enter(int[][] rows) throws Exception {
		for (int[] row : rows) {
			for (int digit : row) {
				if (digit > 9) {
					press(Canvas.KEY_NUM1);
				}
				if (digit > 0) {
					press(Canvas.KEY_NUM0 + digit % 10);
				}
				action(Canvas.RIGHT, 1);
			}
			action(Canvas.RIGHT, digits() - row.length);
			action(Canvas.DOWN, 1);
		}
	}

	static Canvas current() {
		return (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	static String screen() {
		return current().getClass().getName();
	}

	static void press(int... keys) throws Exception {
		Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		for (int key : keys) {
			keyPressed.invoke(current(), key);
			if (MIDletBridge.getMIDletContext(midlet) != null) {
				idle();
			}
		}
	}

	/** Waits until the host has carried out what the screens asked of it, such as a new screen. */
	static void idle() throws Exception {
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	/** Presses the key that the phone maps to a game action such as Canvas.UP. */
	static void action(int gameAction, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(current().getKeyCode(gameAction));
		}
	}

	/** Moves to a menu item by its text and picks it with FIRE. */
	static void pick(String item) throws Exception {
		int index = lines().indexOf(item);
		if (index < 0) {
			throw new AssertionError(item + " is not in " + lines());
		}
		action(Canvas.DOWN, index);
		action(Canvas.FIRE, 1);
	}

	static Object menuScreen() throws Exception {
		Object[] screens = (Object[]) get("MenuScreen", "screens");
		return screens[(Integer) get("MenuScreen", "currentScreenId")];
	}

	/** The title of the menu or text screen on the display. */
	static String title() throws Exception {
		return (String) get(menuScreen(), "title");
	}

	/** The rows of the menu or text screen on the display. */
	static List<Object> lines() throws Exception {
		return new ArrayList<Object>((Vector) get(menuScreen(), "texts"));
	}

	/** The rows of a text screen joined again, as they were before they were wrapped. */
	static String text() throws Exception {
		String text = "";
		for (Object row : lines()) {
			text += (text.length() == 0 ? "" : " ") + row;
		}
		return text;
	}

	static Object game() throws Exception {
		return get("MenuScreen", "gameScreen");
	}

	/** How many digits the board has, its side in cells. */
	static int digits() throws Exception {
		return (Byte) get("GameCanvas", "SQUARE_SIZE_X") * (Byte) get("GameCanvas", "SQUARE_SIZE_Y");
	}

	/** The raw cell at a board row and column, counted from 0. */
	static int cell(int row, int col) throws Exception {
		int sx = (Byte) get("GameCanvas", "SQUARE_SIZE_X"), sy = (Byte) get("GameCanvas", "SQUARE_SIZE_Y");
		Object square = ((Object[][]) get(game(), "sudoku"))[col / sy][row / sx];
		return ((int[][]) get(square, "cells"))[col % sy][row % sx];
	}

	/** The digit that a cell shows, or 0 for an open cell. */
	static int digit(int row, int col) throws Exception {
		int value = cell(row, col);
		if (value >> 25 == 0) {
			return 0;
		}
		return Integer.numberOfTrailingZeros(value) + 1;
	}

	/** What the current screen paints, as 0xRRGGBB pixels row by row. */
	static int[] frame() throws Exception {
		Canvas canvas = current();
		Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, frame.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		frame.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/**
	 * The colour that the board screen paints near the top left corner of a cell, where the pencil
	 * mark of a 1 stands, for a board that fits the screen and so stands in its middle.
	 */
	static int colour(int row, int col) throws Exception {
		int size = (Byte) get("GameCanvas", "DISPLAYSIZE");
		int board = size * digits();
		int width = current().getWidth();
		int height = current().getHeight() - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		return frame()[(height / 2 - board / 2 + size * row + 3) * width + width / 2 - board / 2 + size * col + 3];
	}

	/** Whether the soft key line at the bottom of the screen holds a label on the left, or on the right. */
	static boolean label(boolean right) throws Exception {
		int[] frame = frame();
		int width = current().getWidth();
		for (int y = current().getHeight() - 8; y < current().getHeight(); y++) {
			for (int x = right ? width * 2 / 3 : 0; x < (right ? width - 3 : width / 3); x++) {
				if (frame[y * width + x] == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** A field of the game's object, or of the class named by a String, in this start's classes. */
	static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof String ? midlet.getClass().getClassLoader().loadClass((String) target) : target.getClass();
		for (; ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target instanceof String ? null : target);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
