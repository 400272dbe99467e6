import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts GameMidlet once per JVM in MicroEmulator without a window and drives it the way the
 * emulator does: keys through the display, waits on the event thread.
 */
class GameHarness {
    static GameMidlet midlet;
    static GameCanvas game;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            MIDlet m;
            while ((m = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(m).getCurrent() == null) {
                if (System.currentTimeMillis() > end) {
                    fail("GameMidlet did not start");
                }
                Thread.sleep(20);
            }
            midlet = (GameMidlet) m;
            game = midlet.gameCanvas;
        }
        waitFor("the main menu after loading", new Check() {
            public boolean ok() {
                return game.gameLoop == null && game.currentWindow != -1;
            }
        });
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        flush();
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    static void flush() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        assertTrue("event thread stuck", latch.await(10, TimeUnit.SECONDS));
    }

    /** Presses and releases each key as the device would. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            flush();
        }
    }
}
