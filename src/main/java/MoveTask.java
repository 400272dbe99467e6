import javax.microedition.lcdui.Canvas;

/**
 * Walks one unit, with any members when it leads a group, along path, then acts on the target if
 * mode is 1.
 */
class MoveTask implements Runnable {
	public byte side, unit, mode, endRow, endCol;
	public byte targetRow, targetCol;
	public boolean moving;
	short[] path;
	public boolean idle;
	final static int STEP_DELAY_MS = 300;
	GameCanvas game;

	public MoveTask(GameCanvas game) {
		idle = false;
		this.game = game;
	}

	public void run() {
		if (!idle) {
			int isPlayerMoving = side == 0 ? 1 : 0;
			moving = true;
			byte zone = game.boardWidth;
			int stepIndex = 0;
			byte tmpRow = 0;
			byte tmpCol = 0;
			int flagSet = 0;
			byte col, row;
			tmpCol = game.cells[side][unit].column;
			tmpRow = game.cells[side][unit].row;
			// The side's flag on the start cell is cleared only when no other piece of this side
			// remains there: a lone piece, or a leader (-2) plus its members. occCount counts
			// member entries up to the first -1.
			if (game.countPieces(side, tmpCol, tmpRow) == 1) {
				game.clearVisibility(tmpCol, tmpRow, side);
			} else if (game.cells[side][unit].target == (byte) -2) {
				int occCount = 0;
				for (byte n = 0; n < 5; n++) {
					if (game.cells[side][unit].targets[occCount] != (byte) -1) {
						occCount++;
					}
				}
				if (game.countPieces(side, tmpCol, tmpRow) == occCount + 1) {
					game.clearVisibility(tmpCol, tmpRow, side);
				}
			}
			// path[0] holds the number of steps left. Cells are taken from path[path[0]] down to
			// path[1], so path[1] is the last cell, and each step decrements path[0].
			for (stepIndex = path[0]; stepIndex > 0; stepIndex--) {
				// path entries pack row and column into one cell index
				row = (byte) (path[stepIndex] * 10 / (zone * 10 - 5));
				col = (byte) (path[stepIndex] - (zone * row - row / 2));
				// The walk stops before a step that costs more than minNeighborHp leaves. A
				// type-4 cell is still entered while the value is positive.
				if (game.minNeighborHp(side, unit)
						- game.computeMoveCost(path[stepIndex], side, unit) < 0) {
					if (!(game.mapGrid[col][row] == 4 && game.minNeighborHp(
							side, unit) > 0)) {
						break;
					}
				}
				tmpRow = (byte) (path[stepIndex] * 10 / (zone * 10 - 5));
				tmpCol = (byte) (path[stepIndex] - (zone * tmpRow - tmpRow / 2));
				game.cells[side][unit].column = tmpCol;
				game.cells[side][unit].row = tmpRow;
				game.cells[side][unit].health -= game.computeMoveCost(
						path[stepIndex], side, unit);
				path[0]--;
				if (game.cells[side][unit].target == (byte) -2) {
					for (byte t = 0; t < 5; t++) {
						if (game.cells[side][unit].targets[t] != (byte) -1
								&& game.cells[side][game.cells[side][unit].targets[t]] != null) {
							game.cells[side][game.cells[side][unit].targets[t]].column = tmpCol;
							game.cells[side][game.cells[side][unit].targets[t]].row = tmpRow;
							game.cells[side][game.cells[side][unit].targets[t]].health -= game
									.computeMoveCost(path[stepIndex], side, unit);
						}
					}
				}
				// For side 0's opponent, only steps onto cells with flag 4 are shown. The view is
				// recentred when the cell is on or beyond its edge, and each shown step is paced.
				if (isPlayerMoving == 0 && game.isVisible(tmpCol, tmpRow, 4)) {
					if (tmpCol <= game.originX
							|| tmpCol >= game.originX + game.viewCols
							|| tmpRow <= game.originY
							|| tmpRow >= game.originY + game.viewRows) {
						game.centerView(tmpCol, tmpRow);
					}
					((Canvas) game).repaint();
					((Canvas) game).serviceRepaints();
					try {
						Thread.sleep(STEP_DELAY_MS);
					} catch (InterruptedException e) {
					}
				}
				if (side == 0) {
					game.markRadius(side, game.cells[side][unit].column,
							game.cells[side][unit].row, (byte) 4);
				}
				((Canvas) game).repaint();
				if (isPlayerMoving != 0) {
					try {
						Thread.sleep(STEP_DELAY_MS);
					} catch (InterruptedException e) {
					}
					((Canvas) game).repaint();
					((Canvas) game).serviceRepaints();
				}
			}
			game.isTurnEnding = false;
			game.setVisibility(game.cells[side][unit].column, game.cells[side][unit].row,
					side);
			moving = false;
			flagSet = 0;
			// If every step was walked, path[0] is now 0 and flagSet is 1. Otherwise the unit
			// counts as arrived only if it stands on path[1].
			if (path[stepIndex] > 0) {
				tmpRow = (byte) (path[1] * 10 / (zone * 10 - 5));
				tmpCol = (byte) (path[1] - (zone * tmpRow - tmpRow / 2));
			} else {
				flagSet = 1;
			}
			if (flagSet == 1
					|| (game.cells[side][unit].column == tmpCol && game.cells[side][unit].row == tmpRow)) {
				if (game.mapGrid[tmpCol][tmpRow] == 3) {
					for (int d = 0; d < game.unitCount; d++) {
						if (game.units[d].ownerSide == side) {
							continue;
						}
						// Matches an opposing unit whose col + 1 and row + 2 equal this cell.
						if (game.units[d].leftCol + 1 != tmpCol
								|| game.units[d].topRow + 2 != tmpRow) {
							continue;
						}
						game.assignColumn((byte) d, side);
						break;
					}
				}
				if (mode == 1) {
					// Units with iconIndex 6 pay 1 instead of the cost table entry; a type-4
					// target sets strength to 0.
					if (game.minNeighborHp(side, unit)
							- GameCanvas.costs[game.mapGrid[targetCol][targetRow]] >= 0) {
						if (path[0] > 0) {
							try {
								Thread.sleep(STEP_DELAY_MS);
							} catch (InterruptedException e) {
							}
						}
						if (GameCanvas.charIndex[game.cells[side][unit].type] == 6) {
							game.cells[side][unit].health--;
						} else {
							game.cells[side][unit].health -= GameCanvas.costs[game.mapGrid[targetCol][targetRow]];
							if (game.mapGrid[targetCol][targetRow] == 4) {
								game.cells[side][unit].health = 0;
							}
						}
						if (game.cells[side][unit].target == (byte) -2) {
							for (byte i = 0; i < 5; i++) {
								if (game.cells[side][unit].targets[i] != (byte) -1
										&& game.cells[side][game.cells[side][unit].targets[i]] != null) {
									if (GameCanvas.charIndex[game.cells[side][game.cells[side][unit].targets[i]].type] == 6) {
										game.cells[side][game.cells[side][unit].targets[i]].health--;
									} else {
										game.cells[side][game.cells[side][unit].targets[i]].health -= GameCanvas.costs[game.mapGrid[targetCol][targetRow]];
										if (game.mapGrid[targetCol][targetRow] == 4) {
											game.cells[side][game.cells[side][unit].targets[i]].health = 0;
										}
									}
								}
							}
						}
						game.setupBattle(side, (int) unit, (int) targetCol, (int) targetRow);
						game.resolveBattle();
					} else if (game.alert.inProgress) {
						game.alert.wakeUp();
					}
				} else if (game.alert.inProgress) {
					game.alert.wakeUp();
				}
			} else if (game.alert.inProgress) {
				game.alert.wakeUp();
			}
		} else if (game.alert.inProgress) {
			game.alert.wakeUp();
		}
		((Canvas) game).repaint();
		System.gc();
		// After this, a setup call with a one-entry path takes -1 as its end unless setTarget is
		// called first.
		side = unit = targetCol = targetRow = -1;
	}

	public void setup(short[] path, byte side, byte unit, byte mode) {
		this.path = path;
		this.side = side;
		this.unit = unit;
		this.mode = mode;
		if (this.path.length > 1) {
			endCol = (byte) (this.path[1] * 10 / (game.boardWidth * 10 - 5));
			endRow = (byte) (this.path[1] - (endCol * game.boardWidth - endCol / 2));
		} else {
			// With only the count entry, the end falls back to the values set by setTarget.
			endCol = targetRow;
			endRow = targetCol;
		}
		idle = false;
	}

	public void setTarget(byte col, byte row) {
		targetCol = col;
		targetRow = row;
	}
}
