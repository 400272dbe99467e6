/*
 * Drives the castle window, the menu bar and the end of turn purely through key presses on the
 * shared emulated game, then checks treasury, castle fields and window codes. Each test runs after
 * home() and mission(0), so it begins on the first mission's map with the cursor and windows
 * freshly set. The tests depend on that order: the cursor helpers and window codes only mean
 * anything once the map is shown. Gold is tracked by subtracting each known cost from a running
 * total, so every purchase must succeed for the later assertions to hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 12, 13 and 14 on mission 1 (castle 0: gate (3, 13), north row 11; castle 1: gate (8, 4),
 * north row 2). The second castle is handed over with setCastleOwner, as a won attack does.
 */
public class CastleTurnTest extends GameHarness {
    /**
     * Runs before every test, after the harness has brought the game back to the main menu root.
     */
    @Before
    public void onTheMap() throws Exception {
        home();
        mission(0);
    }

    /**
     * Reads researchType only after a forced repaint on the event thread, so the value matches
     * what the panel shows after the last key.
     */
    static int shownResearch() throws Exception {
        run(() -> game.serviceRepaints()); // the research panel picks its entry while drawn
        return num("researchType");
    }

    /**
     * Counts side 0's pieces on one tile, used to tell which castle gate received the newly built
     * troop.
     */
    static int ownAt(int col, int row) {
        return game.countPieces((byte) 0, (byte) col, (byte) row);
    }

    @Test
    public void job12CastleMenuInfoBuildResearchUpgradeRallySell() throws Exception {
        // Castle 1 must belong to side 0 before its wall can be sold at the end of this test.
        run(() -> game.setCastleOwner((byte) 1, (byte) 0));
        Piece castle = game.castles[0];
        Piece other = game.castles[1];
        int gold = game.treasury[0];
        // Row 11 is castle 0's north row above its gate column, and fire there opens castle window
        // 100.
        cursorTo(3, 11);
        keys(-5);
        assertEquals("castle window", 100, game.currentWindow);
        assertEquals("信息 first", 0, num("actionMode"));

        // The build command costs 2 gold, and gold is reduced in place so the later costs add up
        // from here.
        keys(-2, -3, -3, -3, -5);
        assertEquals("建造: the first slot's troop", 0, castle.buildSlot);
        assertEquals(gold -= 2, game.treasury[0]);

        keys(-2);
        // At most three right presses, so an entry that never appears fails the assertion instead
        // of looping.
        for (int n = 0; n < 3 && shownResearch() != 2; n++) {
            keys(-4);
        }
        assertEquals(2, shownResearch());
        // The first fire opens the details (window 0); the second buys, costs 60 and returns to
        // window 100.
        keys(-5);
        assertEquals("研发 details", 0, game.currentWindow);
        keys(-5);
        assertEquals("bought", 2, castle.troopTypes[1]);
        assertEquals(gold -= 60, game.treasury[0]);
        assertEquals(100, game.currentWindow);

        keys(-2, -2, -3, -5);
        assertEquals("升级", 2, castle.castleLevel);
        assertEquals(gold -= 20, game.treasury[0]);

        // Fire in window 102 picks castle 1 as the rally target; after that, right then fire
        // toggles the rally point on, and a further fire toggles it off.
        keys(-2, -3, -5);
        assertEquals("定向点: choose the castle", 102, game.currentWindow);
        keys(-5);
        assertEquals(1, castle.rallyTarget);
        assertEquals(100, game.currentWindow);
        keys(-4, -5);
        assertTrue("rally point on", castle.rallyOn);
        keys(-5);
        assertFalse("and off", castle.rallyOn);

        keys(-2, -5);
        assertEquals("退出窗口", -1, game.currentWindow);

        // Selling one wall level at castle 1 drops it to level 0 and refunds 10 gold; key 0 then
        // leaves the window.
        cursorTo(8, 2);
        keys(-5, -2, -2, -2, -4, -5);
        assertEquals(1, num("currentCastle"));
        assertEquals("sold a wall level", 0, other.castleLevel);
        assertEquals(gold + 10, game.treasury[0]);
        keys(48);
        assertEquals(-1, game.currentWindow);
    }

    @Test
    public void upgradeFromWallLevelZeroNeedsTwentyGold() throws Exception {
        Piece castle = game.castles[0];
        run(() -> {
            castle.castleLevel = 0;
            game.treasury[0] = 5;
        });
        cursorTo(3, 11);
        keys(-5, -2, -2, -2, -4, -5); // 升级 with the right arrow pressed first
        assertEquals("no wall level on 5 gold", 0, castle.castleLevel);
        assertEquals(5, game.treasury[0]);
    }

    @Test
    public void job13MenuBarCommands() throws Exception {
        // Two troops make a next-troop choice possible: down then fire selects slot 1, and the
        // cursor follows to its tile 9,7.
        put(0, 6, 9, 1);
        put(0, 9, 7, 2);
        bar(1, 1);
        assertEquals("窗口 / 部队", 110, game.currentWindow);
        keys(-2, -5);
        assertEquals("the next troop chosen", 1, game.selectedUnit);
        assertEquals("9,7", col() + "," + row());
        keys(48);

        bar(1, 2);
        assertEquals("经济", 130, game.currentWindow);
        keys(-5);
        assertEquals(-1, game.currentWindow);

        bar(1, 3);
        assertEquals("地图", 200, game.currentWindow);
        // On the overview, the arrows and fire shift the view origin to 1,1.
        keys(-3, -3, -1, -1, -4, -2, -5);
        assertEquals("view moved on the overview", "1,1", game.originX + "," + game.originY);

        bar(2, 2);
        assertEquals("系统 / 保存", GameTexts.gameMessages[31], text());
        keys(-5);
        bar(2, 1);
        assertEquals("读取", GameTexts.gameMessages[32], text());
        keys(-5);
        assertEquals(-1, game.currentWindow);

        // One end of turn advances the half-turn to 3 once the AI has moved.
        endTurn();
        assertEquals("回合 / 结束回合", 3, game.halfTurn);
        keys(-5);

        bar(2, 3);
        assertEquals("主菜单", 50, game.currentWindow);
        assertEquals(0, game.dialogIndex);
    }

    @Test
    public void job14EndOfTurnAiHalfTurnAndReports() throws Exception {
        // A treasury of -40 leaves too little after income, so the upkeep step has to sell a wall.
        run(() -> {
            game.setCastleOwner((byte) 1, (byte) 0);
            for (Piece c : game.castles) {
                c.buildSlot = 0; // both castles build their first slot's troop (建造)
                c.buildTurns = 1;
            }
            game.treasury[0] = -40;
        });
        // Six troops on castle 1's gate fill it, so that castle's build finds no room and the
        // count stays at six.
        put(0, 8, 4, 1, 1, 1, 1, 1, 1);
        put(0, 10, 13, 1);
        put(1, 10, 16, 4); // a rider: six steps, too few to reach the full gate
        // endTurn is true only if a battle window was closed while waiting through the AI
        // half-turn.
        assertTrue("the AI attacked", endTurn());
        assertNotEquals("and moved", "10,16", game.troops[1][0].column + "," + game.troops[1][0].row);
        assertTrue(text(), text().contains("1. " + GameTexts.gameMessages[19]));
        assertEquals("built at the free gate", 1, ownAt(3, 13));
        assertEquals("not at the full one", 6, ownAt(8, 4));
        // Counts every occupied side-0 slot after the turn, the newly built troop included, for
        // the upkeep sum below.
        int own = 0;
        for (Unit u : game.troops[0]) {
            own += u == null ? 0 : 1;
        }
        // income 2 x 18 and a wall sold for 10; upkeep 1 for each troop there was before the new
        // one, but for the one the wall paid for
        assertEquals(-40 + 36 + 10 - (own - 1 - 1), game.treasury[0]);
        // The reports come in order: window 4 names castle 1, window 1 names castle 0, and a final
        // fire closes them.
        keys(-5);
        assertEquals(4, game.currentWindow);
        assertTrue(text().contains(GameTexts.gameMessages[16] + " " + GameTexts.castleNames[game.castles[1].nameIndex]));
        keys(-5);
        assertEquals(1, game.currentWindow);
        assertTrue(text().contains(GameTexts.gameMessages[1] + " " + GameTexts.castleNames[game.castles[0].nameIndex]));
        assertEquals(0, game.castles[0].castleLevel);
        assertEquals(1, game.castles[1].castleLevel);
        keys(-5);
        assertEquals(-1, game.currentWindow);

        // reinforcements: on half-turn 6 each neutral castle of a random map gets a troop
        home();
        // Three down-and-fire pairs from the main menu root start the random map that the check
        // below needs.
        keys(-2, -5, -2, -5, -2, -5);
        // The neutral side must still hold no piece before each of the first three ends of turn.
        for (int turn = 1; turn <= 3; turn++) {
            assertEquals(0, game.pieceCounts[2]);
            endTurn();
            keys(-5);
        }
        assertTrue(game.pieceCounts[2] > 0);
        // Emptied slots may be null; every other neutral troop must be type 1 standing on a
        // terrain-3 gate tile.
        for (int i = 0; i < game.pieceCounts[2]; i++) {
            Unit u = game.troops[2][i];
            assertTrue("a first-wave troop on a castle gate", u == null || u.type == 1 && game.mapGrid[u.column][u.row] == 3);
        }
        assertEquals("the next wave", 2, num("wavePieceType"));
    }
}
