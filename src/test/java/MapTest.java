/*
 * Plays the map screen through keys: view scrolling, held-key repeat, choosing and grouping
 * troops, moving a group, attacking a castle and a key sequence that hands every castle to side 0.
 * Each test enters mission 1 through home() and mission(0) first, then adds troops with put. Moves
 * and battles run off the event thread, so results are awaited with poll or working() rather than
 * read at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 10, 11 and 17 on the map of mission 1 (12 x 17, own castle gate (3, 13), enemy castle
 * gate (8, 4)). Troops are placed with put.
 */
public class MapTest extends GameHarness {
    @Before
    public void onTheMap() throws Exception {
        home();
        mission(0);
    }

    /**
     * True when the unit stands exactly on the given tile.
     */
    static boolean at(Unit u, int col, int row) {
        return u.column == col && u.row == row;
    }

    @Test
    public void job10CursorViewTroopRouteGroupAndStackWindow() throws Exception {
        // In view mode, key 2 at the top leaves originY at 0; key 8 then stops at 2, the last full
        // view of the 17 rows.
        keys(42, 50);
        assertEquals("* switches to moving the view", 0, num("actionPhase"));
        assertEquals(0, game.originY);
        keys(56);
        assertEquals("the view moves down, to the last full view", 2, game.originY);
        keys(42);
        assertEquals(1, num("actionPhase"));

        cursorTo(0, 8);
        // A held key is simulated directly: press, one repeat, wait until the column reaches 4,
        // release, then wait for the input thread to end and check no further move in 300 ms.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(-4);
        display.keyRepeated(-4);
        poll("the held key to repeat", () -> col() >= 4);
        display.keyReleased(-4);
        poll("the repeater to stop", () -> !game.inputThread.isAlive());
        int last = col();
        Thread.sleep(300);
        assertEquals("released", last, col());

        // Four troops of types 3, 2, 1 and 1; fire picks slot 0, the type-3 troop, and a second
        // fire opens stack window 80.
        put(0, 6, 10, 3, 2, 1, 1);
        cursorTo(6, 10);
        keys(53);
        assertEquals("the strongest troop is chosen", 0, game.selectedUnit);
        keys(53);
        assertEquals("stack window", 80, game.currentWindow);
        keys(-4, -4, -4, -7, -4, -5);
        assertNull("the fourth disbanded through its details (解散)", game.troops[0][3]);
        assertEquals(80, game.currentWindow);
        // After these keys, slot 1 is grouped under leader slot 0 and slot 2 is detached.
        keys(-4, -5, -4, -5, -5, -6);
        assertEquals(-1, game.currentWindow);
        assertEquals("leader", -2, game.troops[0][0].leaderIndex);
        assertEquals("chosen", 0, game.troops[0][1].leaderIndex);
        assertEquals("detached", -1, game.troops[0][2].leaderIndex);

        cursorTo(6, 7);
        keys(53);
        assertTrue("route shown", game.routePending);
        assertEquals(0, game.moveTask.unit);
        assertEquals(6, game.moveTask.destCol);
        assertEquals(7, game.moveTask.destRow);
        assertEquals(3, game.moveTask.path[0]);
        // The second fire starts the move; only the leader and its chosen member arrive, and the
        // leader ends with 4 move points.
        keys(53);
        poll("the group to arrive", () -> at(game.troops[0][0], 6, 7) && !working());
        assertTrue("the chosen one went along", at(game.troops[0][1], 6, 7));
        assertTrue("the detached one stayed", at(game.troops[0][2], 6, 10));
        assertEquals(10 - 6, game.troops[0][0].movePoints);

        // findBestUnit prefers the type-3 troop even though the type-1 one was placed first.
        put(0, 2, 10, 1, 3);
        assertEquals("the strongest, not the first", 3,
                game.troops[0][game.findBestUnit((byte) 0, (byte) 2, (byte) 10)].type);
    }

    @Test
    public void job11AttackFightsAndTakesTheCastle() throws Exception {
        // A type-11 attacker two rows below a lone type-1 defender on the enemy gate (8, 4).
        put(0, 8, 6, 11);
        put(1, 8, 4, 1);
        cursorTo(8, 6);
        keys(53);
        cursorTo(8, 4);
        keys(53);
        // Choosing an enemy tile sets the move task's mode to 1 instead of a plain move.
        assertEquals("attack planned", 1, game.moveTask.mode);
        keys(53);
        poll("the battle window", () -> game.currentWindow == 90);
        poll("the battle's end", () -> is("battleReady"));
        assertNull("the defender lost", game.troops[1][0]);
        assertTrue("the attacker moved in", at(game.troops[0][0], 8, 4));
        assertEquals("the castle changed owner", 0, game.castles[1].ownerSide);
        keys(53);
        assertEquals(-1, game.currentWindow);
    }

    @Test
    public void job17CheatSequence() throws Exception {
        // Troops of sides 1 and 2 are placed so that their removal can be checked.
        put(1, 8, 6, 1);
        put(2, 1, 1, 1);
        // The two ten-key runs differ only in their last key, and only the second one takes
        // effect.
        keys(35, 56, 51, 55, 54, 52, 54, 50, 56, 54, 49);
        assertEquals("a wrong tenth key does nothing", 1, game.castles[1].ownerSide);
        assertNotNull(game.troops[1][0]);
        keys(56, 51, 55, 54, 52, 54, 50, 56, 54, 55);
        assertEquals(0, game.castles[0].ownerSide);
        assertEquals("every castle is ours", 0, game.castles[1].ownerSide);
        assertNull("enemy troops gone", game.troops[1][0]);
        assertNull(game.troops[2][0]);
        for (int x = 0; x < game.boardWidth; x++) {
            for (int y = 0; y < game.mapHeight; y++) {
                assertTrue("the whole map seen", game.isVisible(x, y, 4));
            }
        }
    }
}
