import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts GameMidlet once per JVM in MicroEmulator without a window and drives it the way the
 * emulator does: keys through the display, waits on the event thread. A MIDlet that was ended
 * (退出) is launched again in the same emulator, whose record store lives on in memory.
 */
class GameHarness {
    static GameMidlet midlet;
    static GameCanvas game;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        } else if (MIDletBridge.getCurrentMIDlet() != midlet) {
            // the emulator's launcher takes the ended MIDlet's place; let it settle first
            waitFor("the launcher", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            // A real launch starts with the class's statics cleared; this JVM keeps them.
            GameMidlet.paused = false;
            Field common = Common.class.getDeclaredField("instance");
            Method launch = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            common.setAccessible(true);
            launch.setAccessible(true);
            launch.invoke(common.get(null), GameMidlet.class, MIDletBridge.getMIDletAccess());
        }
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        while (!((m = MIDletBridge.getCurrentMIDlet()) instanceof GameMidlet) || Display.getDisplay(m).getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                fail("GameMidlet did not start");
            }
            Thread.sleep(20);
        }
        midlet = (GameMidlet) m;
        game = midlet.gameCanvas;
        waitFor("the end of loading", () -> game.loadTask == null && !game.isClosing);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        poll(what, check);
        flush();
    }

    static void poll(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    static void flush() throws Exception {
        run(() -> { });
    }

    /** Runs r on the event thread, as the game's own key handling does, and waits for it. */
    static void run(Runnable r) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch latch = new CountDownLatch(1);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(current != null ? current : midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            latch.countDown();
        });
        assertTrue("event thread stuck", latch.await(10, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Presses and releases each key as the device would. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            flush();
        }
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The open dialog's lines, joined by spaces. */
    static String text() {
        return String.join(" ", ((Menu) get("window")).wrappedLines);
    }

    /** True while an AI half-turn or a move (MoveTask) runs on its own thread. */
    static boolean working() {
        if (game.aiThread != null && game.aiThread.isAlive()) {
            return true;
        }
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("AutoBattle") || e.getClassName().equals("MoveTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits for AI turns and moves to end, closing finished battle windows with 5 on the way;
     * true when there was one.
     */
    static boolean idle() throws Exception {
        return idle(() -> true);
    }

    static boolean idle(Check done) throws Exception {
        boolean battle = false;
        long end = System.currentTimeMillis() + 60000;
        while (!done.ok() || working() || is("busy") || game.currentWindow == 90) {
            if (game.currentWindow == 90 && is("battleReady")) {
                battle = true;
                keys(53);
            }
            if (System.currentTimeMillis() > end) {
                fail("the AI turn or a move did not end");
            }
            Thread.sleep(20);
        }
        flush();
        return battle;
    }

    /** Brings the game to the root of the main menu through its own window switch. */
    /** Every key-driven test leaves the game in the main menu, where the other tests find it. */
    @After
    public void backToMainMenu() throws Exception {
        home();
    }

    static void home() throws Exception {
        start();
        idle();
        run(() -> {
            set("pendingWindow", -1);
            game.menuBarShown = false;
            game.switchWindow(50);
            game.resetMenuCursor();
        });
    }

    /** Ends the MIDlet through the game's exit and launches a new one; fresh empties the store. */
    static void relaunch(boolean fresh) throws Exception {
        run(() -> game.exit());
        poll("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet && !game.repaintThread.isAlive());
        if (fresh) {
            RecordStore.deleteRecordStore("goldenWarStore");
        }
        start();
    }

    /** From the main menu root: 新游戏, 战役, mission m (0-based), its briefing, then the map. */
    static void mission(int m) throws Exception {
        keys(-2, -5, -5);
        for (int i = 0; i < m; i++) {
            keys(-2);
        }
        keys(-5);
        assertEquals("briefing", 8 + m, game.currentWindow);
        keys(-5);
        assertEquals("on the map", -1, game.currentWindow);
    }

    /** Menu bar 回合 / 窗口 / 系统 (0..2), item from 1, opened with the right soft key. */
    static void bar(int menu, int item) throws Exception {
        keys(-7);
        assertEquals("menu bar open", 4, num("actionPhase"));
        for (int i = 0; i < menu; i++) {
            keys(-4);
        }
        for (int i = 1; i < item; i++) {
            keys(-2);
        }
        keys(-5);
    }

    /** 回合 / 结束回合, then waits through the AI half-turn for the next window; true after a battle. */
    static boolean endTurn() throws Exception {
        int half = game.halfTurn;
        bar(0, 1);
        return idle(() -> game.currentWindow == 5 && game.halfTurn > half);
    }

    /** Puts troops of the given types on a tile with the game's addPiece, as production does. */
    static void put(int side, int col, int row, int... types) throws Exception {
        run(() -> {
            for (int t : types) {
                game.addPiece((byte) t, (byte) col, (byte) row, (byte) side);
            }
        });
    }

    static int col() {
        return game.originX + num("cursorX");
    }

    static int row() {
        return game.originY + num("cursorY");
    }

    /** Moves the map cursor with the arrow keys. */
    static void cursorTo(int c, int r) throws Exception {
        for (int n = 0; n < 40 && row() != r; n++) {
            keys(row() < r ? -2 : -1);
        }
        for (int n = 0; n < 40 && col() != c; n++) {
            keys(col() < c ? -4 : -3);
        }
        assertEquals("cursor at " + c + "," + r, c + "," + r, col() + "," + row());
    }
}
