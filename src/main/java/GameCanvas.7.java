import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public class GameCanvas extends Canvas implements RecordListener {

	private static final byte BOARD_GAP = 8;
	byte selectedCell;
	private static final int[] colorTable;

	public Unit[][] cells;
	private boolean gameOver;

	Piece [] units;
	Image [] tileImages;
	Image footer;
	Image splash;
	Image background;
	Image arrowRight;
	Image arrowLeft;
	Image iconImage;
	Image  bannerImage;
	
	byte [] buffer;
	byte [] savedData;
	byte [][] mapGrid;
	byte [][] cellStates;
	private byte cursorX, cursorY;
	int originX;
	int originY;
	int boardCols;
	byte boardWidth;
	private byte actionPhase;
	private int infoBarHeight;
	boolean canMove;
	private boolean animToggle;
	
	int currentWindow;
	byte focusIndex2;

	private Font font;
	private Font smallFont;

	private Graphics g;
	private int actionMode;
	int[] scores;

	private Image frameBuffer;
	private GameController controller;

	private int panelHeight;
	private int panelRight;
	private int boxHeight;
	private int lineY;

	static final byte[] costs;
	private static final int[] bidCosts;
	private static final byte[] digitChars;

	private int frameX;
	private int frameY;
	private int frameTop;
	private int panelX;

	private byte dialogIndex;

	private byte currentIndex;

	private int frameCounter;
	private boolean showLeftButton;
	private boolean drawingMenu;

	private boolean busy;
	MoveTask aiWorker;
	AiPlayer aiPlayer;
	private byte tipIndex;
	
	int screenWidth;
	int screenHeight;
	int animFrame;

	private int headerOffset;
	private int boardWidthPx;
	private int boardOffsetX;
	private int boardOffsetY;
	private int innerOffset;
	private int panelOffsetY;

	byte infoTab;
	
	private byte attackerCount;
	private boolean battleMode;
	private byte difficulty3;

	int viewCols;
	int viewRows;
	private byte colOffset;
	private byte visibleCols;
	private byte visibleRows;
	private byte dragY;

	private int bonusTimer;
	private boolean clickLocked;
	private byte aiMode;
	
	
	void drawStats() {
		drawFramedBox(frameX, frameTop, 140, 105);

		int dividerY = frameTop + 18 + 1;
		g.drawLine(frameX, dividerY, frameX + 140, dividerY);
		g.setFont(font);

		String title = GameTexts.statLabels[2];
		int cy = frameTop + 18; // vertical cursor
		g.drawString(title, screenWidth / 2, frameTop + 1, 1 | 16);

		cy += 2;
		int leftX = frameX + 8 + 1;

		cy += 5;
		g.setColor(0);
		g.setFont(font);
		g.drawString(GameTexts.statLabels[6], leftX, cy, 4 | 16);

		int goldAmount = scores[0];
		String str = new StringBuffer().append("").append(goldAmount).toString();
		// Right-aligns the value: right edge, minus the 8-pixel margin, minus the string width.
		g.drawString(str, frameX + 140 - 8 - font.charsWidth(str.toCharArray(), 0, str.length()), cy, 4 | 16);

		cy += 16 + 2;

		g.setFont(smallFont);
		g.drawString(GameTexts.statLabels[3], leftX, cy, 4 | 16);
		int capacity = sumPopulation((byte) 0);
		String capacityStr = new StringBuffer().append("").append(capacity).toString();
		g.drawString(capacityStr, frameX + 140 - 8 - smallFont.charsWidth(capacityStr.toCharArray(), 0, capacityStr.length()), cy, 4 | 16);
											
		cy += 16;
		cy += 2;

		g.drawString(GameTexts.statLabels[4], leftX, cy, 4 | 16);
		int attackPower = totalAttack((byte) 0);
		String attackStr;
		// A positive attack total is shown as a deduction. Zero or less is shown as 0, but the raw
		// value is still subtracted below.
		if (attackPower > 0)
			attackStr = new StringBuffer().append("-").append(attackPower).toString();
		else
			attackStr = "0";

		g.drawString(attackStr, frameX + 140 - 8 - smallFont.charsWidth(attackStr.toCharArray(), 0, attackStr.length()), cy, 4 | 16);

		cy += 16;
		cy += 2;

		g.fillRect(frameX + 8, cy + 1, 127, 2);
		cy += 5;

		g.setFont(font);
		g.drawString(GameTexts.statLabels[5], leftX, cy, 4 | 16);
		int remaining = capacity - attackPower;
		String totalStr = new StringBuffer().append("").append(remaining).toString();
		g.drawString(totalStr, frameX + 140 - 8 - font.charsWidth(totalStr.toCharArray(), 0, totalStr.length()), cy, 4 | 16);
	}

	/** Paints a marker. */
	public void drawMarker(byte type, byte gradientIndex, int xCord, int yCord) {
		g.setClip(xCord, yCord, 14, 5);
		// Column frame from tileOffset; row from type, in 15-pixel blocks, plus gradientIndex, in
		// 5-pixel steps.
		g.drawImage(tileImages[10], xCord - 14 * tileOffset, yCord
					- type * 15 - gradientIndex * 5, Graphics.TOP | Graphics.LEFT );
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	public void drawVisibleCells() {
			// Row and column are bytes, so this only works while the board stays within 127 cells
			// each way.
			for (byte row = (byte) originY; row < viewRows + originY; row++) {

				int maxCol = 0;
				// what is the maximum corrdinat of col.

				if (row % 2 == 0) {
					// Even rows have one more cell than odd rows. The bound is capped at the board
					// width so the loop never indexes past the map.
					if (viewCols + originX + 1 < boardWidth)
						maxCol = viewCols + originX + 1;
					else
						maxCol = viewCols + originX;
				} else {
					if (viewCols + originX < boardWidth)
						maxCol = viewCols + originX;
					else
						maxCol = viewCols + originX - 1;
				}
				// When scrolled right, also draw the column just left of the view, because the
				// shifted half cell at the left edge is partly on screen.
				int   addition = 0;

				if (this.originX > 0)
					addition = -1;

				for (byte col = (byte) (originX + addition); col < maxCol; col++) {
					// Cells without visibility flag 4 are covered with frame 5.
					if (this.isVisible((int) col, (int) row, 4) == false) {
						drawCellAt(col, row);
					}
				}
			}
	}
	
	private void drawEmptyCells() {
		g.setColor(0);
		int rowStart = this.boardOffsetY;
		// Minimap at 4 pixels per cell. Odd rows are shifted 2 pixels and hold one cell fewer,
		// following the main board's half-cell offset.
		for (byte row = (byte) dragY; row < this.visibleRows + this.dragY; row++) {
			int cellX;
			if (row % 2 == 0)
				cellX = this.boardOffsetX;
			else
				cellX = this.boardOffsetX + 2;
			byte maxCol;
			if (row % 2 == 0)
				maxCol = this.visibleCols;
			else
				maxCol = (byte) (this.visibleCols - 1);

			for (byte col = this.colOffset; col < maxCol + this.colOffset; col++) {
				if (!isVisible((int) col, (int) row, 4))
					g.fillRect(cellX, rowStart, 4, 4);
				cellX += 4;
			}
			rowStart += 4;
		}
	}

	private void drawCursor() {
		int drawX;
		int drawY;

		// Odd rows are shifted right by half a cell, 8 of 16 pixels. Whether a screen row counts
		// as odd depends on the parity of originY, so the shift swaps when originY is odd.
		if (originY % 2 == 0) {
			if (cursorY % 2 == 0) {
				drawX = cursorX * 16;
				drawY = cursorY * 12;
			} else {
				drawX = cursorX * 16 + 8;
				drawY = cursorY * 12;
			}
		} else {
			if (cursorY % 2 == 0) {
				drawX = cursorX * 16 + 8;
				drawY = cursorY * 12;
			} else {
				drawX = cursorX * 16;
				drawY = cursorY * 12;
			}
		}

		drawX += 8;
		drawY += 8;
		
		// The cursor sprite holds two 13-pixel frames. The first is shown over a visible cell
		// flagged 1 or 2 while a unit is selected; otherwise the image is moved left to show the
		// second.
		g.setClip(drawX, drawY, 13, 12 + 2);
		if (isVisible(originX + cursorX, originY + cursorY, 4)
				&& (isVisible(originX + cursorX, originY + cursorY, 1) || isVisible(
						originX + cursorX, originY + cursorY, 2))
				&& selectedCell != -1 && cells[0][selectedCell] != null) {

			g.drawImage(tileImages[5], drawX, drawY, Graphics.TOP
					| Graphics.LEFT);
		} else {
			g.drawImage(tileImages[5], drawX - 13, drawY, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Paints the HP bar of a unit.
	 * @param side - side of the unit */
	public void drawHealthBar(short x, short y, byte side, byte index) {
		synchronized (this) {
			g.setColor(0);
			g.drawRect(x, y, 2, 17);
			g.setColor(0xFFFFFF);

			g.drawLine(x + 1, y + 1, x + 1, y + 17 - 1);
			int yCordinat;
			// A range of 0 or less draws only the empty frame.
			if (cells[side][index].range > 0) {
				// Integer maths gives barH = 15 * range / 10, so range 10 fills the 15-pixel
				// interior of the frame. For example, range 4 gives barH 6. The byte cast keeps
				// the value correct only while 15 * range / 10 stays under 128.
				byte barH = (byte) (15 * (10 * cells[side][index].range / 10) / 10);
				// Ten times the bar height, so range 4 gives 60, which falls in the third band. A
				// full bar gives 150, which always takes the last band.
				int healthPct = barH * 10;
				
				if (healthPct <= 25) {
					g.setColor(16711680);
				} else if (healthPct <= 50) {
					g.setColor(16776960);
				} else if (healthPct <= 75) {
					g.setColor(65280);
				} else {
					g.setColor(255);
				}
				yCordinat = y + 17 - 1;
				
				g.drawLine(x + 1, yCordinat, x + 1, yCordinat - barH);

			}
		}
	}

	public void drawDetailPanel() {
		// draws details of the current unit.

		int textX = panelX + innerOffset + 6;
		int textY = frameY + headerOffset + 6;
		g.setColor(0); //black
		
		g.setFont(smallFont);
		
		g.drawString(GameTexts.mapNames[units[currentIndex].heading], textX, textY, 4 | 16);
		textY += 16;
		
		// The row is shown counted from 1.
		g.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[9]).
				append(units[currentIndex].row + 1).toString(), textX, textY, 4 | 16);
		
		textY += 16;
		g.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[10]).
				append(digitChars[units[currentIndex].row]).toString(), textX, textY,4 | 16);
		
		textY += 16;
		g.drawString(GameTexts.cityMenuLabels[11], textX, textY, 4 | 16);
		int dotX = textX + smallFont.charsWidth(GameTexts.cityMenuLabels[11].toCharArray(),
		0, GameTexts.cityMenuLabels[11].length());
		drawPip(units[currentIndex].column, dotX, textY);
	}

	private void drawBackground() {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawBoard2() {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int dy = 0;
		for (int m = originY; m < viewRows + originY; m++) {
			// what is the maximum corrdinat of col
			int qt = 0;
			if (m % 2 == 0) {
				if (viewCols + originX + 1 < boardWidth)
					qt = viewCols + originX + 1;
				else
					qt = viewCols + originX;
			} else {
				if (viewCols + originX < boardWidth)
					qt = viewCols + originX;
				else
					qt = viewCols + originX - 1;
			}

			int addition = 0;

			if (originX > 0)
				addition = -1;
			for (int i = originX + addition; i < qt; i++) {
				if (isVisible(i, m, 4)) {
					if (originY % 2 == 0) {
						if (m % 2 == 0)
							drawCell(mapGrid[i][m], (i - originX) * 16, (m - originY) / 2 * 24, cellStates[i][m]);
						else
							drawCell(mapGrid[i][m], (i - originX) * 16 + 8,
									(m - originY) * 12, cellStates[i][m]);
					} else {
						if (m % 2 != 0)
							drawCell(mapGrid[i][m], (i - originX) * 16 + 8,
									(m - originY) / 2 * 24, cellStates[i][m]);
						else
							drawCell(mapGrid[i][m], (i - originX) * 16, (m - originY) * 12, cellStates[i][m]);
					}
				}
			}
		}

	}

	byte arrowIndex;
	byte tileOffset;

	public void drawCell(byte number, int x, int y, byte what) {
			// Every sprite draw works the same way: clip to one frame, then shift the sheet left
			// by frame index times frame width. The clip is then restored to the full screen,
			// which later drawing depends on.
			g.setClip(x, y, 16, 16 + 1);
			if (number == 1) {
				g.drawImage(bannerImage, x - what * 16, y, Graphics.TOP | Graphics.LEFT);
			} else if (number == 2) {
				g.drawImage(iconImage, x - what * 16, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(tileImages[2], x - number * 16, y, Graphics.TOP	| Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawArrow(byte where, int x, int y) {
			g.setClip(x, y, 16, 16);
			if (where == 1) {
				g.drawImage(arrowLeft, x - arrowIndex * 16, y, Graphics.TOP | Graphics.LEFT);
			} else if (where == 2) {
				g.drawImage(arrowRight, x - arrowIndex * 16, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(tileImages[2], x - where * 16, y - 17, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawColorCells() {
		g.setColor(0);
		g.fillRect(this.boardOffsetX, this.boardOffsetY, boardWidthPx, boxHeight);

		int rowDy = this.boardOffsetY;
		for (byte row = this.dragY; row < this.visibleRows + this.dragY; row++) {

			int columnX;
			if (row % 2 == 0)
				columnX = this.boardOffsetX;
			else
				columnX = this.boardOffsetX + 2;
			byte columnCount;

			if (row % 2 == 0)
				columnCount = this.visibleCols;
			else
				columnCount = (byte) (this.visibleCols - 1);

			for (byte col = this.colOffset; col < columnCount + this.colOffset; col++) {
				// colorTable is indexed by the terrain value, so it needs an entry for every value
				// that mapGrid can hold.
				g.setColor(colorTable[this.mapGrid[col][row]]);
				g.fillRect(columnX, rowDy, 4, 4);
				columnX += 4;
			}

			rowDy += 4;
		}
	}

	private void drawFooter() {
			// Only the first animFrame pixels of the footer show, so raising animFrame reveals it
			// from left to right.
			g.setClip(0, screenHeight - 15, this.animFrame, 15);
			g.drawImage(footer, 0, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawSplash() {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	void drawHit(int xCord, int yCord, byte type, byte unit) {
		xCord += 12;
		yCord += 12;
		byte state = getUnitTier(type, unit);
		// Only tiers 1 and 2 have a marker; any other tier draws nothing.
		if (state == 1) {
			g.setClip(xCord, yCord, 6, 6);
			g.drawImage(tileImages[6], xCord - 72, yCord - 26,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (state == 2) {
			g.setClip(xCord, yCord, 6, 6);
			g.drawImage(tileImages[6], xCord - 78, yCord - 26, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/** paints the current menu in the action box */
	public void drawMenu() {
		g.setColor(0); //black
		g.setFont(font);
		if (actionMode != 5) {
			g.drawString(GameTexts.cityMenuLabels[actionMode], 
						(screenWidth + this.innerOffset) / 2, frameY + 2, 
							Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawString(GameTexts.cityMenuLabels[24],
					(screenWidth + this.innerOffset) / 2, frameY + 2,
						Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(13871522);
		// The highlight is 21 pixels tall at 20-pixel spacing, so it overlaps the next slot by one
		// pixel.
		g.fillRect(panelX + 1, frameY + 1 + actionMode * 20,
				this.innerOffset - 1, 21);
		g.drawImage(tileImages[1], panelX + 2, frameY + 1, Graphics.TOP | Graphics.LEFT);
	}

	public void drawBadge(byte ev, int effectx, int effecty) {
		g.setClip(effectx, effecty, 18, 18);
		g.drawImage(tileImages[6], effectx - ev * 18, effecty - 13, 20);
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	public void drawIcon(byte type, int xCord, int yCord) {
		g.setClip(xCord, yCord, 11, 11);
		g.drawImage(tileImages[4], xCord, yCord - type * 11, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawTrail() {
		g.setColor(0xFFFFFF);
		byte column, row;
		short hp;

		column = cells[aiWorker.side][aiWorker.unitIndex].column;
		row = cells[aiWorker.side][aiWorker.unitIndex].row;
		int acc;
		acc = 0;
		hp = minNeighborHp(aiWorker.side,	aiWorker.unitIndex);

		int qt = 0;

		if (aiWorker.path[0] > 0) {
			// path[0] holds the step count. Steps run from path[path[0]] down to path[2] here;
			// path[1] is the last step and is handled after the loop.
			for (int i = aiWorker.path[0]; i > 1; i--) {
				// Converts a linear cell index from the path into a row. Even rows hold boardWidth
				// cells and odd rows one fewer, so a row averages boardWidth - 0.5 cells; scaling
				// by 10 keeps this in integers. With boardWidth 10 and index 25: 250 / 95 = row 2.
				qt = (int) ((aiWorker.path[i] * 10) / (boardWidth * 10 - 5));
				// Column within the row: the index minus the cells in all earlier rows. Continuing
				// the example, rows 0 and 1 hold 19 cells, so 25 - 19 gives column 6.
				int yi = aiWorker.path[i] - (qt * boardWidth - (qt / 2));
				if (hp
						- computeMoveCost(aiWorker.path[i], aiWorker.side,aiWorker.unitIndex) < 0) {
					if (hp <= 0 || mapGrid[yi][qt] != 4) {
						// The colour is never reset, so once one step cannot be afforded, that
						// step and every later marker use this colour.
						g.setColor(16744448);
					}
				}

				if (yi >= originX && yi <= originX + viewCols
						&& qt >= originY && qt <= originY + viewRows)
					drawSelection((byte) yi, (byte) qt);
				// Entering terrain 4 with points left uses up all remaining points, or only one
				// when isTrapped is true, instead of computeMoveCost.
				if (mapGrid[yi][qt] == 4 && hp > 0) {
					if (!isTrapped(aiWorker.side, aiWorker.unitIndex))
						hp = 0;
					else
						--hp;
				} else
					hp -= computeMoveCost(aiWorker.path[i], aiWorker.side, aiWorker.unitIndex);
			}

			short health = 0;
			qt = (int) ((aiWorker.path[1] * 10) / (boardWidth * 10 - 5));
			int yi = aiWorker.path[1] - (qt * boardWidth - (qt / 2));
			if (yi >= originX && yi <= originX + viewCols && qt >= originY
					&& qt <= originY + viewRows) {
				int effx = 16 * (yi - originX);
				int effy = 12 * (qt - originY);
				if (qt % 2 != 0)
					effx += 8;
				if (mapGrid[yi][qt] == 4 && hp > 0) {
					health = 0;
				} else
					health = (short) (hp - computeMoveCost(
							aiWorker.path[1], aiWorker.side,
							aiWorker.unitIndex));

				// A cost of 0 only marks the end cell. Otherwise the end cell is also selected and
				// the target cell's terrain cost is charged before its icon is chosen.
				if (aiWorker.cost == 0) {
					g.setClip(effx, effy, 11, 11);
					if (health >= 0)
						drawIcon((byte) 1, effx + 4, effy + 3);
					else {
						drawIcon((byte) 0, effx + 3, effy + 3);
					}
				} else {
					if (health < 0 && (health <= 0 || mapGrid[yi][qt] != 4))
						g.setColor(16744448);
					drawSelection((byte) yi, (byte) qt);
					effx = 16 * (aiWorker.targetRow - originX);
					effy = 12 * (aiWorker.targetCol - originY);
					if (aiWorker.targetCol % 2 != 0)
						effx += 8;
					health -= costs[mapGrid[aiWorker.targetRow][aiWorker.targetCol]];
					if (health >= 0)
						drawIcon((byte) 2, effx + 3, effy + 3);
					else {
						drawIcon((byte) 0, effx + 3, effy + 3);
					}
				}
			}
		} else {
			if (aiWorker.cost == 1) {
				int effx = 16 * (aiWorker.targetRow - originX);
				int effy = 12 * (aiWorker.targetCol - originY);
				if (aiWorker.targetCol % 2 != 0)
					effx += 8;
				if ((short) (minNeighborHp(aiWorker.side, aiWorker.unitIndex) - costs[mapGrid[aiWorker.targetRow][aiWorker.targetCol]]) >= 0)
					drawIcon((byte) 2, effx + 3, effy + 3);
				else {
					drawIcon((byte) 0, effx + 3, effy + 3);
				}
			}
		}

	}

	public void drawPip(byte pt, int effx, int effy) {
			g.setClip(effx, effy, 9, 16);
			g.drawImage(tileImages[3], effx - 9 * tileOffset, effy - 16 * pt, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawNavButtons() {
		//draw left naviagte button 
		if (showLeftButton)
			drawButton((byte) 0, 2, screenHeight - 18);

		if (clickLocked	&& currentWindow == 80) {
			drawButton((byte) 1, screenWidth - 14,	screenHeight - 18);
		}
	}

	public void drawCellAt(byte nv, byte value) {
		int px;
		int py;

		if (originY % 2 == 0) {
			if (value % 2 == 0) {
				px = (nv - originX) * 16;
				py = (value - originY) / 2 * 24;
			} else {
				px = (nv - originX) * 16 + 8;
				py = (value - originY) * 12;
			}
		} else {
			if (value % 2 != 0) {
				px = (nv - originX) * 16 + 8;
				py = (value - originY) / 2 * 24;
			} else {
				px = (nv - originX) * 16;
				py = (value - originY) * 12;
			}
		}

		// Cells starting at or beyond the right edge are skipped.
		if (px < screenWidth)
			drawCell((byte) 5, px, py, (byte) 0);
	}

	
	private void drawActionBar() {
		g.setColor(0x000000);
		g.fillRect(0, screenHeight - 24, screenWidth, 24);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// Order of precedence: the busy or AI message, then game over, then the menu notice, and
		// only then the phase buttons and score.
		if (aiPlayer.inProgress == true || busy == true) {
			g.drawString(GameTexts.actionLabels[0], screenWidth / 2, screenHeight - 20, 17);
		} else {
			// draw different frame depend on phase
			if (gameOver == true) {
				g.drawString(GameTexts.actionLabels[2], screenWidth / 2, screenHeight - 20, 17);
			} else {
				if (drawingMenu == true)
					g.drawString(GameTexts.actionLabels[3], screenWidth / 2, screenHeight - 20, 17);
				else {
					switch (actionPhase) {
					case 0:
						drawButton((byte) 2, 35, screenHeight - 18);
						if (canMove == false)
							drawButton((byte) 4, screenWidth - 14, screenHeight - 18);
						break;
					case 1:
					case 3:
						if ((this.canMove == false) && actionPhase == 1)
							drawButton((byte) 4, screenWidth - 14,	screenHeight - 18);
						drawButton((byte) 5, 35, screenHeight - 18);
						if (actionPhase == 1) {
							if (selectedCell != -1 && cells[0][selectedCell] != null)
								drawCellImage(2, screenHeight - 17, (byte) 0, cells[0][selectedCell].type);
						}
						break;
					case 4:
						drawButton((byte) 4, 35, screenHeight - 18);
						if (canMove == false)
							drawButton((byte) 4, screenWidth - 14,	screenHeight - 18);
						break;
					case 2:
						break;
					}// end switch

					g.setFont(font);
					g.setColor(0xFFFFFF);
					g.drawString(new StringBuffer().append("").append(scores[0]).toString(),	84, screenHeight - 19, 20);
					drawButton((byte) 3, 65, screenHeight - 18);
				}
			}
		}
	}


	
	private void drawButton(byte offi, int xCord, int yCord) {
		// Button frames are 13 pixels apart; frame 5 is clipped to 8 pixels wide.
		if (offi != 5)
			g.setClip(xCord, yCord, 13, 13);
		else
			g.setClip(xCord, yCord, 8, 13);
		g.drawImage(tileImages[6], xCord - offi * 13, yCord, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawHeader() {
		g.setColor(0);
		g.drawRect(0, 0, screenWidth - 1, infoBarHeight + 2);

		g.setFont(font);
		g.setColor(0);

		// A difficulty3 outside 0 to 2 leaves the title empty.
		if (difficulty3 == 0) {
			g.drawString(GameTexts.modeNames[1], screenWidth / 2, 1, 1 | 16);
		} else if (difficulty3 == 1) {
			g.drawString(GameTexts.modeNames[2], screenWidth / 2, 1, 1 | 16);
		} else if (difficulty3 == 2) {
			g.drawString(GameTexts.modeNames[3], screenWidth / 2, 1, 1 | 16);
		}

		g.setColor(0);
		g.drawRect(0, screenHeight - infoBarHeight - 3, screenWidth - 1,
				infoBarHeight + 2);

		g.setFont(font);
		g.drawString(GameTexts.modeNames[0], screenWidth / 2, screenHeight
				- infoBarHeight - 2, 1 | 16);
	}

	public void drawSelection(byte i, byte j) {

		// Odd rows are offset 8 pixels, matching the board's half-cell shift.
		if (j % 2 == 0)
			g.drawRect(16 * (i - originX) + 5, 12 * (j - originY) + 6, 5, 4);
		else
			g.drawRect(8 + 16 * (i - originX) + 5, 12 * (j - originY) + 6, 5, 4);
	}

	private void drawInfoPanel2() {
		// Clamps aiMode so the carousel never starts past the highest level.
		if (aiMode > getLevel())
			aiMode = getLevel();
		drawArrowMarker((byte) 2, panelX + innerOffset + 4, frameY + 4
				+ panelOffsetY);
		drawArrowMarker((byte) 3, panelX + innerOffset + 15 + 16 * 3 + 6, frameY
				+ 4 + panelOffsetY);

		// Shows three consecutive entries from aiMode, wrapping past getLevel() back to 1. With
		// level 3 and aiMode 2 the order is 2, 3, 1.
		byte k = aiMode;
		for (byte q = 0; q <= 2; q++) {
			drawCellImage(panelX + innerOffset + 12 + (16 * q + 1), frameY
					+ panelOffsetY, units[currentIndex].column, k);
			if (k == getLevel())
				k = 0;
			k++;
		}

		g.setColor(0x000000);
		g.drawLine(panelX + innerOffset + 12 + 16 + 2, frameY + panelOffsetY
				- 2, panelX + innerOffset + 12 + 32 + 1, frameY + panelOffsetY
				- 2);
		g.drawLine(panelX + innerOffset + 12 + 16 + 2, frameY + panelOffsetY + 1
				+ 17, panelX + innerOffset + 12 + 32 + 1, frameY + panelOffsetY
				+ 1 + 17);

		g.setFont(font);
		int effy = frameY + lineY;

		// The described entry is the middle one of the three drawn, aiMode + 1 with the same wrap.
		// The lines below frame that middle slot.
		tipIndex = (byte) (aiMode + 1);
		if (tipIndex > getLevel())
			tipIndex = 1;
		g.drawString(GameTexts.unitNames[tipIndex], panelX + innerOffset
				+ 5, effy, 20);

		g.setFont(smallFont);
		effy += 16 + 6;
		g.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[19]).
				append(bidCosts[tipIndex]).toString(),
					panelX + innerOffset + 5, effy, 20);
		
		effy += 16;
		g.setFont(font);
		
		
		
		int width = font.charsWidth(GameTexts.buttonLabels[12].toCharArray(), 0,
						GameTexts.buttonLabels[12].length());
		int xCord = frameY + panelHeight - 20 - 2;
		int unused = panelX + innerOffset + ((panelRight - innerOffset) - width)
						/ 2;

		g.setColor(12632256);
		g.fillRect(unused, xCord, width, 18);

		g.setColor(0x000000);
		g.drawRect(unused, xCord, width, 18);

		g.drawString(GameTexts.buttonLabels[12], unused + 1, xCord, 20);

	}
}
