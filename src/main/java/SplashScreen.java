/*
 * Full-screen splash that shows two logos for about a second each on a worker thread, then
 * releases them and calls the MIDlet's startApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
	boolean running;
	Image logo1;
	Image logo2;
	Image logo3;
	GameMidlet game;
	Thread thread;
	/**
	 * It is raised once per loop pass: 1 shows logo1, 2 shows logo2, and 3 or more ends the
	 * splash.
	 */
	int stage = 0;

	public SplashScreen(GameMidlet g) {
		setFullScreenMode(true);
		running = true;
		game = g;
		try {
			logo1 = Image.createImage("/logo1.png");
			logo2 = Image.createImage("/logo2.png");
		} catch (Exception e) {
		}
	}

	public void finish() {
		thread = null;
		running = false;
		logo1 = null;
		logo2 = null;
		logo3 = null;
		System.gc();
		// startApp runs on the splash thread itself, before run leaves its loop through break.
		game.startApp();
	}

	public void keyPressed(int keyCode) {
	}

	public void paint(Graphics g) {
		if (stage == 1) {
			g.setColor(255, 255, 255);
			// Drawing assumes a 128 by 160 screen and centers the logo at (64, 80). Stage 0 and
			// stages above 2 paint nothing.
			g.fillRect(0, 0, 128, 160);
			g.drawImage(logo1, 128 >> 1, 160 >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0x000000);
		} else if (stage == 2) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(logo2, 128 >> 1, 160 >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0x000000);
		}

	}

	public void pointerPressed(int x, int y) {
	}

	public void run() {
		while (running) {
			stage++;
			if (stage == 1) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} else if (stage == 2) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} else if (stage >= 3) {
				finish();
				break;
			}
			repaint();
			serviceRepaints();
		}
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}
}
