/*
 * Moves one unit along a stored path, one cell at a time, charging move points, carrying group
 * members along and updating visibility. At the end it may take a castle and, in mode 1, fight at
 * the target cell. Callers use setTarget and setup before starting a thread on it. setup reads the
 * target only when the path has no steps, and run leaves side, unit and target at -1 afterwards.
 * Runs that are skipped or end without a battle wake game.autoBattle if it is in progress.
 */
import javax.microedition.lcdui.Canvas;

class MoveTask implements Runnable {
	public byte side, unit, mode, destCol, destRow;
	public byte targetRow, targetCol;
	public boolean moving;
	short[] path;
	/**
	 * When true, run moves nothing and only wakes autoBattle; setup clears it.
	 */
	public boolean moveFailed;
	final static int STEP_DELAY_MS = 300;
	GameCanvas game;

	public MoveTask(GameCanvas game) {
		moveFailed = false;
		this.game = game;
	}

	public void run() {
		if (!moveFailed) {
			// This is 1 for side 0 and 0 otherwise, and it chooses between pausing on every step
			// and pausing only on visible cells.
			int isPlayerMoving = side == 0 ? 1 : 0;
			moving = true;
			byte mapWidth = game.boardWidth;
			int stepIndex = 0;
			byte tmpRow = 0;
			byte tmpCol = 0;
			int reachedEnd = 0;
			byte col, row;
			tmpCol = game.troops[side][unit].column;
			tmpRow = game.troops[side][unit].row;
			// A unit alone on its cell takes its sight with it. A group leader does so only when
			// the cell holds exactly the leader plus the members it counted.
			if (game.countPieces(side, tmpCol, tmpRow) == 1) {
				game.clearVisibility(tmpCol, tmpRow, side);
			} else if (game.troops[side][unit].leaderIndex == (byte) -2) {
				int occCount = 0;
				for (byte n = 0; n < 5; n++) {
					if (game.troops[side][unit].memberIndexes[occCount] != (byte) -1) {
						occCount++;
					}
				}
				if (game.countPieces(side, tmpCol, tmpRow) == occCount + 1) {
					game.clearVisibility(tmpCol, tmpRow, side);
				}
			}
			// path[0] holds the number of steps left, and the steps are stored from path[path[0]]
			// down to path[1], so path[1] is the final cell and each step lowers path[0] by one.
			for (stepIndex = path[0]; stepIndex > 0; stepIndex--) {
				// path entries pack row and column into one cell index
				row = (byte) (path[stepIndex] * 10 / (mapWidth * 10 - 5));
				col = (byte) (path[stepIndex] - (mapWidth * row - row / 2));
				// The walk stops before a step that costs more than groupMovePoints leaves. A
				// type-4 cell is still entered while the value is positive.
				if (game.groupMovePoints(side, unit)
						- game.computeMoveCost(path[stepIndex], side, unit) < 0) {
					if (!(game.mapGrid[col][row] == 4 && game.groupMovePoints(
							side, unit) > 0)) {
						break;
					}
				}
				tmpRow = (byte) (path[stepIndex] * 10 / (mapWidth * 10 - 5));
				tmpCol = (byte) (path[stepIndex] - (mapWidth * tmpRow - tmpRow / 2));
				game.troops[side][unit].column = tmpCol;
				game.troops[side][unit].row = tmpRow;
				game.troops[side][unit].movePoints -= game.computeMoveCost(
						path[stepIndex], side, unit);
				path[0]--;
				if (game.troops[side][unit].leaderIndex == (byte) -2) {
					for (byte t = 0; t < 5; t++) {
						if (game.troops[side][unit].memberIndexes[t] != (byte) -1
								&& game.troops[side][game.troops[side][unit].memberIndexes[t]] != null) {
							game.troops[side][game.troops[side][unit].memberIndexes[t]].column = tmpCol;
							game.troops[side][game.troops[side][unit].memberIndexes[t]].row = tmpRow;
							// Members pay the cost computed for the leader, not their own.
							game.troops[side][game.troops[side][unit].memberIndexes[t]].movePoints -= game
									.computeMoveCost(path[stepIndex], side, unit);
						}
					}
				}
				// For other sides, only steps onto cells where isVisible(..., 4) holds are
				// animated, and the view recenters when the unit reaches or passes any view edge.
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
				// Side 0 reveals cells within radius 4 of each new position.
				if (side == 0) {
					game.markRadius(side, game.troops[side][unit].column,
							game.troops[side][unit].row, (byte) 4);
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
			// After the loop, stepIndex is 0 if every step ran, or it is the index of the step
			// that was refused.
			game.routePending = false;
			game.setVisibility(game.troops[side][unit].column, game.troops[side][unit].row,
					side);
			moving = false;
			reachedEnd = 0;
			// If every step was walked, path[0] is now 0 and reachedEnd is 1. Otherwise the unit
			// counts as arrived only if it stands on path[1].
			if (path[stepIndex] > 0) {
				// tmpCol and tmpRow become the path's destination, so the arrival test passes only
				// if the unit already stands there. When reachedEnd is 1 they keep the last cell
				// walked.
				tmpRow = (byte) (path[1] * 10 / (mapWidth * 10 - 5));
				tmpCol = (byte) (path[1] - (mapWidth * tmpRow - tmpRow / 2));
			} else {
				reachedEnd = 1;
			}
			if (reachedEnd == 1
					|| (game.troops[side][unit].column == tmpCol && game.troops[side][unit].row == tmpRow)) {
				// On terrain 3, the first castle not owned by this side whose leftCol+1 and
				// topRow+2 match this cell changes owner.
				if (game.mapGrid[tmpCol][tmpRow] == 3) {
					for (int d = 0; d < game.castleCount; d++) {
						if (game.castles[d].ownerSide == side) {
							continue;
						}
						if (game.castles[d].leftCol + 1 != tmpCol
								|| game.castles[d].topRow + 2 != tmpRow) {
							continue;
						}
						game.setCastleOwner((byte) d, side);
						break;
					}
				}
				if (mode == 1) {
					// The fight goes ahead only if the group can still afford the terrain cost of
					// the target cell.
					if (game.groupMovePoints(side, unit)
							- GameCanvas.terrainCosts[game.mapGrid[targetCol][targetRow]] >= 0) {
						// A pause is added only when steps of the path were left unwalked.
						if (path[0] > 0) {
							try {
								Thread.sleep(STEP_DELAY_MS);
							} catch (InterruptedException e) {
							}
						}
						// Units whose type maps to ability 6 pay a flat 1 point. Others pay the
						// terrain cost, and terrain 4 drops their points to 0.
						if (GameCanvas.abilityIndex[game.troops[side][unit].type] == 6) {
							game.troops[side][unit].movePoints--;
						} else {
							game.troops[side][unit].movePoints -= GameCanvas.terrainCosts[game.mapGrid[targetCol][targetRow]];
							if (game.mapGrid[targetCol][targetRow] == 4) {
								game.troops[side][unit].movePoints = 0;
							}
						}
						if (game.troops[side][unit].leaderIndex == (byte) -2) {
							for (byte i = 0; i < 5; i++) {
								if (game.troops[side][unit].memberIndexes[i] != (byte) -1
										&& game.troops[side][game.troops[side][unit].memberIndexes[i]] != null) {
									if (GameCanvas.abilityIndex[game.troops[side][game.troops[side][unit].memberIndexes[i]].type] == 6) {
										game.troops[side][game.troops[side][unit].memberIndexes[i]].movePoints--;
									} else {
										game.troops[side][game.troops[side][unit].memberIndexes[i]].movePoints -= GameCanvas.terrainCosts[game.mapGrid[targetCol][targetRow]];
										if (game.mapGrid[targetCol][targetRow] == 4) {
											game.troops[side][game.troops[side][unit].memberIndexes[i]].movePoints = 0;
										}
									}
								}
							}
						}
						// The unit's side and index and the target cell are handed to setupBattle,
						// and resolveBattle then runs the fight.
						game.setupBattle(side, (int) unit, (int) targetCol, (int) targetRow);
						game.resolveBattle();
					} else if (game.autoBattle.inProgress) {
						game.autoBattle.wakeUp();
					}
				} else if (game.autoBattle.inProgress) {
					game.autoBattle.wakeUp();
				}
			} else if (game.autoBattle.inProgress) {
				game.autoBattle.wakeUp();
			}
		} else if (game.autoBattle.inProgress) {
			game.autoBattle.wakeUp();
		}
		((Canvas) game).repaint();
		System.gc();
		// Clearing these leaves the task with no unit and no target, so setTarget and setup must
		// run again before reuse.
		side = unit = targetCol = targetRow = -1;
	}

	public void setup(short[] path, byte side, byte unit, byte mode) {
		this.path = path;
		this.side = side;
		this.unit = unit;
		this.mode = mode;
		if (this.path.length > 1) {
			destRow = (byte) (this.path[1] * 10 / (game.boardWidth * 10 - 5));
			// This uses the same decoding as run and gives the cell of path[1].
			destCol = (byte) (this.path[1] - (destRow * game.boardWidth - destRow / 2));
		} else {
			destRow = targetRow;
			destCol = targetCol;
		}
		moveFailed = false;
	}

	public void setTarget(byte col, byte row) {
		targetCol = col;
		targetRow = row;
	}
}
