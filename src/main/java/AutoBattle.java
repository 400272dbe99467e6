import javax.microedition.lcdui.Canvas;

/**
 * A thread which runs the automatic battles of the units in row 1, one
 * after another, waiting until each battle has finished. The same unit
 * may battle again at most 6 times in a row.
 */
class AutoBattle implements Runnable {

	/** The constant used in loops. */
	static final byte AI_SIDE = 1;

	/** The game. */
	GameMidlet game;

	/** Index of the current unit. */
	byte unitIndex;

	/** The running indicator. */
	boolean inProgress = false;

	/** The waiting indicator. */
	boolean waiting = false;
	
	public AutoBattle(GameMidlet game) {

		this.game = game;
	}

	/**
	 * Wakes up the waiting battle loop.
	 */
	public void wakeUp() {

		synchronized (this) {
			
			this.notify();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		// The lock is held for the whole run. wait releases it so wakeUp can notify once each
		// battle ends.
		synchronized (this) {
			
			inProgress = true;
			waiting = true;
			((Canvas) game.gameCanvas).repaint();

			// repeat until all units used
			byte originalUnitIndex = -1;
			byte repeatCounter = 0;
			// unitIndex carries over between runs; only reset sets it back to 0.
			while (unitIndex < game.gameCanvas.pieceCounts[AI_SIDE]) {

				// skip empty cells
				if (game.gameCanvas.troops[AI_SIDE][unitIndex] != null) {	

					game.gameCanvas.planAiMove(unitIndex);					
					if (game.gameCanvas.aiHasTarget[unitIndex]) {

						// initialize battle
						game.gameCanvas.findPath(game.gameCanvas.aiTargetCol[unitIndex],
								game.gameCanvas.aiTargetRow[unitIndex], 
								(byte) 1, unitIndex);
						Thread mover = new Thread(game.gameCanvas.moveTask);
						mover.start();
					
						// wait for end of cycle
						try {
							waiting = true;
							this.wait();
							// the mover clears its target after waking us; let it finish first
							mover.join();
						} catch (Exception e) {}
						((Canvas) game.gameCanvas).repaint();					

						// the same unit may battle again at most 6 times
						if (game.gameCanvas.troops[AI_SIDE][unitIndex] != null
								&& game.gameCanvas.aiState[unitIndex] != 55
								&& game.gameCanvas.aiState[unitIndex] != 80
								&& !game.gameCanvas.moveTask.moveFailed
								&& repeatCounter < 6 	
								&& game.gameCanvas.groupMovePoints((byte) 1, unitIndex) > 0) {

							// The first unit to repeat becomes the tracked one. Only its repeats
							// count toward the limit of 6.
							if (originalUnitIndex == -1) {

								originalUnitIndex = unitIndex;
							}
							if (originalUnitIndex == unitIndex) {

								repeatCounter++;
							}
							// move back and repeat
							--unitIndex;
						} else {
							// Clearing both lets the next repeating unit start a fresh count.
							originalUnitIndex = -1;
							repeatCounter = 0;
						}
					} 
				}
				// After a repeat, this cancels the decrement, so the same unit battles again.
				++unitIndex;
			}
			((Canvas) game.gameCanvas).repaint();
			inProgress = false;

			waiting = false;
			
			game.gameCanvas.endTurn();
		}
	}

	/**
	 * This method resets thread indicators, etc.
	 */
	public void reset() {
		
		waiting = false;
		inProgress = false;
		// The next run starts from the first cell of row 1.
		unitIndex = 0;
	}
}
