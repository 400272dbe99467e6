import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and its drawing and music routines. The shown methods draw into the graphics field,
 * so they must run while that field holds the current paint target.
 */
public class GameCanvas extends Canvas implements RecordListener {
	private static final int PANEL_COLOR = 0xe4d8b1;
	private static final byte BOARD_GAP = 8;
	private static final byte PANEL_PADDING = 16;
	private static final short PANEL_INSET = 52;
	static final int TIMEOUT_SECONDS = 60;
	private int selectedIndex;
	int turnsLatch;
	public byte pendingInput;
	private byte maxCursorLevel;
	byte unitCount;
	static final byte[] levelCaps;
	private byte gameLevel;
	byte[] pieceCounts;
	private byte gamePhase;
	private int targetScore;
	private int dialogX;
	private int frameCounter;
	private boolean dialogVisible;
	private static final int[] bidCosts;
	private boolean locked;
	private int focusSlot;
	private int activeTroop;
	Piece[] units;
	byte dialogIndex;
	int cellSize;
	private byte cursorRow;
	private byte[] choices;
	byte difficulty2;
	private Font font;
	private Font smallFont;
	int[] scores;
	private RecordStore rs;
	private Graphics graphics;
	private boolean[] cardDisabled;
	private int panelHeight;
	private int time;
	private int boxHeight2;
	private int bestScore2;
	Image backgroundImage;
	Image imgCursor;
	Image buttonImage;
	boolean animationRunning;
	private boolean drawingMenu;
	private boolean showHelp;
	private boolean firstRun;
	private int menuTop;
	private byte selectedRow;
	private byte difficulty3;
	private int enemyColumnOffset;
	private boolean gameEnded;
	private int leftColumnX;
	private boolean confirmShown;
	private int currentPlayer;
	private byte dealerSlot;
	private byte focusIndex;
	private int rowOffsetX;
	byte menuIndex;
	byte currentCity;
	private static final byte[] cardCosts;
	Player menuPlayer;
	boolean paused;
	private byte difficulty;
	private Font highlightFont;
	Player musicPlayer;
	boolean soundOn;
	private static final byte[] cardWeights;
	private int headerOffset;
	private byte mode;
	private int costColumnOffset;
	private static final byte[] cardScores;
	VolumeControl volumeControl;
	byte[] phases;
	byte[] trace;
	public Unit[][] cells;
	private byte[] blockedTiles;
	private boolean mapReady;
	boolean busy = false;
	int screenWidth;
	private int panelRight;
	private int boxWidth;
	private int panelX;
	private int boxX;
	private int frameX;
	private int frameY;
	private int boxY;
	private int cardX;
	private int frameTop;

	/**
	 * Draws a boxed table with a header, column labels and one occupied player-0 cell, plus two
	 * arrow markers at the right edge.
	 */
	void drawScorePanel() {
		byte rowHeight = 17;
		byte headerHeight = 18;
		int boxWidth = 140;
		byte padding = 4;
		int headerY = frameTop;
		// The box height uses the initial row height of 17: 18 + 17*2 + 4*2 = 60 px.
		drawFramedBox(frameX, headerY, boxWidth, headerHeight + rowHeight * 2
				+ padding * 2);
		graphics.drawLine(frameX, headerY + headerHeight, frameX + boxWidth,
				headerY + headerHeight);
		graphics.setFont(font);
		graphics.drawString(GameTexts.statLabels[0], screenWidth / 2,
				headerY + 1, Graphics.TOP | Graphics.HCENTER);

		int startX = frameX + 8;
		// Rows below the labels are spaced 21 px apart, not 17. The box height above is already
		// fixed.
		rowHeight = 21;
		int column2X = frameX + 34;
		int column3X = frameX + costColumnOffset;
		int column4X = frameX + enemyColumnOffset;
		int rowY = headerY + headerHeight + padding - 2;

		graphics.setFont(smallFont);
		graphics.setColor(0);
		graphics.drawString(GameTexts.statLabels[7], column2X - 25, rowY,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameTexts.statLabels[8], column3X - 32, rowY,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameTexts.statLabels[9], column4X - 25, rowY,
				Graphics.TOP | Graphics.LEFT);
		rowY += rowHeight;

		byte shown = 0;
		byte idx = focusIndex;
		final byte blue = focusIndex;
		// Scans forward from focusIndex, wrapping to 0 after pieceCounts[0] - 1. It stops at the
		// first occupied cell or after one full cycle. focusIndex must be below pieceCounts[0], or
		// the wrap never returns to it and the loop never ends when no cell is occupied.
		do {
			if (cells[0][idx] != null) {
				graphics.setColor(0x00ff872b);
				graphics.fillRect(frameX + 1, rowY - 2, boxWidth - 1,
						rowHeight);
				drawCellImage(startX, rowY, (byte) 0, cells[0][idx].type);
				drawHit(startX, rowY, (byte) 0, idx);
				drawHealthBar((short) (startX - 4), (short) rowY, (byte) 0, idx);

				// The "G" mark shows when target is -2 or any value of 0 or more. Only -1 and
				// other negatives leave it off.
				if (cells[0][idx].target == -2 || cells[0][idx].target > -1) {
					graphics.setColor(0x00ffffff);
					graphics.setFont(highlightFont);
					graphics.drawString("G", startX + 16, rowY,
							Graphics.TOP | Graphics.LEFT);
				}
				rowY++;

				graphics.setFont(smallFont);
				graphics.setColor(0);
				// values are right-aligned under their column labels
				String s = "" + cells[0][idx].moves;
				// Example: a 30 px label and a 6 px value give column2X + 24, then shifted 20 px
				// left.
				int movesX = column2X
						+ smallFont.charsWidth(
								GameTexts.statLabels[7].toCharArray(), 0,
								GameTexts.statLabels[7].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, movesX - 20, rowY, Graphics.TOP
						| Graphics.LEFT);

				s = "" + cardScores[cells[0][idx].type];
				int costX = column3X
						+ smallFont.charsWidth(
								GameTexts.statLabels[8].toCharArray(), 0,
								GameTexts.statLabels[8].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, costX - 40, rowY, Graphics.TOP
						| Graphics.LEFT);

				s = "" + minNeighborHp((byte) 0, idx);
				int enemyX = column4X
						+ smallFont.charsWidth(
								GameTexts.statLabels[9].toCharArray(), 0,
								GameTexts.statLabels[9].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, enemyX - 40, rowY, Graphics.TOP
						| Graphics.LEFT);

				shown++;
				rowY += rowHeight - 5;
			}
			// Wraps within the first pieceCounts[0] cells of row 0.
			if (idx < pieceCounts[0] - 1) {
				idx++;
			} else {
				idx = 0;
			}
		} while (shown < 1 && idx != blue);
		drawArrowMarker((byte) 0, frameX + boxWidth - 13, headerY + headerHeight
				+ 24);
		drawArrowMarker((byte) 1, frameX + boxWidth - 13, headerY + headerHeight
				+ 33);
	}

	public void refreshDialog() {
		drawPlayerPanels();
		drawScrollbars();
		if (dialogVisible) {
			drawBadge((byte) 2, dialogX, frameCounter);
		}
	}

	/**
	 * Draws the focused unit's three part slots, a red selector on slot rowOffsetX, and a button.
	 */
	private void drawBidPanel() {
		drawFramedBox(panelX, frameY, panelRight, panelHeight);
		graphics.setFont(font);
		graphics.drawString(GameTexts.cityMenuLabels[6], panelX + panelRight
				/ 2, frameY + 3, Graphics.TOP | Graphics.HCENTER);
		graphics.drawLine(panelX, frameY + headerOffset, panelX + panelRight,
				frameY + headerOffset);

		byte cardSpacing = 23;
		int cardStartX = panelX + panelRight / 2 - 31;
		int cardY = frameY + 16 + 10;
		// The slots are 17 px squares placed 23 px apart, starting 31 px left of the panel centre.
		// For example, centre 100 puts them at x = 69, 92 and 115.
		for (byte b = 0; b < 3; b++) {
			graphics.setColor(0);
			graphics.drawRect(cardStartX, cardY, 17, 17);
			graphics.setGrayScale(0xaa);
			graphics.fillRect(cardStartX, cardY, 17, 17);
			// A part of -1 marks an empty slot. It stays a plain grey square.
			if (units[focusSlot].parts[b] != -1) {
				drawCellImage(cardStartX, cardY, units[focusSlot].column,
						units[focusSlot].parts[b]);
			}
			cardStartX = cardStartX + cardSpacing;
		}
		cardY--;

		// The selector is one pixel left of and larger than its slot, so it frames the slot's
		// outline.
		final int selectorX = panelX + panelRight / 2 - 31 - 1
				+ rowOffsetX * cardSpacing;
		graphics.setColor(0x00ff0000);
		graphics.drawRect(selectorX, cardY, 18, 19);
		final int btnH = 18;
		int btnY = panelHeight - 25;
		graphics.setFont(font);
		byte width = (byte) font.charsWidth(GameTexts.buttonLabels[5]
				.toCharArray(), 0, GameTexts.buttonLabels[5].length());
		int btnX = panelX + (panelRight - width) / 2;
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(btnX, btnY, width, btnH);
		graphics.setColor(0);
		graphics.drawRect(btnX, btnY, width, btnH);
		graphics.drawString(GameTexts.buttonLabels[5], btnX + 1, btnY + 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws up to gameLevel cards, taken from cells[0] through blockedTiles, only while
	 * pendingInput is 0.
	 */
	private void drawHand() {
		drawFramedBox(boxX, boxY, boxWidth, boxHeight2);

		if (pendingInput == 0) {
			int yy = boxY + 2;
			// Three cards per row at a 24 px pitch. Cards 3 to 5 go on a second row 20 px lower.
			// gameLevel must not exceed the lengths of cardDisabled and blockedTiles.
			for (byte i = 0; i < gameLevel; i++) {
				if (!cardDisabled[i]) {
					drawCellImage(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							cells[0][blockedTiles[i]].type);
					drawHit(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							blockedTiles[i]);
					drawHealthBar((short) (boxX + 3 + i % 3 * 24),
							(short) (yy + 2), (byte) 0, blockedTiles[i]);
				} else {
					// Disabled cards draw their image with column 5 instead of 0. The hit and
					// health overlays stay the same.
					drawCellImage(boxX + 6 + i % 3 * 24, yy + 3, (byte) 5,
							cells[0][blockedTiles[i]].type);
					drawHit(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							blockedTiles[i]);
					drawHealthBar((short) (boxX + 3 + i % 3 * 24),
							(short) (yy + 2), (byte) 0, blockedTiles[i]);
				}
				if (i == 2)
					yy += 20;
			}
			// With a single card there is nothing to choose, so no selection frame is drawn.
			if (gameLevel > 1) {
				graphics.setColor(0x00ff0000);
				int x = boxX + 2 + selectedIndex % 3 * 24;
				int y = boxY + 3;
				if (selectedIndex >= 3)
					y += 20;
				graphics.drawRect(x, y, 22, 20);
			}
		}
	}

	/**
	 * Draws menu dialogIndex over the background. levelCaps gives its option count.
	 */
	public void drawMenu2() {

		this.graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		graphics.setFont(font);
		graphics.setColor(0x00990000);
		for (byte j = 0; j < levelCaps[dialogIndex]; j++) {
			byte i;
			i = j;
			// In menu 2, options above maxCursorLevel are hidden, except option 5. Hidden options
			// still keep their slot, so a gap is left where they would be.
			if (dialogIndex == 2 && j > maxCursorLevel && j != 5)
				continue;

			// Maps the option position j to a label index. In menu 3, the first label follows
			// difficulty and the rest start at 3. In menu 5, the labels track soundOn and
			// difficulty2.
			if (dialogIndex == 3) {
				if (j == 0) {
					i = difficulty;
				} else {
					i = (byte) (j + 2);
				}
			} else if (dialogIndex == 4) {
				graphics.drawString("" + bestScore2, screenWidth / 2, 42,
						Graphics.TOP | Graphics.HCENTER);
			} else if (dialogIndex == 5) {
				if (j == 0) {
					if (soundOn) {
						i = 0;
					} else {
						i = 1;
					}
				} else if (j == 1) {
					i = (byte) (2 + difficulty2);
				} else {
					i = 5;
				}
			}
			final int optionSpacing = 23;
			// Options sit 23 px apart from y = 50. Their button and text are drawn 10 px higher.
			final int menuTop = 50 + j * optionSpacing;
			final int audioOptionY = menuTop + 1 - 10;
			if (menuIndex == j) {
				this.graphics.drawImage(imgCursor, screenWidth / 2, menuTop
						- 10, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0x00cc6600);
			} else {
				this.graphics.drawImage(this.buttonImage, screenWidth / 2,
						menuTop - 10, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0x00990000);
			}
			graphics.drawString(GameTexts.menuOptions[dialogIndex][i],
					screenWidth / 2, audioOptionY + 1, Graphics.TOP
							| Graphics.HCENTER);
		}

		if (this.dialogIndex == 3) {
			if (this.showHelp) {
				drawMenuItem((byte) 1);
			} else if (this.dialogIndex == 1 && this.drawingMenu) {
				drawMenuItem((byte) 3);
			}
		} else if (dialogIndex == 2 && this.drawingMenu) {
			drawMenuItem((byte) 3);
		}
		// soft key arrows in the bottom corners
		graphics.setColor(0x00ff0000);
		// Each arrow is 7 one-pixel rows narrowing from 13 px to 1 px. The right arrow is always
		// drawn.
		for (int b = 0; b < 7; b++) {
			graphics.fillRect(163 + b, 191 + b, 13 - b * 2, 1);
		}
		System.out.println("currentMenu_ME=" + dialogIndex);
		// The left arrow is drawn only outside menu 0.
		if (this.dialogIndex != 0) {
			graphics.setColor(255);
			for (int b = 0; b < 7; b++) {
				graphics.fillRect(2 + b, 191 + b, 13 - b * 2, 1);
			}
		}

	}

	/**
	 * Draws the board layers in an order chosen by difficulty3. Any value other than 0 to 2 draws
	 * only the overlay and header.
	 */
	public void runPhase() {
		if (difficulty3 == 0) {
			drawColorCells();
			drawMiniMap();
			drawTileCells();
			drawUnitNumbers();
			drawEmptyCells();
			drawCursorFrame();
		} else if (difficulty3 == 1) {
			drawColorCells();
			drawTileCells();
			drawEmptyCells();
			drawConnectors();
			drawCursorFrame();
		} else if (difficulty3 == 2) {
			drawColorCells();
			drawTileCells();
			drawEmptyCells();
			drawCells();
			drawCursorFrame();
		}
		// Overlay and header come last so they stay on top of the board.
		drawOverlay();
		drawHeader();
	}

	/**
	 * Lists up to three units of currentPlayer, excluding activeTroop, cycling from currentCity.
	 */
	private void drawTrickLog() {
		byte rowSpacing = 6; // 行間隔
		byte rowsVisible = 3;
		drawFramedBox(panelX, frameY - 10, panelRight, panelHeight + 20);
		graphics.drawLine(panelX, frameY + headerOffset - 10, panelX
				+ panelRight, frameY + headerOffset - 10);
		graphics.setFont(font);
		graphics.drawString(GameTexts.cityMenuLabels[30], screenWidth / 2,
				frameY + 1 - 10, Graphics.TOP | Graphics.HCENTER);

		int displayedEntries = 0;
		byte currentIndex = this.currentCity;
		final byte blue = this.currentCity;
		int w;

		int y = frameY + headerOffset + rowSpacing - 10;

		graphics.setFont(smallFont);
		w = this.leftColumnX;
		graphics.drawString(GameTexts.cityMenuLabels[31], w, y, Graphics.TOP
				| Graphics.LEFT);
		w = this.menuTop;

		graphics.drawString(GameTexts.cityMenuLabels[32], w, y, Graphics.TOP
				| Graphics.LEFT);
		y += rowSpacing;

		graphics.setFont(smallFont);

		// Stops after three entries or one full cycle. currentCity must be below unitCount for the
		// cycle to close.
		do {
			if (units[currentIndex].column == currentPlayer
					&& currentIndex != activeTroop) {
				y += 21;
				w = this.leftColumnX;
				// The second listed entry is drawn highlighted.
				if (displayedEntries == 1) {
					graphics.setColor(0x00ff872b);
					graphics.fillRect(panelX + 1, y - 2, panelRight - 1, 19);
				}
				graphics.setColor(0);
				graphics.drawString(GameTexts.mapNames[units[currentIndex].heading],
						w, y, Graphics.TOP | Graphics.LEFT);
				w = this.menuTop;

				graphics.drawString("" + units[currentIndex].row, w, y,
						Graphics.TOP | Graphics.LEFT);
				displayedEntries++;
			}
			if (currentIndex < unitCount - 1) {
				currentIndex++;
			} else {
				currentIndex = 0;
			}
		}

		while (displayedEntries < rowsVisible && currentIndex != blue);

		// with a single entry, redraw the row highlighted
		if (displayedEntries == 1) {
			w = this.leftColumnX;
			graphics.setColor(0x00ff872b);
			graphics.fillRect(panelX + 1, y - 2, panelRight - 1, 18);
			graphics.setColor(0);
			graphics.drawString(GameTexts.mapNames[units[currentIndex].heading], w,
					y, Graphics.TOP | Graphics.LEFT);
			w = this.menuTop;

			graphics.drawString("" + units[currentIndex].row, w, y,
					Graphics.TOP | Graphics.LEFT);
		}

		y = frameY + panelHeight + 10 - 22;

		int width = font.charsWidth(GameTexts.buttonLabels[10].toCharArray(),
				0, GameTexts.buttonLabels[10].length());
		int btnX = panelX + (panelRight - width) / 2;
		graphics.setFont(font);
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(btnX - 3, y, width + 6, 18);
		graphics.setColor(0);
		graphics.drawRect(btnX - 3, y, width + 6, 18);
		graphics.drawString(GameTexts.buttonLabels[10], btnX + 1, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Synchronized so that stopping and restarting the music cannot interleave with another
	 * caller.
	 */
	void startMenuMusic() {
		synchronized (this) {
			stopSound();
			if (soundOn) {
				// Any failure is ignored and leaves the menu silent.
				try {

					menuPlayer = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/menu." + "mid"),
							"audio/midi");
					menuPlayer.realize();
					menuPlayer.prefetch();
					// A loop count of -1 repeats the track until stopped.
					menuPlayer.setLoopCount(-1);
					menuPlayer.start();
					System.gc();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Plays "/<id>.mid", e.g. id 3 gives "/3.mid". Only one musicPlayer is held at a time.
	 */
	private void playMusicTrack(byte id) {
		try {
			// The previous player is released before the next one is created.
			if (musicPlayer != null) {
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
			musicPlayer = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			// 100 is the top of VolumeControl's 0 to 100 scale.
			if (volumeControl != null) {
				volumeControl.setLevel(100);
			}
			musicPlayer.start();
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Spending logic for player 1. It runs only for units in column 1, and only while
	 * sumPopulation(1) exceeds totalAttack(1).
	 */
	private void planBids() {
		byte i, j, k;
		byte bid;
		boolean eligible;

		for (i = 0; i < unitCount; i++) {
			if (units[i].column == 1) {
				if (sumPopulation((byte) 1) > totalAttack((byte) 1)) {

					// A shotTime of -1 means no part is chosen yet. The loop picks the
					// highest-valued part that fits within scores[1].
					if (units[i].shotTime == -1) {
						eligible = false;
						for (j = 0; j < 3; j++) {
							if (units[i].parts[j] != -1
									&& cardCosts[units[i].parts[j]] <= scores[1]) {
								if ((eligible && units[i].parts[units[i].shotTime] < units[i].parts[j])
										|| !eligible) {
									units[i].shotTime = j;
									units[i].phase = cardWeights[units[i].parts[units[i].shotTime]];
									// Phase starts at the part's weight. It drops one step when
									// difficulty2 > 0 and another when it is 2, never below 1.
									if (units[i].phase > 1 && difficulty2 > 0)
										units[i].phase--;
									if (units[i].phase > 1 && difficulty2 == 2)
										units[i].phase--;
									eligible = true;
								}
							}
						}
						// The chosen part is paid for once, after the scan.
						if (eligible) {
							scores[1] -= cardCosts[units[i].parts[units[i].shotTime]];
						}
					} else {
						// A new part is sought only while phase still equals the chosen part's
						// full weight. Only a higher part that can be paid for replaces it.
						if (cardWeights[units[i].parts[units[i].shotTime]] == units[i].phase) {
							eligible = false;
							for (j = 0; j < 3; j++) {
								if (j != units[i].shotTime
										&& units[i].parts[j] > units[i].parts[units[i].shotTime]) {
									if (cardCosts[units[i].parts[j]] <= scores[1]) {
										units[i].shotTime = j;
										units[i].phase = cardWeights[units[i].parts[units[i].shotTime]];
										if (units[i].phase > 1
												&& difficulty2 > 0)
											units[i].phase--;
										if (units[i].phase > 1
												&& difficulty2 == 2)
											units[i].phase--;
										eligible = true;
									}
								}
							}
							if (eligible) {
								scores[1] -= cardCosts[units[i].parts[units[i].shotTime]];
							}
						}
					}

					// find the next unit of player 1 to upgrade
					j = dealerSlot;
					bid = 0;

					eligible = false;

					// After a failed upgrade (mapReady false) the same unit is retried. After a
					// success the search moves on.
					if (!mapReady && units[dealerSlot].column == 1) {
						bid = 1;
					} else {
						// Advances dealerSlot round-robin to the next column-1 unit. Returning to
						// the start slot ends the search.
						do {
							dealerSlot++;
							if (dealerSlot == j) {
								eligible = true;
							}
							if (dealerSlot == unitCount) {
								dealerSlot = 0;
							}
							if (units[dealerSlot].column == 1) {
								eligible = true;
								bid = 1;
							}
						} while (!eligible);
					}
					if (bid == 1 && scores[1] >= j
							&& sumPopulation((byte) 1) > totalAttack((byte) 1)) {

						byte highest = 1;
						for (k = 0; k < 3; k++) {
							if (units[dealerSlot].parts[k] > highest) {
								highest = units[dealerSlot].parts[k];
							}
						}

						bid = 1;
						// bid becomes the last index 0 to 11 whose bidCosts entry fits scores[1].
						// bidCosts needs at least 12 entries.
						for (j = 0; j <= 11; j++) {
							if (bidCosts[j] <= scores[1]) {
								bid = j;
							}
						}
						// replace the weakest part with the best affordable one
						if (bid > highest && bid > 2) {
							// Replaces the lowest part, so empty slots (-1) are filled first.
							// Parts are assumed below 20.
							k = 20;
							byte l = 0;
							for (j = 0; j < 3; j++) {
								if (units[dealerSlot].parts[j] < k) {
									k = units[dealerSlot].parts[j];
									l = j;
								}
							}
							units[dealerSlot].parts[l] = bid;
							scores[1] -= bidCosts[bid];
							// Marks success, so the next call moves to another unit.
							mapReady = true;
						} else {
							mapReady = false;
						}
					} else {
						mapReady = false;
					}
				}
			}
		}
	}

}
