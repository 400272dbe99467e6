/**
 * This class simulates repeatedly pressed keys.
 */
class KeyRepeater implements Runnable
{
	static final int REPEAT_DELAY_MS = 210;
	
	int keyCode;
	GameMidlet game;
	boolean stopped = true;

	KeyRepeater(GameMidlet game)
	{
		this.game = game;
	}

	public void run()
	{		 
		while (!stopped)
		{
			game.gameCanvas.keyPressed(keyCode);
			try {
				Thread.sleep(REPEAT_DELAY_MS);
			} catch (Exception e) {}
		}
	}

	/**
	 * Only arms the repeater; run must start afterward, since it exits at once while stopped is
	 * true, then resends keyCode every 210 ms.
	 */
	void pressKey(int keyCode) 
	{
		this.keyCode = keyCode;
		stopped = false;
	}
}
