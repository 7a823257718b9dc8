/*
 * Drives whole games through Phone: each test starts the MIDlet with empty record stores, opens a
 * board of a given size from the New game menu, enters givens with the number keys, and reads the
 * board back from the game screen's fields and painted pixels. solution builds full boards to
 * enter and to compare against, and placed counts filled cells. The constants hold the values the
 * tests expect in solvingResult and in painted pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BoardTest {
	static final int SOLVED = 1, DUPLICATE = 2, NO_SOLUTION = 3, CANNOT_SOLVE = 4, HINT = 5;
	static final int RED = 0xFF8080, GREEN = 0x00C000, WHITE = 0xFFFFFF;

	/** A solved board of squares w cells wide and h high: every row, column and square holds 1 to w*h. */
	static int[][] solution(int w, int h) {
		int[][] board = new int[w * h][w * h];
		for (int r = 0; r < w * h; r++) {
			for (int c = 0; c < w * h; c++) {
				// Each row in a band of h rows shifts by w, and each band shifts by one more: for
				// w = 2, h = 3, row 4 has r % h = 1 and r / h = 1, so column 0 holds (2 + 1 + 0) %
				// 6 + 1 = 4.
				board[r][c] = (w * (r % h) + r / h + c) % (w * h) + 1;
			}
		}
		return board;
	}

	/**
	 * Counts cells whose digit is above 0, so open cells are left out.
	 */
	static int placed() throws Exception {
		int count = 0;
		for (int r = 0; r < Phone.digits(); r++) {
			for (int c = 0; c < Phone.digits(); c++) {
				count += Phone.digit(r, c) > 0 ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * BACK on the board opens the menu the solving items are picked from, but while a banner shows
	 * it opens the banner's info instead, so callers solve only with no banner up.
	 */
	static void solve(String item) throws Exception {
		Phone.press(Phone.BACK);
		Phone.pick(item);
	}

	@Test
	public void newGameOpensAnEmptyBoardOfTheChosenSize() throws Exception {
		Phone.start();
		String[] sizes = {"3x3", "4x3", "2x2"};
		int[] digits = {9, 12, 4};
		for (int i = 0; i < sizes.length; i++) {
			Phone.newGame(sizes[i]);
			assertEquals("GameCanvas", Phone.screen());
			assertEquals(digits[i], Phone.digits());
			for (int r = 0; r < digits[i]; r++) {
				for (int c = 0; c < digits[i]; c++) {
					// A new board holds no givens, so every cell still allows every digit.
					assertEquals(Phone.get(Phone.game(), "CELL_ANY_NUMBER"), Phone.cell(r, c));
				}
			}
			Phone.press(Canvas.KEY_NUM1);
			assertEquals(1, Phone.digit(0, 0));
		}
	}

	@Test
	public void keysSetChangeAndClearGivens() throws Exception {
		Phone.start();
		Phone.newGame("4x3");
		// With 12 digits, two keys can make one value: 1 then 0 gives 10 and 1 then 2 gives 12,
		// but 1 then 3 would be 13, above 12, so the 3 stands alone.
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM0);
		assertEquals(10, Phone.digit(0, 0));
		Phone.action(Canvas.RIGHT, 1);
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM2);
		assertEquals(12, Phone.digit(0, 1));
		Phone.action(Canvas.RIGHT, 1);
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM3);
		assertEquals(3, Phone.digit(0, 2));
		Phone.press(Canvas.KEY_NUM0);
		assertEquals(0, Phone.digit(0, 2));
		// From row 0, UP wraps to row 11, and LEFT three times from column 2 wraps through 0 to
		// column 11.
		Phone.action(Canvas.UP, 1);
		Phone.action(Canvas.LEFT, 3);
		Phone.press(Canvas.KEY_NUM9);
		assertEquals(9, Phone.digit(11, 11));
		// FIRE clears the cell under the cursor.
		Phone.action(Canvas.FIRE, 1);
		assertEquals(0, Phone.digit(11, 11));

		solve("Solve board");
		// Two givens are too few to solve, and the attempt leaves other cells of row 0 without
		// their every-digit value.
		assertEquals(CANNOT_SOLVE, Phone.get(Phone.game(), "solvingResult"));
		// SELECT dismisses the banner.
		Phone.press(Phone.SELECT);
		int any = (Integer) Phone.get(Phone.game(), "CELL_ANY_NUMBER");
		assertTrue(Phone.cell(0, 5) != any);
		// From (11, 11), DOWN and RIGHT both wrap back to (0, 0); changing a given there restores
		// the every-digit values that the solving attempt had narrowed.
		Phone.action(Canvas.DOWN, 1);
		Phone.action(Canvas.RIGHT, 1);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(5, Phone.digit(0, 0));
		assertEquals(any, Phone.cell(0, 5));

		Phone.newGame("2x2");
		Phone.press(Canvas.KEY_NUM5);
		// 5 is above the 4 digits of this board, so the key is ignored.
		assertEquals(0, Phone.digit(0, 0));
	}

	@Test
	public void solvesEverySize() throws Exception {
		Phone.start();
		String[] sizes = {"3x3", "3x2", "2x3", "2x2", "4x4", "4x3", "3x4"};
		// Each size name is paired with the square width and height passed to solution, so 3x2
		// builds squares 2 wide and 3 high.
		int[][] squares = {{3, 3}, {2, 3}, {3, 2}, {2, 2}, {4, 4}, {3, 4}, {4, 3}};
		for (int i = 0; i < sizes.length; i++) {
			int[][] solution = solution(squares[i][0], squares[i][1]);
			int digits = solution.length;
			int[][] board = solution(squares[i][0], squares[i][1]);
			for (int r = 0; r < digits; r++) {
				board[r][r] = 0;
			}
			// With 4 digits, digits - 4 gives column 0, already cleared on the diagonal, and 5 % 4
			// gives row 1.
			board[0][digits - 4] = 0;
			board[5 % digits][3] = 0;
			Phone.newGame(sizes[i]);
			Phone.enter(board);
			solve("Solve board");
			assertEquals(sizes[i], SOLVED, Phone.get(Phone.game(), "solvingResult"));
			for (int r = 0; r < digits; r++) {
				for (int c = 0; c < digits; c++) {
					assertEquals(sizes[i], solution[r][c], Phone.digit(r, c));
				}
			}
		}
	}

	@Test
	public void hintPlacesOneCell() throws Exception {
		Phone.start();
		Phone.newGame("3x3");
		int[][] board = solution(3, 3);
		// Opens the five even columns of rows 0 and 4, ten cells, leaving 71 placed; 72 after the
		// hint means exactly one cell was filled.
		for (int c = 0; c < 9; c += 2) {
			board[0][c] = 0;
			board[4][c] = 0;
		}
		Phone.enter(board);
		solve("Get hint");
		assertEquals(HINT, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(72, placed());
		int[] hint = (int[]) Phone.get(Phone.game(), "hintCell");
		// hintCell is read as square column, square row, then column and row inside the square,
		// with squares 3 cells across on this board.
		assertEquals(solution(3, 3)[hint[1] * 3 + hint[3]][hint[0] * 3 + hint[2]], Phone.digit(hint[1] * 3 + hint[3], hint[0] * 3 + hint[2]));
	}

	@Test
	public void errorBannerOpensItsInfoOrIsDismissed() throws Exception {
		Phone.start();
		Phone.newGame("2x2");
		solve("Solve board");
		assertEquals(CANNOT_SOLVE, Phone.get(Phone.game(), "solvingResult"));
		// While a banner shows, number keys leave the board unchanged.
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(0, Phone.digit(0, 0));
		// BACK on a banner opens its info text, and BACK there returns to the board with the
		// banner gone.
		Phone.press(Phone.BACK);
		assertEquals("MenuScreen", Phone.screen());
		assertEquals(((String[]) Phone.get("Texts", "str"))[12], Phone.text());
		Phone.press(Phone.BACK);
		assertEquals("GameCanvas", Phone.screen());
		assertEquals(0, Phone.get(Phone.game(), "solvingResult"));

		Phone.newGame("3x3");
		// Row 0 holds 1 to 6, so 7 must go in column 6, 7 or 8, but each holds a 7 further down:
		// column 6 in row 3, column 7 in row 6, column 8 in row 1.
		Phone.enter(new int[][] {{1, 2, 3, 4, 5, 6}, {0, 0, 0, 0, 0, 0, 0, 0, 7}, {}, {0, 0, 0, 0, 0, 0, 7}, {}, {}, {0, 0, 0, 0, 0, 0, 0, 7}});
		solve("Solve board");
		assertEquals(NO_SOLUTION, Phone.get(Phone.game(), "solvingResult"));
		// SELECT closes this banner without leaving the board.
		Phone.press(Phone.SELECT);
		assertEquals("GameCanvas", Phone.screen());
		assertEquals(0, Phone.get(Phone.game(), "solvingResult"));
	}

	@Test
	public void possibleValuesShowAndHide() throws Exception {
		Phone.start();
		Phone.newGame("2x3");
		Phone.press(Phone.SELECT);
		Phone.pick("Show possible values");
		// With possible values shown, the pixel probed near the cell's corner is white; with them
		// hidden, it is green.
		assertEquals(WHITE, Phone.colour(2, 2));
		Phone.press(Phone.SELECT);
		Phone.pick("Hide possible values");
		assertEquals(GREEN, Phone.colour(2, 2));

		Phone.newGame("4x3");
		Phone.press(Phone.SELECT);
		Phone.pick("Show possible values");
		// colour reads DISPLAYSIZE as the cell side, so showing possible values widens each cell
		// from 19 pixels to 25.
		assertEquals((byte) 25, Phone.get("GameCanvas", "DISPLAYSIZE"));
		Phone.press(Phone.SELECT);
		Phone.pick("Hide possible values");
		assertEquals((byte) 19, Phone.get("GameCanvas", "DISPLAYSIZE"));
	}

	@Test
	public void restartKeepsOnlyTheGivens() throws Exception {
		Phone.start();
		Phone.newGame("2x2");
		int[][] board = solution(2, 2);
		// (0, 0) solves to 1 and (0, 1) is the given 2; restart must clear the solved cells and
		// keep the given.
		board[0][0] = board[3][3] = 0;
		Phone.enter(board);
		solve("Solve board");
		assertEquals(1, Phone.digit(0, 0));
		Phone.press(Phone.SELECT);
		Phone.pick("Restart fixed board");
		assertEquals(0, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(0, Phone.digit(0, 0));
		assertEquals(0, Phone.digit(3, 3));
		assertEquals(2, Phone.digit(0, 1));
	}

	@Test
	public void newBoardClearsEveryCell() throws Exception {
		Phone.start();
		Phone.newGame("3x2");
		Phone.enter(new int[][] {{1, 2}, {3}});
		Phone.press(Phone.SELECT);
		Phone.pick("New board");
		assertEquals(0, Phone.digit(0, 0));
		assertEquals(0, Phone.digit(0, 1));
		assertEquals(0, Phone.digit(1, 0));
		assertEquals(6, Phone.digits());
	}

	@Test
	public void mainMenuResumesTheSameBoard() throws Exception {
		Phone.start();
		Phone.newGame("3x3");
		Phone.press(Canvas.KEY_NUM7);
		Phone.press(Phone.SELECT);
		Phone.pick("Main menu");
		// Once a board exists, the main menu lists Resume game first.
		assertEquals("Resume game", Phone.lines().get(0));
		Phone.pick("Resume game");
		assertEquals("GameCanvas", Phone.screen());
		assertEquals(7, Phone.digit(0, 0));
	}

	@Test
	public void highlightsTheSquareAndTheRowThatHoldADuplicate() throws Exception {
		Phone.start();
		Phone.newGame("2x3");
		// Squares here are 3 wide and 2 high, so the 5s at (0, 3) and (1, 4) share a square but
		// neither a row nor a column.
		Phone.enter(new int[][] {{0, 0, 0, 5}, {0, 0, 0, 0, 5}});
		solve("Solve board");
		assertEquals(DUPLICATE, Phone.get(Phone.game(), "solvingResult"));
		// The square's cells are painted red, while (0, 2) in the same row and (2, 4) in the same
		// column stay green.
		assertEquals(RED, Phone.colour(0, 5));
		assertEquals(RED, Phone.colour(1, 3));
		assertEquals(GREEN, Phone.colour(0, 2));
		assertEquals(GREEN, Phone.colour(2, 4));

		Phone.press(Phone.SELECT);
		Phone.newGame("3x2");
		// Squares here are 2 wide, so the 5s in columns 0 and 3 of row 4 sit in different squares,
		// and only their row is marked, with errorRow naming it.
		Phone.enter(new int[][] {{}, {}, {}, {}, {5, 0, 0, 5}});
		solve("Solve board");
		assertEquals(DUPLICATE, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(4, Phone.get(Phone.game(), "errorRow"));
		assertEquals(RED, Phone.colour(4, 1));
		assertEquals(GREEN, Phone.colour(5, 1));
	}
}
