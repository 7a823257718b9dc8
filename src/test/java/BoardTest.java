import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardTest {
	static final int SOLVED = 1, DUPLICATE = 2, RED = 0xFF8080, GREEN = 0x00C000;

	@Test
	public void solvesEverySizeUpToSixteenDigits() throws Exception {
		Phone.start();
		Phone.newGame("4x4");
		int[][] board = new int[16][16];
		for (int r = 0; r < 16; r++) {
			for (int c = 0; c < 16; c++) {
				board[r][c] = (4 * r + r / 4 + c) % 16 + 1;
			}
		}
		board[0][12] = 0;
		board[5][3] = 0;
		Phone.enter(board);
		Phone.press(Phone.BACK);
		Phone.pick("Solve board");
		assertEquals(SOLVED, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(13, Phone.digit(0, 12));
		assertEquals(9, Phone.digit(5, 3));
	}

	@Test
	public void highlightsTheSquareAndTheRowThatHoldADuplicate() throws Exception {
		Phone.start();
		Phone.newGame("2x3");
		Phone.enter(new int[][] {{0, 0, 0, 5}, {0, 0, 0, 0, 5}});
		Phone.press(Phone.BACK);
		Phone.pick("Solve board");
		assertEquals(DUPLICATE, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(RED, Phone.colour(0, 5));
		assertEquals(RED, Phone.colour(1, 3));
		assertEquals(GREEN, Phone.colour(0, 2));
		assertEquals(GREEN, Phone.colour(2, 4));

		Phone.press(Phone.SELECT, Phone.SELECT);
		Phone.pick("Main menu");
		Phone.pick("New game");
		Phone.pick("3x2");
		Phone.enter(new int[][] {{}, {}, {}, {}, {5, 0, 0, 5}});
		Phone.press(Phone.BACK);
		Phone.pick("Solve board");
		assertEquals(DUPLICATE, Phone.get(Phone.game(), "solvingResult"));
		assertEquals(4, Phone.get(Phone.game(), "errorRow"));
		assertEquals(RED, Phone.colour(4, 1));
		assertEquals(GREEN, Phone.colour(5, 1));
	}
}
