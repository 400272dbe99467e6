/*
 * Walks side 1's units in order from the stored index, calling updateUnit on each. For each unit
 * whose cellDone entry is set, it starts a battle thread for the move and blocks on this object's
 * monitor until wakeUp is called. When the walk ends, the turn passes on through advanceTurn. The
 * index field keeps its value between runs, so reset must zero it before a fresh pass.
 */
import javax.microedition.lcdui.Canvas;

class ActionRunner implements Runnable {

	boolean running;
	Ma game;
	byte index;
	boolean waiting = false;
	final static byte SIDE = 1;

	public ActionRunner(Ma game) {
		running = false;
		this.game = game;
	}

	/**
	 * Only reaches run while it is blocked in wait(), since a notify sent before the wait is lost.
	 */
	public void wakeUp() {
		synchronized (this) {
			notify();
		}
	}

	public void run() {
		synchronized (this) {
			running = true;
			waiting = true;
			((Canvas) game.canvas).repaint();
			byte activeStartRow = -1;
			byte repeatCount = 0;
			for (; index < game.canvas.boardCounts[SIDE]; index++) {
				if (game.canvas.cells[SIDE][index] == null) {
					continue;
				}
				game.canvas.updateUnit(index);
				if (game.canvas.cellDone[index]) {
					game.canvas.beginMove(game.canvas.moveOrder[index],
							game.canvas.pieceStates[index], SIDE, index);
					new Thread(game.canvas.battle).start();
					// block until the move task wakes this runner up again
					try {
						waiting = true;
						try {
							wait();
						} catch (IllegalMonitorStateException e) {
						}
					} catch (InterruptedException e) {
					}
					((Canvas) game.canvas).repaint();
					if (game.canvas.cells[SIDE][index] != null
							&& game.canvas.actionCodes[index] != '7'
							&& game.canvas.actionCodes[index] != 'P'
							&& !game.canvas.battle.idle
							&& repeatCount < 6
							&& game.canvas.minNeighborValue(SIDE, index) > 0) {
						if (activeStartRow == -1) {
							activeStartRow = index;
						}
						if (activeStartRow == index) {
							repeatCount++;
						}
						// Decrementing cancels the loop's increment, so the same unit acts again.
						// repeatCount starts at 0 and is checked before it is raised, so at most
						// six extra moves follow the first.
						index--;
						continue;
					}
					activeStartRow = -1;
					repeatCount = 0;
				}
			}

			((Canvas) game.canvas).repaint();
			running = false;
			waiting = false;
			game.canvas.advanceTurn();
		}
	}

	public void reset() {
		waiting = false;
		running = false;
		index = 0;
	}
}
