/*
 * Edits and solves a Sudoku-style grid of SQUARE_SIZE_X by SQUARE_SIZE_Y squares on a MIDP canvas.
 * Each cell is an int with a candidate bitmask in its low bits, bit 25 for a digit the user
 * entered and bit 26 for one the solver found. keyPressed moves a cursor and writes digits, paint
 * scrolls the board around the cursor and draws givens, solved digits or pencil-mark candidates,
 * and loadSettings/saveSettings round-trip sizes, options and every cell through SingleItemDB.
 * Solve runs SolverThread, which repeats solvePass and scanCells until no cell changes, then
 * checks for duplicate or impossible digits. resetToSize must run before editing or solving,
 * because it builds sudoku and CELL_ANY_NUMBER, which every other method reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends HALCanvas {

	/**
	 * Digit images indexed by digit minus one: original for user-entered cells, solved for
	 * solver-found cells, mini for pencil-mark candidates; a slot stays null if loading stops
	 * early.
	 */
	Image [] original = new Image [16];
	Image [] solved = new Image [16];
	Image [] mini = new Image [16];

	/**
	 * A board has N = SQUARE_SIZE_X*SQUARE_SIZE_Y digits; each square is SQUARE_SIZE_Y cells wide
	 * and SQUARE_SIZE_X cells tall, and there are SQUARE_SIZE_X squares across and SQUARE_SIZE_Y
	 * down.
	 */
	public static byte SQUARE_SIZE_X = 1;
	static byte SQUARE_SIZE_Y = 3;
	/**
	 * Mask with the low N bits set, meaning every digit is still possible; for N=9 it is 0x1FF,
	 * and it is 0 until resetToSize computes it.
	 */
	int CELL_ANY_NUMBER;

	/**
	 * Indexed [square column][square row], then cells[column in square][row in square], so board
	 * column = x*SQUARE_SIZE_Y+xx and board row = y*SQUARE_SIZE_X+yy.
	 */
	Square [][] sudoku;

	/**
	 * Cell size in pixels; board pixel size is DISPLAYSIZE*N in both directions.
	 */
	static byte DISPLAYSIZE = 19;

	static int HALFDISPLAY = DISPLAYSIZE / 2;
	/**
	 * Spacing of the pencil-mark sub-grid: SQUARE_SIZE_X mini rows stacked vertically,
	 * SQUARE_SIZE_Y mini columns across, e.g. (19-1)/3 = 6 pixels for a 3x3 board.
	 */
	static int SMALLSQUARE_X = (DISPLAYSIZE-1) / SQUARE_SIZE_X;
	static int SMALLSQUARE_Y = (DISPLAYSIZE-1) / SQUARE_SIZE_Y;

	/**
	 * cells is sized [SQUARE_SIZE_Y][SQUARE_SIZE_X] from the statics at construction time, so
	 * squares built before a resize keep the old shape.
	 */
	class Square {
		int [][] cells;
		Square () {
			cells = new int [SQUARE_SIZE_Y][SQUARE_SIZE_X];
		}
	}

	MenuScreen ms;
	/**
	 * Cursor position; selCellX runs 0..SQUARE_SIZE_Y-1 and selCellY runs 0..SQUARE_SIZE_X-1
	 * because of the square shape described above.
	 */
	int selSquareX = 0;
	int selSquareY = 0;
	int selCellX = 0;
	int selCellY = 0;
	public boolean pencilMarks = false;
	/**
	 * 2 on screens larger than 240 in both directions, where the large images are loaded;
	 * multiplies DISPLAYSIZE in resetToSize and togglePencilMarks.
	 */
	byte doubleSize = 1;

	/**
	 * Index of the offending row, column or square for highlighting, or -1 for none; every reset
	 * method sets all three back to -1.
	 */
	int errorRow = -1;
	int errorCol = -1;
	int errorSquare = -1;

	boolean solvingInProgress = false;
	boolean cellSolved = false;
	public boolean getHint = false;
	/**
	 * Square x, square y, cell xx, cell yy of the cell solved in hint mode, read by paint to
	 * highlight it.
	 */
	private int [] hintCell = new int[4];

	private static final boolean enabled = true;
	/**
	 * 0 means no result is showing; otherwise one of the RESULT_ constants, which paint and
	 * keyPressed branch on.
	 */
	int solvingResult = 0;

	final int RESULT_DUPLICATE = 2;
	final int RESULT_HINT = 5;
	final int RESULT_NOSOLUTION = 3;
	final int RESULT_SOLVED = 1;
	final int RESULT_UNKNOWN = 4;
	public boolean interrupted = false;
	
	/**
	 * Picks the image set by screen size; if any image fails, the loop stops there and prints the
	 * index that failed, leaving that slot and later ones null.
	 */
	public GameCanvas (MenuScreen ms) {
		this.ms = ms;

		setFullScreenMode (true);
		
		int i=-1;
		try {
			if (height>240 && width>240) {
				doubleSize = 2;
				for (i=0; i<16; i++) {
					solved[i] = Image.createImage ("/s"+(i+1)+"L.png");
					original[i] = Image.createImage ("/o"+(i+1)+"L.png");
					mini[i] = Image.createImage ("/m"+(i+1)+"L.png");
				}
			} else {
				for (i=0; i<16; i++) {
					solved[i] = Image.createImage ("/s"+(i+1)+".png");
					original[i] = Image.createImage ("/o"+(i+1)+".png");
					mini[i] = Image.createImage ("/m"+(i+1)+".png");
				}
			}
		} catch (Exception e) {
			System.out.println ("Exception in loading images: "+i);
		}
	}

	/**
	 * solvingInProgress is set before solving so paint hides the cursor and keyPressed routes keys
	 * to the solving branch.
	 */
	void Solve () {
		System.out.println ("Starting solving...");
		solvingInProgress = true;
		repaint ();

		// run is called directly rather than through start, so the solve executes on the calling
		// thread and Solve returns only after it finishes.
		new SolverThread ().run ();
	}

	class SolverThread extends Thread
	{
		/**
		 * Each round first tries the cheap pass; only when it solves nothing does it try the
		 * hidden-single scan and the consistency checks, and it ends when a round solves no cell
		 * or a hint is found.
		 */
		public void run ()
		{
			while (true)
			{
				// solvePass sets solvingResult to RESULT_SOLVED and clears it to 0 if any cell
				// still has several candidates, so a fully determined board leaves RESULT_SOLVED
				// here.
				solvePass ();
				serviceRepaints ();
				
				if (cellSolved && getHint) {
					// found cell, make hint available
					solvingResult = RESULT_HINT;
					solvingInProgress = false;
					break;
				}
				
				// For a finished board, cellSolved stays false and solvingResult is still
				// RESULT_SOLVED, so the checks below are skipped and the loop ends with that
				// result.
				if (!cellSolved) {
					scanCells ();
					
					// Both checks only run while no result is set, so a duplicate found first is
					// not overwritten by a missing-digit result.
					if (solvingResult == 0) checkDuplicates ();
					if (solvingResult == 0) checkMissingDigits ();
					
					serviceRepaints ();
					
					if (cellSolved && getHint) {
						// found cell, make hint available
						solvingResult = RESULT_HINT;
						solvingInProgress = false;
						break;
					}
					
					// A round that solved nothing ends the solve; a result already set by the
					// checks is kept, otherwise the outcome is RESULT_UNKNOWN.
					if (!cellSolved) {
						// no cells found, solving failed
						if (solvingResult==0)
							solvingResult = RESULT_UNKNOWN;
						solvingInProgress = false;
						repaint ();
						break;
					}
				}
			}
		}
	}

	/**
	 * Compares each entered or solved cell with every other entered or solved cell in its row,
	 * column and square by their low 16 bits.
	 */
	private void checkDuplicates () {
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						// Shifting by 25 is nonzero when bit 25 or bit 26 is set, i.e. the cell
						// holds a fixed digit.
						if ((sudoku [x][y].cells[xx][yy]>>25)!=0) {
							// solved number check
							int i=sudoku [x][y].cells[xx][yy] & 0xFFFF;

							// check horizontally for duplicates
							for (int c=0; c<SQUARE_SIZE_X; c++) {
								for (int cc=0; cc<SQUARE_SIZE_Y; cc++) {
									if (c == x && cc == xx)
										continue;
									// A row duplicate records errorRow and keeps scanning, while
									// column and square duplicates below return at once.
									if ((sudoku[c][y].cells[cc][yy]>>24)>0 && (sudoku[c][y].cells[cc][yy] & 0xFFFF)==(sudoku[x][y].cells[xx][yy]&0xFFFF)) {
										// duplicate found
										System.out.println ("Error, duplicate number found in row "+(y*SQUARE_SIZE_X+yy));
										errorRow = y*SQUARE_SIZE_X+yy;
										solvingResult = RESULT_DUPLICATE;
									}
								}
							}

							// check vertically for duplicates
							for (int r=0; r<SQUARE_SIZE_Y; r++) {
								for (int rr=0; rr<SQUARE_SIZE_X; rr++) {
									if (r == y && rr == yy)
										continue;
									// Column peers share the square column x and the in-square
									// column xx.
									if ((sudoku[x][r].cells[xx][rr]>>24)>0 && (sudoku[x][r].cells[xx][rr] & 0xFFFF)==(sudoku[x][y].cells[xx][yy]&0xFFFF)) {
										// duplicate found
										System.out.println ("Error, duplicate number found in col "+(x*SQUARE_SIZE_Y+xx));
										errorCol = x*SQUARE_SIZE_Y+xx;
										solvingResult = RESULT_DUPLICATE;
										return;
									}
								}
							}

							// check within square cells for duplicates
							for (int cc=0; cc<SQUARE_SIZE_Y; cc++) {
								for (int cccc=0; cccc<SQUARE_SIZE_X; cccc++) {
									if (cc == xx && cccc == yy) continue;
									if ((sudoku[x][y].cells[cc][cccc]>>24)>0 && (sudoku[x][y].cells[cc][cccc] & 0xFFFF)==(sudoku[x][y].cells[xx][yy]&0xFFFF)) {
										// duplicate found
										System.out.println ("Error, duplicate number "+(sudoku[x][y].cells[cc][cccc] & 0xFFFF)+" found in square "+(y*SQUARE_SIZE_X+x));
										errorSquare = y*SQUARE_SIZE_X+x;
										solvingResult = RESULT_DUPLICATE;
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A digit bit that no cell of a row, column or square carries, neither as a candidate nor as a
	 * fixed digit, means that digit cannot be placed there.
	 */
	private void checkMissingDigits () {
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				
				int res = 0;
				for (int yy=0; yy<SQUARE_SIZE_Y; yy++) {
					for (int xx=0; xx<SQUARE_SIZE_X; xx++) {
						res |= sudoku[x][yy].cells[y][xx];
					}
				}
				// Masking with 0xFFFFFF drops flag bits 25 and 26 before comparing with the
				// full-digit mask; for N=9, a union of 0x1EF means digit 5 is missing.
				if ((res & 0xFFFFFF) != CELL_ANY_NUMBER) {
					System.out.println ("No solution in column "+(x*SQUARE_SIZE_X+y)+" "+res);
					errorCol = x*SQUARE_SIZE_X+y;
					solvingResult = RESULT_NOSOLUTION;
					return;
				}
			}
		}

		// Unions over sudoku[yy][y].cells[xx][x] for fixed y and x, i.e. one board row.
		for (int y=0; y<SQUARE_SIZE_Y; y++) {
			for (int x=0; x<SQUARE_SIZE_X; x++) {
				
				int res = 0;
				for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
					for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
						res |= sudoku[yy][y].cells[xx][x];
					}
				}
				if ((res & 0xFFFFFF) != CELL_ANY_NUMBER) {
					System.out.println ("No solution in row "+(y*SQUARE_SIZE_Y+x)+" "+res);
					errorRow = y*SQUARE_SIZE_Y+x;
					solvingResult = RESULT_NOSOLUTION;
					return;
				}
			}
		}

		// Unions over all cells of sudoku[y][x], i.e. one square.
		for (int x=0; x<SQUARE_SIZE_Y; x++) {
			for (int y=0; y<SQUARE_SIZE_X; y++) {
				
				int res = 0;
				for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
					for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
						res |= sudoku[y][x].cells[xx][yy];
					}
				}
				if ((res & 0xFFFFFF) != CELL_ANY_NUMBER) {
					System.out.println ("No solution in square "+(x*SQUARE_SIZE_Y+y)+" "+res);
					errorSquare = x*SQUARE_SIZE_Y+y;
					solvingResult = RESULT_NOSOLUTION;
					return;
				}
			}
		}
	}

	/**
	 * Finds a hidden single: removes from this cell's candidates those of every undetermined peer,
	 * and a single surviving bit is a digit that fits nowhere else in that unit.
	 */
	private void solveCell (int x, int y, int xx, int yy) {
		if ((sudoku [x][y].cells[xx][yy]>>25)>0)
			return;		// already solved this

		// check row
		int res = sudoku [x][y].cells[xx][yy] & 0xFFFF;
		for (int c=0; c<SQUARE_SIZE_X; c++) {
			for (int cc=0; cc<SQUARE_SIZE_Y; cc++) {
				if (c == x && cc == xx)
					continue;

				// Only undetermined peers are subtracted; fixed digits were already removed from
				// this cell by eliminateSolved.
				if ((sudoku[c][y].cells[cc][yy]>>24)==0) {
					res &= ~(sudoku[c][y].cells[cc][yy] & 0xFFFF);
				}
			}
		}
		int count = 0;

		// Counts surviving bits among the N digit bits, e.g. own mask 20 (digits 3 and 5) minus
		// peers holding 3 leaves 16, count 1.
		for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
			if ((res>>i & 0x1)==1) count++;
		}

		if (count==1) {
			System.out.println ("single place found in row "+x+" "+y+" "+xx+" "+yy+" "+res+" "+sudoku [x][y].cells[xx][yy]);
			// Stores flag bit 26 plus the single digit bit, so 0x4000000+16 is a solved 5; the
			// peers then lose that digit.
			sudoku [x][y].cells[xx][yy] = 0x4000000 + res;
			cellSolved = true;
			eliminateFromPeers (x, y, xx, yy);
			return;
		}

		// check column
		int rowResult = res;
		// Restarts from the cell's own mask for the column test; rowResult keeps the row survivors
		// for the combined test.
		res = sudoku [x][y].cells[xx][yy] & 0xFFFF;
		for (int r=0; r<SQUARE_SIZE_Y; r++) {
			for (int rr=0; rr<SQUARE_SIZE_X; rr++) {
				if (r == y && rr == yy)
					continue;

				if ((sudoku[x][r].cells[xx][rr]>>24)==0) {
					res &= ~(sudoku[x][r].cells[xx][rr]&0xFFFF);
				}
			}
		}
		count = 0;

		for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
			if ((res>>i & 0x1)==1) count++;
		}

		if (count==1) {
			System.out.println ("single place found in col "+x+" "+y+" "+xx+" "+yy+" "+res+" "+sudoku [x][y].cells[xx][yy]);
			sudoku [x][y].cells[xx][yy] = 0x4000000 + res;
			eliminateFromPeers (x, y, xx, yy);
			cellSolved = true;
			return;
		}

		// check square
		int finalres = res & rowResult;	// to use later on (if count==1)
		res = sudoku [x][y].cells[xx][yy] & 0xFFFF;
		for (int cc=0; cc<SQUARE_SIZE_Y; cc++) {
			for (int cccc=0; cccc<SQUARE_SIZE_X; cccc++) {
				if (cc == xx && cccc == yy)
					continue;

				if ((sudoku[x][y].cells[cc][cccc]>>24)==0) {
					res &= ~(sudoku[x][y].cells[cc][cccc] & 0xFFFF);
				}
			}
		}
		count = 0;

		for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
			if ((res>>i & 0x1)==1) count++;
		}

		if (count==1) {
			System.out.println ("single place found in square "+x+" "+y+" "+xx+" "+yy+" "+res+" "+sudoku [x][y].cells[xx][yy]);
			sudoku [x][y].cells[xx][yy] = 0x4000000 + res;
			eliminateFromPeers (x, y, xx, yy);
			cellSolved = true;
			return;
		}

		// Combines the survivors of the row, column and square tests.
		finalres = finalres & res;

		for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
			if ((finalres>>i & 0x1)==1) count++;
		}

		if (count==1) {
			System.out.println ("single value remaining for cell "+x+" "+y+" "+xx+" "+yy+" "+finalres+" "+sudoku [x][y].cells[xx][yy]);
			sudoku [x][y].cells[xx][yy] = 0x4000000 + finalres;
			eliminateFromPeers (x, y, xx, yy);
			cellSolved = true;
			return;
		}
	}

	/**
	 * Runs solveCell over every cell in board order; in hint mode it stops at the first cell
	 * solved and records its position.
	 */
	private void scanCells ()
	{
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						solveCell (x, y, xx, yy);
						repaint();
						
						// A cell solved here also takes its digit out of its peers, so later cells
						// in the same scan see the updated masks.
						if (cellSolved && getHint) {
							// found cell, make hint available
							System.out.println ("checkSingularity hint found");
							hintCell[0]=x;
							hintCell[1]=y;
							hintCell[2]=xx;
							hintCell[3]=yy;
							
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if the cell was already fixed or has at most one candidate left, in which case
	 * it sets bit 26 and cellSolved; returns false while several candidates remain.
	 */
	private boolean markIfSolved (int square_x, int square_y, int cell_x, int cell_y) {
		if ((sudoku [square_x][square_y].cells[cell_x][cell_y]>>25)>0)
			return true;		// already solved this

		int count = 0;
		for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
			if ((sudoku [square_x][square_y].cells[cell_x][cell_y]>>i & 0x1)==1) count++;
		}

		if (count>1)
			return false;

		System.out.println ("Solved cell "+square_x+" "+square_y+" "+cell_x+" "+cell_y+" "+sudoku [square_x][square_y].cells[cell_x][cell_y]);
		// OR keeps the remaining candidate bit, so digitOf can still read the digit.
		sudoku [square_x][square_y].cells[cell_x][cell_y] |= 1<<26;
		cellSolved = true;
		return true;
	}
	
	public void cleanUp () {
		
	}
	
	/**
	 * Uses the current CELL_ANY_NUMBER, so resetToSize must have set it, otherwise every cell
	 * starts as 0.
	 */
	void clearAll () {
		sudoku = new Square [SQUARE_SIZE_X][SQUARE_SIZE_Y];

		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				sudoku [x][y] = new Square ();
				sudoku [x][y].cells = new int [SQUARE_SIZE_Y][SQUARE_SIZE_X];
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						sudoku [x][y].cells[xx][yy] = CELL_ANY_NUMBER;
					}
				}
			}
		}
		errorRow = -1;
		errorCol = -1;
		errorSquare = -1;
		solvingResult = 0;		
	}

	/**
	 * Returns the lowest set digit bit plus one, or 0 when none of the N digit bits is set; e.g.
	 * 0x4000010 gives 5, as flag bits lie above N.
	 */
	private int digitOf (int i) {
		for (int e=0; e<SQUARE_SIZE_X*SQUARE_SIZE_Y; e++) {
			if ((i>>e & 0x1)==1) return e+1;
		}
		return 0;
	}

	/**
	 * While a duplicate, no-solution or unknown result is showing, only BACK and SELECT act; a
	 * solved or hint result is cleared by any key, which is then handled normally.
	 */
	protected void keyPressed (int keyCode) {
		if (!solvingInProgress) {
			if (solvingResult!=0) {
				if (solvingResult==RESULT_DUPLICATE || solvingResult==RESULT_NOSOLUTION || solvingResult == RESULT_UNKNOWN) {
					if (keyCode==HALKeypad.KEY_BACK) {
						ms.showInfo ();
					} else if (keyCode == HALKeypad.KEY_SELECT) {
						solvingResult = 0;
						repaint ();
					}
					return;
				} else {
					solvingResult = 0;
					repaint ();
				}
			}
			switch (keyCode) {
			case (KEY_NUM1):
				// Overwriting a fixed cell first restores all undetermined cells to full masks,
				// since their candidates depended on it; a repeat press after digit 1 makes a
				// two-key digit, e.g. 1 then 6 on a 16-digit board gives (1<<25)+(1<<15), digit
				// 16.
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				// starting value
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=11)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<10);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+1;
				repaint ();
				return;

			case (KEY_NUM2):
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=12)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<11);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+2;
				repaint ();
				return;

			case (KEY_NUM3):
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=13)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<12);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+4;
				repaint ();
				return;

			case (KEY_NUM4):
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=14)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<13);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+8;
				repaint ();
				return;

			case (KEY_NUM5):
				// Keys for digits above N are ignored.
				if (SQUARE_SIZE_X*SQUARE_SIZE_Y<5) return;
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=15)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<14);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+16;
				repaint ();
				return;

			case (KEY_NUM6):
				if (SQUARE_SIZE_X*SQUARE_SIZE_Y<6) return;
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=16)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<15);
				else
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+32;
				repaint ();
				return;

			case (KEY_NUM7):
				if (SQUARE_SIZE_X*SQUARE_SIZE_Y<7) return;
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+64;
				repaint ();
				return;

			case (KEY_NUM8):
				if (SQUARE_SIZE_X*SQUARE_SIZE_Y<8) return;
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+128;
				repaint ();
				return;

			case (KEY_NUM9):
				if (SQUARE_SIZE_X*SQUARE_SIZE_Y<9) return;
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25)+256;
				repaint ();
				return;

			// 1 then 0 makes digit 10 when N is at least 10; otherwise 0 empties the cell and
			// refreshes the candidates of other undetermined cells.
			case (KEY_NUM0):
				if ((sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]>>25)>0) resetUnsolved ();
				if (sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]==(1<<25)+1 && SQUARE_SIZE_X*SQUARE_SIZE_Y>=10)
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=(1<<25) + (1<<9);
				else {
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=CELL_ANY_NUMBER;
					resetUnsolved ();
				}
				repaint ();
				return;

			default:
				// SELECT and BACK usually arrive as key codes without a game action, so they are
				// tested before getGameAction.
				if (keyCode==HALKeypad.KEY_SELECT) {
					ms.showGameMenu ();
					return;
				}
				if (keyCode==HALKeypad.KEY_BACK) {
					ms.showSolveMenu ();
					return;
				}
				switch (getGameAction (keyCode)) {
				case Canvas.UP:
					if (selCellY==0) {
						// Adding the count before subtracting keeps the modulo non-negative, e.g.
						// on a 3x3 board UP from square row 0, cell row 0 wraps to square row 2,
						// cell row 2.
						selSquareY = (selSquareY+SQUARE_SIZE_Y-1) % SQUARE_SIZE_Y;
						selCellY = SQUARE_SIZE_X-1;
					} else selCellY--;
					repaint ();
					return;
				case Canvas.LEFT:
					if (selCellX==0) {
						selSquareX = (selSquareX+SQUARE_SIZE_X-1) % SQUARE_SIZE_X;
						selCellX = SQUARE_SIZE_Y-1;
					} else selCellX--;
					repaint ();
					return;
				case Canvas.RIGHT:
					if (selCellX==SQUARE_SIZE_Y-1) {
						selSquareX = (selSquareX+SQUARE_SIZE_X+1) % SQUARE_SIZE_X;
						selCellX = 0;
					} else selCellX++;
					repaint ();
					return;
				case Canvas.DOWN:
					if (selCellY==SQUARE_SIZE_X-1) {
						selSquareY = (selSquareY+SQUARE_SIZE_Y+1) % SQUARE_SIZE_Y;
						selCellY = 0;
					} else selCellY++;
					repaint ();
					return;
				// FIRE empties the selected cell like key 0.
				case Canvas.FIRE:
					sudoku[selSquareX][selSquareY].cells[selCellX][selCellY]=CELL_ANY_NUMBER;
					resetUnsolved ();
					repaint ();
					return;
				}				
			}
		} else {
			// BACK clears solvingInProgress; any other key wakes whatever waits on keyPressLock.
			if (keyCode == HALKeypad.KEY_BACK) {
				// Clearing the flag re-enables normal key handling and the cursor on the next
				// paint.
				solvingInProgress = false;
				repaint ();
			} else synchronized (keyPressLock) { keyPressLock.notify ();	}
		}
	}

	/**
	 * Held keys repeat the same action, so the cursor keeps moving while a direction is held.
	 */
	protected void keyRepeated(int keyCode)
	{
		keyPressed (keyCode);
	}

	/**
	 * Reads the record in the layout saveSettings writes: two size bytes, DISPLAYSIZE,
	 * pencilMarks, then one int per cell in x, y, xx, yy order.
	 */
	boolean loadSettings () {
		byte [] buffer = SingleItemDB.load ("Sudoku");
		
		if (buffer==null || buffer.length==0) return false;

		ByteArrayInputStream bais = new ByteArrayInputStream (buffer);
		DataInputStream dis = new DataInputStream (bais);
		try {
			// pencilMarks must be read before resetToSize, which chooses DISPLAYSIZE from it,
			// replacing the stored byte.
			SQUARE_SIZE_X = dis.readByte ();
			SQUARE_SIZE_Y = dis.readByte ();
			DISPLAYSIZE = dis.readByte ();
			pencilMarks = dis.readBoolean ();
			resetToSize (SQUARE_SIZE_X, SQUARE_SIZE_Y);
			
			for (int x=0; x<SQUARE_SIZE_X; x++) {
				for (int y=0; y<SQUARE_SIZE_Y; y++) {
					for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
						for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
							sudoku[x][y].cells[xx][yy] = dis.readInt ();
						}
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			// Short or corrupt data fails here while reading and returns false, possibly after the
			// board has been resized.
			MenuScreen.debug += "Exception loading settings: "+e.toString ()+"\n";
		}
		return false;
	}
	
	/**
	 * Makes this canvas current on the midlet's display.
	 */
	public void newGame () {
		Display.getDisplay (GameMidlet.instance).setCurrent (this);		
		repaint ();
	}
	
	/**
	 * Draws the scrolled board over the screen minus one text line at the bottom, then the
	 * soft-key labels and any result banner on top.
	 */
	protected void paint(Graphics g) {
		g.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		int textHeight = g.getFont().getHeight();
		int displayheight = getHeight ()-textHeight;
		int displaywidth = getWidth ();
		
		// Pixel centre of the cursor cell on the whole board, used to centre the view on it.
		int x = DISPLAYSIZE*selCellX + selSquareX*SQUARE_SIZE_Y*DISPLAYSIZE + DISPLAYSIZE/2;
		int y = DISPLAYSIZE*selCellY + selSquareY*SQUARE_SIZE_X*DISPLAYSIZE + DISPLAYSIZE/2;

		int ox = x - displaywidth/2;
		int oy = y - displayheight/2;

		// A board that fits with 10 pixels to spare is centred, e.g. 9 cells of 19 pixels on a
		// 240-wide screen gives ox = 85-120 = -35; otherwise the view follows the cursor but stops
		// 5 pixels past either edge.
		if (displaywidth >= DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X + 10) {
			ox = (DISPLAYSIZE*SQUARE_SIZE_X*SQUARE_SIZE_Y)/2 - displaywidth/2;
		} else {
			if (ox <= -5)
				ox = -5;
			else {
				if (ox+displaywidth>DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X + 5)
					ox = DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X - displaywidth + 5;
			}
		}

		if (displayheight >= DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X + 10) {
			oy = (DISPLAYSIZE*SQUARE_SIZE_X*SQUARE_SIZE_Y)/2 - displayheight/2;
		} else {
			if (oy <= -5)
				oy = -5;
			else {
				if (oy+displayheight>DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X + 5)
					oy = DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X - displayheight + 5;
			}
		}

		g.setColor (255, 255, 255);
		g.fillRect (0, 0, getWidth(), getHeight());
		// The white fill covers the soft-key strip; the green fill is clipped to the board area.
		g.setClip (0, 0, displaywidth, displayheight);
		
		// start of board
		g.setColor (0, 192, 0);
		g.fillRect (0, 0, getWidth(), getHeight());
		// Resets any existing translation before applying the scroll offset, so the offsets are
		// absolute.
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		g.translate(-ox, -oy);

		g.setColor (0);

		// Error areas are only highlighted for duplicates; error indices from the missing-digit
		// check are not drawn.
		if (solvingResult == RESULT_DUPLICATE) {
			if (errorSquare>-1) {
				g.setColor (255, 128, 128);
				g.fillRect (DISPLAYSIZE*SQUARE_SIZE_Y*(errorSquare%SQUARE_SIZE_X), DISPLAYSIZE*SQUARE_SIZE_X*(errorSquare/SQUARE_SIZE_X), DISPLAYSIZE*SQUARE_SIZE_Y, DISPLAYSIZE*SQUARE_SIZE_X);
				g.setColor (0);
			}
			if (errorRow>-1) {
				g.setColor (255, 128, 128);
				g.fillRect (0, DISPLAYSIZE*errorRow, DISPLAYSIZE*SQUARE_SIZE_X*SQUARE_SIZE_Y, DISPLAYSIZE);
				g.setColor (0);
			}
			if (errorCol>-1) {
				g.setColor (255, 128, 128);
				g.fillRect (DISPLAYSIZE*errorCol, 0, DISPLAYSIZE, DISPLAYSIZE*SQUARE_SIZE_X*SQUARE_SIZE_Y);
				g.setColor (0);
			}
		}
		
		// The hint cell is filled before the grid and digits so they draw over it.
		if (getHint && solvingResult == RESULT_HINT) {
			g.setColor (255,255,255);
			g.fillRect (DISPLAYSIZE*hintCell[2] + hintCell[0]*SQUARE_SIZE_Y*DISPLAYSIZE + 1, DISPLAYSIZE*hintCell[3] + hintCell[1]*SQUARE_SIZE_X*DISPLAYSIZE + 1, DISPLAYSIZE, DISPLAYSIZE);
			g.setColor (200,200,200);
		}
			
		// Vertical lines are black at square edges, every SQUARE_SIZE_Y cells, and grey elsewhere;
		// horizontal lines use SQUARE_SIZE_X.
		for (int xx=0; xx<SQUARE_SIZE_X*SQUARE_SIZE_Y+1; xx++) {
			if (xx % SQUARE_SIZE_Y == 0) {
				g.setColor (0, 0, 0);
			} else {
				g.setColor (200, 200, 200);
			}
			g.drawLine (xx*DISPLAYSIZE, 0, xx*DISPLAYSIZE, DISPLAYSIZE*SQUARE_SIZE_X*SQUARE_SIZE_Y);
		}
		
		for (int xx=0; xx<SQUARE_SIZE_X*SQUARE_SIZE_Y+1; xx++) {
			if (xx % SQUARE_SIZE_X == 0) {
				g.setColor (0, 0, 0);
			} else {
				g.setColor (200, 200, 200);
			}
			g.drawLine (0, xx*DISPLAYSIZE, DISPLAYSIZE*SQUARE_SIZE_Y*SQUARE_SIZE_X, xx*DISPLAYSIZE);
		}

		for (int xx=0; xx<SQUARE_SIZE_X; xx++) {
			for (int yy=0; yy<SQUARE_SIZE_Y; yy++) {
				// this square
				for (int i=0; i<SQUARE_SIZE_Y; i++) {
					for (int j=0; j<SQUARE_SIZE_X; j++) {
						try {
							// Bit 25 selects the entered-digit image and bit 26 the solved image;
							// any other cell shows its candidates only when pencilMarks is on.
							if (((sudoku[xx][yy].cells[i][j]>>25)&1)==1) {
								g.drawImage (original [digitOf (sudoku[xx][yy].cells[i][j])-1], DISPLAYSIZE*i+xx*SQUARE_SIZE_Y*DISPLAYSIZE+1+HALFDISPLAY, DISPLAYSIZE*j+yy*SQUARE_SIZE_X*DISPLAYSIZE+1+HALFDISPLAY, Graphics.VCENTER | Graphics.HCENTER);
							} else {
								if (((sudoku[xx][yy].cells[i][j]>>26)&1)==1) {
									g.drawImage (solved [digitOf (sudoku[xx][yy].cells[i][j])-1], DISPLAYSIZE*i+xx*SQUARE_SIZE_Y*DISPLAYSIZE+1+HALFDISPLAY, DISPLAYSIZE*j+yy*SQUARE_SIZE_X*DISPLAYSIZE+1+HALFDISPLAY, Graphics.VCENTER | Graphics.HCENTER);
								} else {
									if (pencilMarks) {
										for (int pm_x=0; pm_x<SQUARE_SIZE_X; pm_x++) {
											for (int pm_y=0; pm_y<SQUARE_SIZE_Y; pm_y++) {
												// Candidate bit k = pm_x*SQUARE_SIZE_Y+pm_y sits in
												// mini row pm_x, column pm_y; on a 3x3 board digit 5
												// (bit 4) is drawn 6 pixels right and 6 down.
												if (((sudoku[xx][yy].cells[i][j]>>(pm_x*SQUARE_SIZE_Y+pm_y))&1)==1) {
													g.drawImage (mini[pm_x*SQUARE_SIZE_Y+pm_y], DISPLAYSIZE*i+xx*SQUARE_SIZE_Y*DISPLAYSIZE+1+ SMALLSQUARE_Y*pm_y, DISPLAYSIZE*j+yy*SQUARE_SIZE_X*DISPLAYSIZE+1+SMALLSQUARE_X*pm_x, Graphics.TOP | Graphics.LEFT);
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {}
					}
				}
				//End of this square
			}
		}

		// The cursor is hidden while solving and shown again once solvingInProgress is cleared.
		if (!solvingInProgress) {
			// cursor
			g.setColor (255, 0, 0);
			g.drawRect (DISPLAYSIZE*selCellX + selSquareX*SQUARE_SIZE_Y*DISPLAYSIZE + 1, DISPLAYSIZE*selCellY + selSquareY*SQUARE_SIZE_X*DISPLAYSIZE + 1, DISPLAYSIZE-2, DISPLAYSIZE-2);
			g.setColor (0);

			g.translate(-g.getTranslateX(),-g.getTranslateY());
			g.setClip (0, 0, displaywidth, getHeight ());

			// SELECT_ON_LEFT mirrors which corner each soft-key label occupies, matching the
			// physical keys.
			if (HALKeypad.SELECT_ON_LEFT) {
				if (solvingResult==RESULT_NOSOLUTION || solvingResult==RESULT_DUPLICATE || solvingResult == RESULT_UNKNOWN) {
					g.drawString (Texts.str [46], getWidth(), getHeight (), Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString (Texts.str [1], 1, getHeight (), Graphics.BOTTOM | Graphics.LEFT);
				} else {
					g.drawString (Texts.str [10], getWidth(), getHeight (), Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString (Texts.str [9], 1, getHeight (), Graphics.BOTTOM | Graphics.LEFT);					
				}
			} else {
				if (solvingResult==RESULT_NOSOLUTION || solvingResult==RESULT_DUPLICATE || solvingResult == RESULT_UNKNOWN) {
					g.drawString (Texts.str [46], 1, getHeight (), Graphics.BOTTOM | Graphics.LEFT);
					g.drawString (Texts.str [1], getWidth(), getHeight (), Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.drawString (Texts.str [10], 1, getHeight (), Graphics.BOTTOM | Graphics.LEFT);					
					g.drawString (Texts.str [9], getWidth(), getHeight (), Graphics.BOTTOM | Graphics.RIGHT);
				}
			}

		} else {
			g.translate(-g.getTranslateX(),-g.getTranslateY());
			g.setClip (0, 0, displaywidth, getHeight ());
			g.setColor (0);

			if (HALKeypad.SELECT_ON_LEFT) {
				g.drawString (Texts.str [13], getWidth(), getHeight (), Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString (Texts.str [13], 1, getHeight (), Graphics.BOTTOM | Graphics.LEFT);
			}
		}	
		
		// A hint result gets no banner; the highlighted cell shows it.
		if (solvingResult==RESULT_NOSOLUTION)
			drawBanner (Texts.str [47], g);
		else if (solvingResult==RESULT_DUPLICATE)
			drawBanner (Texts.str [48], g);
		else if (solvingResult==RESULT_SOLVED)
			drawBanner (Texts.str [49], g);
		else if (solvingResult==RESULT_UNKNOWN)
			drawBanner (Texts.str [50], g);		
	}

	/**
	 * Keeps only cells whose flags are exactly bit 25, so solver-found digits are cleared as well
	 * as candidates.
	 */
	void resetBoard () {
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						if ((sudoku [x][y].cells[xx][yy]>>25)!=1)
							sudoku [x][y].cells[xx][yy] = CELL_ANY_NUMBER;
					}
				}
			}
		}
		errorRow = -1;
		errorCol = -1;
		errorSquare = -1;
		solvingResult = 0;
	}
	
	/**
	 * Rebuilds an empty board for the new shape; DISPLAYSIZE grows from 19 to 25 (times
	 * doubleSize) only when pencil marks are on and there are more than 9 digits, giving room for
	 * the mini grid.
	 */
	void resetToSize (int sx, int sy) {
		SQUARE_SIZE_X = (byte) sx;
		SQUARE_SIZE_Y = (byte) sy;

		if (SQUARE_SIZE_X*SQUARE_SIZE_Y<=9 || !pencilMarks)
			DISPLAYSIZE = (byte) (19*doubleSize);
		else
			DISPLAYSIZE = (byte) (25*doubleSize);

		HALFDISPLAY = DISPLAYSIZE / 2;
		SMALLSQUARE_X = (DISPLAYSIZE-1) / SQUARE_SIZE_X;
		SMALLSQUARE_Y = (DISPLAYSIZE-1) / SQUARE_SIZE_Y;

		sudoku = new Square [SQUARE_SIZE_X][SQUARE_SIZE_Y];

		try {
			// Shifts in N ones, e.g. 16 for a 4x4 board gives 0xFFFF.
			CELL_ANY_NUMBER=0;
			for (int i=0; i<SQUARE_SIZE_X*SQUARE_SIZE_Y; i++) {
				CELL_ANY_NUMBER = (CELL_ANY_NUMBER<<1)+1;
			}
			for (int x=0; x<SQUARE_SIZE_X; x++) {
				for (int y=0; y<SQUARE_SIZE_Y; y++) {
					sudoku [x][y] = new Square ();
					for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
						for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
							sudoku [x][y].cells[xx][yy] = CELL_ANY_NUMBER;
						}
					}
				}
			}

			selSquareX = 0;
			selSquareY = 0;
			selCellX = 0;
			selCellY = 0;

			// Cells are already full masks here; the call mainly clears the error indices and
			// result.
			resetBoard ();
		} catch (Exception e) {
			System.out.println ("Exception in filling squares: "+e);
		}
	}

	/**
	 * Unlike resetBoard, keeps solver-found digits (bit 26) and resets only the undetermined
	 * cells.
	 */
	void resetUnsolved () {
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						if (((sudoku [x][y].cells[xx][yy]>>25)==0))
							sudoku [x][y].cells[xx][yy] = CELL_ANY_NUMBER;
					}
				}
			}
		}
		errorRow = -1;
		errorCol = -1;
		errorSquare = -1;
		solvingResult = 0;
	}

	/**
	 * Writes the layout loadSettings reads, then stores it under the same record name.
	 */
	void saveSettings () {
		 // SQUARE_SIZE_X keeps its initial value 1 until a size is set, and nothing is saved while
		 // it is 1.
		 if (SQUARE_SIZE_X == 1) return;
		 ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		 DataOutputStream dos = new DataOutputStream (baos);

		 try {
			dos.writeByte (SQUARE_SIZE_X);
			dos.writeByte (SQUARE_SIZE_Y);
			dos.writeByte (DISPLAYSIZE);
			dos.writeBoolean (pencilMarks);

			for (int x=0; x<SQUARE_SIZE_X; x++) {
				for (int y=0; y<SQUARE_SIZE_Y; y++) {
					for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
						for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
							dos.writeInt (sudoku [x][y].cells[xx][yy]);
						}
					}
				}
			}
			dos.close ();

			SingleItemDB.save ("Sudoku", baos.toByteArray ());
		 } catch (Exception e) {
			 MenuScreen.debug += "Exception saving settings: "+e.toString ()+"\n";
		 }
	}

	/**
	 * Draws a white box with a black border centred on the screen, 10 pixels wider than the text
	 * and 1.5 text heights tall, with the text inside it.
	 */
	private void drawBanner (String bannerText, Graphics g) {
		int textHeight = g.getFont().getHeight();
		g.setColor (255, 255, 255);
		g.fillRect (getWidth()/2 -g.getFont().stringWidth (bannerText)/2-5, getHeight()/2-textHeight*2/3, g.getFont().stringWidth (bannerText)+10, 3*textHeight/2);
		g.setColor (0, 0, 0);
		g.drawRect (getWidth()/2 -g.getFont().stringWidth (bannerText)/2-5, getHeight()/2-textHeight*2/3, g.getFont().stringWidth (bannerText)+10, 3*textHeight/2);
		g.drawString (bannerText, getWidth()/2, getHeight()/2+textHeight*2/3, Graphics.HCENTER | Graphics.BOTTOM);
		
	}

	/**
	 * First removes every fixed peer digit from each undetermined cell, then marks cells left with
	 * one candidate; solvingResult remains RESULT_SOLVED only if no cell kept several candidates.
	 */
	private void solvePass () {
		solvingResult = RESULT_SOLVED;
		cellSolved = false;

		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						eliminateSolved (x, y, xx, yy);
						repaint();
					}
				}
			}
		}

		// Marking runs after all eliminations, so each cell is tested against a fully updated
		// mask.
		for (int x=0; x<SQUARE_SIZE_X; x++) {
			for (int y=0; y<SQUARE_SIZE_Y; y++) {
				for (int xx=0; xx<SQUARE_SIZE_Y; xx++) {
					for (int yy=0; yy<SQUARE_SIZE_X; yy++) {
						if (!markIfSolved (x, y,xx,yy))
							solvingResult = 0;
						
						repaint ();
						
						// In hint mode the pass stops at the first newly marked cell and records
						// its position for paint.
						if (cellSolved && getHint) {
							// found cell, make hint available
							hintCell[0]=x;
							hintCell[1]=y;
							hintCell[2]=xx;
							hintCell[3]=yy;
							
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears from this cell's mask the digit of every entered or solved peer in its row, column
	 * and square; fixed cells are left as they are.
	 */
	private void eliminateSolved (int x, int y, int xx, int yy) {
		if ((sudoku [x][y].cells[xx][yy]>>25)>0)
			return;		// already solved this

		for (int i=0; i<SQUARE_SIZE_X; i++) {
			for (int i2=0; i2<SQUARE_SIZE_Y; i2++) {
				if (i==x && i2==xx)
					continue;

				if ((sudoku[i][y].cells[i2][yy]>>25)>0) {
					sudoku [x][y].cells[xx][yy] &= ~(sudoku[i][y].cells[i2][yy]&0xFFFF);
				}
			}
		}
		for (int i=0; i<SQUARE_SIZE_Y; i++) {
			for (int i2=0; i2<SQUARE_SIZE_X; i2++) {
				if (i==y && i2==yy)
					continue;

				if ((sudoku[x][i].cells[xx][i2]>>25)>0) {
					sudoku [x][y].cells[xx][yy] &= ~(sudoku[x][i].cells[xx][i2]&0xFFFF);
				}
			}
		}
		for (int i=0; i<SQUARE_SIZE_Y; i++) {
			for (int i2=0; i2<SQUARE_SIZE_X; i2++) {
				if (i==xx && i2==yy)
					continue;

				if ((sudoku[x][y].cells[i][i2]>>25)>0) {
					sudoku [x][y].cells[xx][yy] &= ~(sudoku[x][y].cells[i][i2]&0xFFFF);
				}
			}
		}
	}

	/**
	 * Switches the cell size between 19 and 25 (times doubleSize) only for boards of more than 9
	 * digits, then recomputes the sizes derived from it.
	 */
	void togglePencilMarks () {
		pencilMarks = !pencilMarks;
		if (DISPLAYSIZE == 25*doubleSize && !pencilMarks)
			DISPLAYSIZE = (byte) (19*doubleSize);
		else if (DISPLAYSIZE == 19*doubleSize && pencilMarks && SQUARE_SIZE_X*SQUARE_SIZE_Y>9)
			DISPLAYSIZE = (byte) (25*doubleSize);

		HALFDISPLAY = DISPLAYSIZE / 2;
		SMALLSQUARE_X = (DISPLAYSIZE-1) / SQUARE_SIZE_X;
		SMALLSQUARE_Y = (DISPLAYSIZE-1) / SQUARE_SIZE_Y;
	}

	/**
	 * Removes the newly fixed cell's digit from the masks of its undetermined peers, i.e. those
	 * with no bit from 24 upward.
	 */
	private void eliminateFromPeers (int x, int y, int xx, int yy) {
		for (int i=0; i<SQUARE_SIZE_X; i++) {
			for (int i2=0; i2<SQUARE_SIZE_Y; i2++) {
				if (i==x && i2==xx)
					continue;

				if ((sudoku[i][y].cells[i2][yy]>>24)==0) {
					sudoku [i][y].cells[i2][yy] &= ~(sudoku[x][y].cells[xx][yy]&0xFFFF);
				}
			}
		}
		for (int i=0; i<SQUARE_SIZE_Y; i++) {
			for (int i2=0; i2<SQUARE_SIZE_X; i2++) {
				if (i==y && i2==yy)
					continue;

				if ((sudoku[x][i].cells[xx][i2]>>24)==0) {
					sudoku [x][i].cells[xx][i2] &= ~(sudoku[x][y].cells[xx][yy]&0xFFFF);
				}
			}
		}
		for (int i=0; i<SQUARE_SIZE_Y; i++) {
			for (int i2=0; i2<SQUARE_SIZE_X; i2++) {
				if (i==xx && i2==yy)
					continue;

				if ((sudoku[x][y].cells[i][i2]>>24)==0) {
					sudoku [x][y].cells[i][i2] &= ~(sudoku[x][y].cells[xx][yy]&0xFFFF);
				}
			}
		}
	}	
	
	/**
	 * Static, so one monitor serves every instance; keyPressed must hold it to call notify, hence
	 * the synchronized block there.
	 */
	static Object keyPressLock = new Object ();
}
