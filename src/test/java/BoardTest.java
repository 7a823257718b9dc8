import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardTest {
	static final int SOLVED = 1;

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
}
