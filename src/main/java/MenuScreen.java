/*
 * Hosts every menu and text screen on this one canvas, keeping one ScrollableScreen per screen id
 * in screens[]. currentScreenId picks the screen that receives paint and key events. Each show
 * method builds a screen, stores it in its slot, sets currentScreenId and displays the canvas.
 * callBack then takes the chosen item's id and moves to another screen or hands the display to the
 * shared GameCanvas. The class also stores the language code in the "Settings" record and collects
 * log text in debug, which other classes append to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends HALCanvas {
	/**
	 * Screen ids index screens[], so every id must stay below its length of 15.
	 */
	private static final int SCREEN_MAIN_MENU = 0;
	private static final int SCREEN_ABOUT = 1;
	private static final int SCREEN_HELP = 2;
	private static final int SCREEN_SIZE = 11;
	private static final int SCREEN_DEBUG = 10;
	private static final int SCREEN_EXIT = 14;
	private static final int SCREEN_GAME_MENU = 12;
	private static final int SCREEN_SOLVE = 13;
	private static final int SCREEN_INFO = 7;
	private static final int SCREEN_LANGUAGE = 8;
	private static final int SCREEN_OPTIONS = 6;
	/**
	 * Each show method sets this before filling the slot, and paint, keyPressed and keyRepeated
	 * forward only to this slot.
	 */
	private static int currentScreenId;
	/**
	 * callBack often nulls the slot of the screen being left; the paint and key handlers log to
	 * debug instead of failing when the current slot is null.
	 */
	private static ScrollableScreen screens[] = new ScrollableScreen[15];
	private static Image bgImage, upTitle;

	private static boolean debugUnlocked = false;
	/**
	 * These are compared directly with keyPressed's keyCode, so each digit key matches by its
	 * character code.
	 */
	private static final int unlockCode[] = {'1', '9', '3', '7', '1', '9'};
	/**
	 * Index of the next expected key in unlockCode, from 0 to 5.
	 */
	private static int unlockProgress;

	static MenuScreen instance;
	static String debug = "";
	static GameCanvas gameScreen;
	/**
	 * Two-character code read from "Settings" or set from the language screen; it stays null until
	 * one of those happens.
	 */
	private static String langCode = null; //Language, stored in settings

	/**
	 * Runs on the BackgroundLoader thread. Settings must load before Texts.setLanguage so a stored
	 * language is used, and the strings are read before GameCanvas is built. Each splash progress
	 * call marks one loading step.
	 */
	MenuScreen() {
		instance = this;
		GameMidlet.splashScreen.progress();
		loadSettings();
		bgImage	 = ReadPackage.getImage("bg_image");
		upTitle	 = ReadPackage.getImage("uptitle");
		//Get language
		GameMidlet.splashScreen.progress();
		Texts.setLanguage(langCode);
		Texts.readLangFile();
		GameMidlet.splashScreen.progress();
		gameScreen = new GameCanvas(this);
		GameMidlet.splashScreen.progress();
		gameScreen.loadSettings();
		GameMidlet.splashScreen.progress();
	}

	/**
	 * screenId is the screen the choice came from, and menuId is the id that was passed to
	 * addMenuItem for the chosen item. Most branches leave for another menu or for the board.
	 */
	void callBack(int screenId, int menuId) {
		switch (screenId) {
		case SCREEN_GAME_MENU:
			if (menuId == 3) { //main menu
				// Clearing the slot of the screen being left drops it before the next screen is
				// built.
				screens[currentScreenId] = null;
				showMenu();
			} else if (menuId == 1) { //restart fixed board
				gameScreen.resetBoard();
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 2) { //new random board
				gameScreen.clearAll();
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 5) { //toggle pencilmarks
				gameScreen.togglePencilMarks();
				GameMidlet.setDisplayable(gameScreen);
			} else {
				GameMidlet.setDisplayable(gameScreen);
			}
			break;
		case SCREEN_SOLVE:
			if (menuId == 1) { //Solve board
				GameMidlet.setDisplayable(gameScreen);
				// getHint is set before Solve: false for the solve item, true for the hint item.
				gameScreen.getHint = false;
				gameScreen.Solve();
			} else if (menuId == 2) { //Get hint
				GameMidlet.setDisplayable(gameScreen);
				gameScreen.getHint = true;
				gameScreen.Solve();
			} else {
				GameMidlet.setDisplayable(gameScreen);
			}
			break;
		case SCREEN_EXIT:
			if (menuId == 1) { //Yes (exit)
				// Game settings are saved first. quitApp then calls destroyApp, which runs cleanUp
				// and saves the language setting.
				gameScreen.saveSettings();
				GameMidlet.quitApp();
			} else { //No (cancel) or timed out.
				showMenu();
			}
			break;
		case SCREEN_MAIN_MENU: //Main menu
			// The slot is cleared before any branch runs, so it stays null until a show method
			// fills a slot again.
			screens[currentScreenId] = null;
			if (menuId == 1) { //Board size selection
				showSettingsMenu();
			} else if (menuId == 2) { //Resume game
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 3) { 
			} else if (menuId == 4) { 
				showHelp();
			} else if (menuId == 5) { 
				showOptionsMenu();
			} else if (menuId == 6) { //About
				showAbout();
			} else if (menuId == 7) { //exit
				showExitConfirmation();
			} else if (menuId == 8) { //debug
				showDebug();
			}
			break;
		case SCREEN_ABOUT: //About screen
		case SCREEN_HELP: //Quick help screen
		case SCREEN_DEBUG: //Debug screen
			screens[currentScreenId] = null;
			showMenu();
			break;
		case SCREEN_OPTIONS: //Options screen
			switch (menuId) {
			case 4:
				screens[currentScreenId] = null;
				showLanguages();
				break;
			default:
				screens[currentScreenId] = null;
				showMenu();
				break;
			}
			break;
		case SCREEN_LANGUAGE: //Language selection screen
			screens[currentScreenId] = null;
			// Switching loads the new language's strings and records langCode so saveSettings
			// writes it. Item ids here are indexes into langCodes, because showLanguages used the
			// loop index as the id.
			if (Texts.currentLang != Texts.langCodes[menuId]) {
				Texts.setLanguage(Texts.langCodes[menuId]);
				Texts.readLangFile();
				langCode = Texts.langCodes[menuId];
			}
			showOptionsMenu();
			break;
		case SCREEN_INFO: 
			screens[currentScreenId] = null;
			// solvingResult is reset to 0 before the board is shown again.
			gameScreen.solvingResult = 0;
			GameMidlet.setDisplayable(gameScreen);
			break;
		case SCREEN_SIZE: 
			// Ids 1 to 7 follow the order of the items added in showSettingsMenu. Any other id
			// returns to the main menu without resizing.
			if (menuId == 1) {
				gameScreen.resetToSize(3,3);//3x3
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 2) {
				gameScreen.resetToSize(3,2);//3x2
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 3) {
				gameScreen.resetToSize(2,3);//2x3
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 4) {
				gameScreen.resetToSize(2,2);//2x2 
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 5) {
				gameScreen.resetToSize(4,4);//4x4
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 6) {
				gameScreen.resetToSize(4,3);//4x3
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else if (menuId == 7) {
				gameScreen.resetToSize(3,4);//3x4
				gameScreen.interrupted = false;
				GameMidlet.setDisplayable(gameScreen);
			} else {
				showMenu();
			}
			break;
		default:
			// Unknown screen ids are only logged; the display is left as it is.
			debug += "callBack: invalid screenid="+screenId+". menuid=" + menuId + "\n";			
		}
	}

	/**
	 * Called from destroyApp; it relies on the constructor having set gameScreen.
	 */
	static void cleanUp() {
		gameScreen.cleanUp();
		saveSettings();
	}

	/**
	 * Watches for the six-key unlock sequence alongside normal input. A matching key advances
	 * unlockProgress, a mismatched '1' restarts at 1, and any other key resets to 0. Example:
	 * 1,9,3,1 leaves progress at 1, so then 9,3,7,1,9 completes it. Completing it toggles
	 * debugUnlocked and rebuilds the main menu, and the key is still forwarded to whatever screen
	 * is current by then.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == unlockCode[unlockProgress]) {
			unlockProgress++;
			if (unlockProgress == unlockCode.length) { //Unlock!
				unlockProgress = 0;
				debugUnlocked = !debugUnlocked;
				showMenu();
			}
		} else if (keyCode == unlockCode[0]) {
			unlockProgress = 1;
		} else {
			unlockProgress = 0;
		}

		if (screens[currentScreenId] != null) {
			screens[currentScreenId].keyPressed(keyCode);
		} else { debug += "keyPressed: Currentscreen is null\n";}
	}

	public void keyRepeated(int keyCode) {
		if (screens[currentScreenId] != null) {
			screens[currentScreenId].keyRepeated(keyCode);
		} else { debug += "keyRepeated: Currentscreen is null\n";}
	}

	/**
	 * The record holds two chars, the 4 bytes written by saveSettings' writeChars. A missing or
	 * empty record returns early and leaves langCode null.
	 */
	private void loadSettings() {
		byte ret[] = SingleItemDB.load("Settings");
		if (ret == null || ret.length == 0) {
			return;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(ret);
		DataInputStream dis = new DataInputStream(bais);
		try {
			// A record shorter than 4 bytes throws EOFException, which is ignored, so langCode
			// keeps its earlier value.
			langCode = ""+dis.readChar()+dis.readChar();
			dis.close();
		} catch (EOFException eofe) { //No langCode stored, works fine
		} catch (Exception e) {	MenuScreen.debug+= "Exception loading settings: " + e.toString()+"\n";}
	}

	/**
	 * Deletes the "QuickSave" record before gameScreen.newGame runs, then shows the board.
	 */
	void newGame() { 
		gameScreen.interrupted = false;
		SingleItemDB.delete("QuickSave");
		gameScreen.newGame();  
		GameMidlet.setDisplayable(gameScreen);
	}

	public void paint(Graphics g) {
		if (screens[currentScreenId] != null) {
			screens[currentScreenId].paint(g);
		} else { debug += "paint: Currentscreen is null\n";}
	}

	/**
	 * With a null langCode an empty record is saved, and loadSettings treats that as no settings.
	 * Example: code "ab" gives 4 bytes. On an exception it logs, then saves whatever bytes were
	 * written.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			if (langCode != null) {
				dos.writeChars(langCode);
			}
			dos.close();
		} catch (Exception e) {	MenuScreen.debug+= "Exception saving settings: " + e.toString()+"\n";}
		SingleItemDB.save("Settings", baos.toByteArray());
	}

	private void showAbout() {
		currentScreenId = SCREEN_ABOUT;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[23], upTitle, bgImage, ScrollableScreen.SCREEN_TEXT);
		// The version line reads the MIDlet-Version application property.
		screens[currentScreenId].setText(Texts.str[29] +'\n'+ Texts.str[30] +' '+ GameMidlet.instance.getAppProperty("MIDlet-Version") +'\n'+ Texts.str[31] +'\n'+Texts.str[53]+'\n'+Texts.str[54]);
		showScreen(screens[currentScreenId]);
	}

	private void showDebug() {
		currentScreenId = SCREEN_DEBUG;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, "Debug", upTitle, bgImage, ScrollableScreen.SCREEN_TEXT);
		screens[currentScreenId].setText(debug);
		showScreen(screens[currentScreenId]);
	}
	
	void showErr() { }

	/**
	 * Item 1 quits; callBack sends id 2 or any other id back to the main menu.
	 */
	void showExitConfirmation() {
		currentScreenId = SCREEN_EXIT;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[45], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		screens[currentScreenId].addMenuItem(Texts.str[55], 1);
		screens[currentScreenId].addMenuItem(Texts.str[56], 2);
		showScreen(screens[currentScreenId]);
	}

	/**
	 * The first item's label depends on pencilMarks, but it always carries id 5, so callBack
	 * toggles the marks either way.
	 */
	void showGameMenu() {
		currentScreenId = SCREEN_GAME_MENU;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[4], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		if (gameScreen.pencilMarks) {
			screens[currentScreenId].addMenuItem(Texts.str[44], 5);//Hide possible values
		} else {
			screens[currentScreenId].addMenuItem(Texts.str[43], 5);//Show possible values
		}
		screens[currentScreenId].addMenuItem(Texts.str[40], 1);//Restart fixed board
		screens[currentScreenId].addMenuItem(Texts.str[41], 2);//New random board
		screens[currentScreenId].addMenuItem(Texts.str[8], 3);//Quit to main menu
		showScreen(screens[currentScreenId]);
	}

	private void showHelp() {
		currentScreenId = SCREEN_HELP;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[5], upTitle, bgImage, ScrollableScreen.SCREEN_TEXT);
		screens[currentScreenId].setText(Texts.str[14] + " " + Texts.str[15] + " " + Texts.str[19]);
		showScreen(screens[currentScreenId]);
	}

	/**
	 * The message is chosen by gameScreen.solvingResult; a value matching none of the three checks
	 * leaves the text unset.
	 */
	void showInfo() {
		currentScreenId = SCREEN_INFO;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, "", upTitle, bgImage, ScrollableScreen.SCREEN_TEXT);
		if (gameScreen.solvingResult == gameScreen.RESULT_NOSOLUTION) {
			screens[currentScreenId].setText(Texts.str[26]);
		} else if (gameScreen.solvingResult == gameScreen.RESULT_DUPLICATE) {
			screens[currentScreenId].setText(Texts.str[27]);
		} else if (gameScreen.solvingResult == gameScreen.RESULT_UNKNOWN) {
			screens[currentScreenId].setText(Texts.str[12]);
		}
		showScreen(screens[currentScreenId]);
	}

	/**
	 * Each item's id is its index i, which callBack uses to look up Texts.langCodes.
	 */
	private void showLanguages() {
		currentScreenId = SCREEN_LANGUAGE;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[28], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		for (int i=0; i < Texts.LANG_COUNT; i++) {
			screens[currentScreenId].addMenuItem(Texts.availableLangs[i], i);
		}
		showScreen(screens[currentScreenId]);
	}

	/**
	 * Resume (id 2) is added first and only when gameScreen.SQUARE_SIZE_X is not 1. Debug info (id
	 * 8) appears only while debugUnlocked is true.
	 */
	void showMenu() {
		currentScreenId = SCREEN_MAIN_MENU;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[8], upTitle, bgImage, ScrollableScreen.SCREEN_MENU);
		if (gameScreen.SQUARE_SIZE_X != 1) {
			screens[currentScreenId].addMenuItem(Texts.str[2], 2);
		}
		screens[currentScreenId].addMenuItem(Texts.str[0], 1);
		screens[currentScreenId].addMenuItem(Texts.str[5], 4);//Quick help
		screens[currentScreenId].addMenuItem(Texts.str[6], 5);//Options
		screens[currentScreenId].addMenuItem(Texts.str[23], 6);//About
		screens[currentScreenId].addMenuItem(Texts.str[7], 7);
		if (debugUnlocked) {
			screens[currentScreenId].addMenuItem("Debug info", 8);
		}
		showScreen(screens[currentScreenId]);
	}

	/**
	 * Makes this canvas current, and serviceRepaints makes the pending paint run before returning,
	 * so the new slot is drawn at once.
	 */
	void showScreen(ScrollableScreen ss) {
		GameMidlet.setDisplayable(this);
		repaint();
		serviceRepaints();
	}

	/**
	 * Each item's id sets the board size that callBack's SCREEN_SIZE branch applies.
	 */
	private void showSettingsMenu() {
		currentScreenId = SCREEN_SIZE;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[3], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		screens[currentScreenId].addMenuItem(Texts.str[33], 1);
		screens[currentScreenId].addMenuItem(Texts.str[34], 2);
		screens[currentScreenId].addMenuItem(Texts.str[35], 3);
		screens[currentScreenId].addMenuItem(Texts.str[36], 4);
		screens[currentScreenId].addMenuItem(Texts.str[37], 5);
		screens[currentScreenId].addMenuItem(Texts.str[38], 6);
		screens[currentScreenId].addMenuItem(Texts.str[39], 7);
		showScreen(screens[currentScreenId]);
	}

	/**
	 * Only the language item (id 4) is listed; callBack sends any other id to the main menu.
	 */
	private void showOptionsMenu() {
		currentScreenId = SCREEN_OPTIONS;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[6], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		screens[currentScreenId].addMenuItem(Texts.str[28], 4);
		showScreen(screens[currentScreenId]);
	}

	/**
	 * Id 1 solves the board and id 2 asks for a hint; anything else returns to the board.
	 */
	void showSolveMenu() {
		currentScreenId = SCREEN_SOLVE;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, Texts.str[4], upTitle, bgImage, ScrollableScreen.SCREEN_SUBMENU);
		screens[currentScreenId].addMenuItem(Texts.str[24], 1);
		screens[currentScreenId].addMenuItem(Texts.str[25], 2);
		showScreen(screens[currentScreenId]);
	}
	
	private void showNotice() {
		currentScreenId = SCREEN_INFO;
		screens[currentScreenId] = new ScrollableScreen(currentScreenId, "", upTitle, bgImage, ScrollableScreen.SCREEN_TEXT);
		screens[currentScreenId].setText(Texts.str[37]);
		showScreen(screens[currentScreenId]);
	}

	/**
	 * The new size goes to a static method of ScrollableScreen, not to one screen instance.
	 */
	public void sizeChanged(int w, int h) {
		ScrollableScreen.sizeChanged(w, h);
	}
}
