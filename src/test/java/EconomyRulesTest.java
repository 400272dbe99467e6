import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Turn end (income, upkeep, walls sold, deserters), the end-of-game check and the AI state codes.
 * Income per city by level 0..3 is levelIncomes 20, 18, 16, 14; upkeep by type is upkeepCosts
 * 0,1,1,1,2,2,2,3,3,3,4,4. A city at (x, y) in the level file has its gate at (x + 1, y + 2).
 */
public class EconomyRulesTest {
    static final String EIGHT = "........" + "......." + "........" + "......." + "........";
    static final String TWELVE = "............" + "..........." + "............" + "..........." + "............";

    @After
    public void tearDown() throws Exception {
        RulesBoard.close();
    }

    @Test
    public void endTurnPaysIncomeChargesUpkeepSellsWallsAndLosesDeserters() throws Exception {
        // side 0: cities of level 1 and 3 (18 + 14); side 1: one city of level 0 (20)
        GameCanvas g = RulesBoard.open(8, 5, EIGHT, 0, 0, 0, 1, 0, 3, 0, 3, 1, 5, 0, 0);
        Unit onGate = RulesBoard.unit(0, RulesBoard.put(4, 1, 2, 0));
        Unit away = RulesBoard.unit(0, RulesBoard.put(7, 2, 4, 0));
        onGate.hitPoints = 8;
        away.hitPoints = 5;
        onGate.movePoints = away.movePoints = 0;
        RulesBoard.put(1, 6, 2, 1);
        g.treasury[0] = 5;
        g.gameDifficulty = 2; // side 1 earns four times
        endTurn(g);
        assertEquals(3, g.halfTurn);
        assertEquals("side 0 moves next", 0, g.currentSide);
        assertEquals(5, g.currentWindow);
        assertEquals(5 + 18 + 14 - 2 - 3, g.treasury[0]);
        assertEquals(4 * 20 - 1, g.treasury[1]);
        assertEquals("+3 on a city gate, at most 10", 10, onGate.hitPoints);
        assertEquals(5, away.hitPoints);
        assertEquals("move points refilled", 12, onGate.movePoints);
        assertEquals(12, away.movePoints);
        assertFalse(g.wallsSold);
        assertFalse(g.piecesDeserted);

        // money runs out: 2 after income. The first piece it cannot pay for sells a wall level
        // (+10) and is not charged; once no city has walls left, the piece deserts
        g = RulesBoard.open(8, 5, EIGHT, 0, 0, 0, 1, 0, 3, 0, 0, 1, 5, 0, 0);
        int[] types = {10, 10, 4, 10, 11}; // the deserter is a dragon, the last type
        for (int t : types) {
            RulesBoard.put(t, 2, 4, 0);
        }
        g.treasury[0] = -36;
        endTurn(g);
        assertEquals("walls sold", 0, g.castles[0].castleLevel);
        assertEquals(0, g.castles[1].castleLevel);
        assertEquals(-36 + 38 + 10 - 4 - 2 - 4, g.treasury[0]);
        assertNotNull("paid by the wall", g.troops[0][0]);
        assertNotNull(g.troops[0][3]);
        assertNull("deserted", g.troops[0][4]);
        assertEquals(20, g.treasury[1]);
        assertTrue("deserter report", g.piecesDeserted);
        assertTrue("walls-sold report", g.wallsSold);
    }

    @Test
    public void findLosingSideGivesTheLosingSideOrMinusOne() throws Exception {
        GameCanvas g = RulesBoard.open(8, 5, EIGHT, 0, 0, 0, 0, 1, 5, 0, 0);
        byte mine = RulesBoard.put(1, 1, 2, 0);
        byte theirs = RulesBoard.put(1, 6, 2, 1);
        Unit keep = g.troops[0][mine];
        assertEquals(-1, g.findLosingSide());
        g.castles[0].ownerSide = 1;
        assertEquals("no city but a piece", -1, g.findLosingSide());
        g.troops[0][mine] = null;
        assertEquals("side 0 lost", 0, g.findLosingSide());

        g.troops[0][mine] = keep;
        g.castles[0].ownerSide = 0;
        g.castles[1].ownerSide = 0;
        assertEquals("side 1 still has a piece", -1, g.findLosingSide());
        g.troops[1][theirs] = null;
        assertEquals("side 1 lost", 1, g.findLosingSide());
        g.castles[1].ownerSide = 2;
        assertEquals("a neutral city is left", -1, g.findLosingSide());
        g.castles[1].ownerSide = 0;

        g.halfTurn = 9999;
        assertEquals(0, g.findLosingSide());
        // level step 4 is lost after half-turn 100, only while a campaign level runs (active)
        g.levelStep = 4;
        g.halfTurn = 101;
        assertEquals(1, g.findLosingSide());
        g.campaignMode = true;
        assertEquals(0, g.findLosingSide());
        g.halfTurn = 100;
        assertEquals(1, g.findLosingSide());
    }

    @Test
    public void planMovesStateCodes() throws Exception {
        // cities: side 1 at gates (1, 2), (5, 0), (5, 4); neutral at (9, 2)
        int[] cities = {1, 0, 0, 1, 2, 8, 0, 0, 1, 4, -2, 0, 1, 4, 2, 0};
        GameCanvas g = RulesBoard.open(12, 5, TWELVE, cities);
        byte a = RulesBoard.put(1, 2, 4, 1);
        RulesBoard.put(2, 11, 4, 0); // 9 away: out of range
        g.planMoves();
        assertEquals("no enemy weight in range", 77, g.aiState[a]);
        RulesBoard.put(2, 10, 4, 0); // 8 away
        g.aiState[a] = 100;
        g.planMoves();
        assertEquals("enemy 2 >= own 1", 80, g.aiState[a]);

        byte b = RulesBoard.put(5, 2, 4, 1);
        byte c = RulesBoard.put(1, 2, 0, 1);
        byte d = RulesBoard.put(1, 2, 4, 1);
        Unit lead = g.troops[1][a];
        lead.leaderIndex = -2;
        lead.memberIndexes[0] = b;
        lead.memberIndexes[1] = d;
        g.troops[1][b].leaderIndex = a;
        g.troops[1][d].leaderIndex = a;
        g.aiState[a] = 100;
        g.aiState[b] = 60;
        g.aiState[c] = 55;
        g.aiState[d] = 7;
        g.planMoves();
        assertEquals("enemy 2 < own 1 + 5 + 1 + 1", 70, g.aiState[a]);
        assertEquals("member above 50 -> done", 100, g.aiState[b]);
        assertEquals("55 is not planned", 100, g.aiState[c]);
        assertEquals("join code kept", 7, g.aiState[d]);

        // on its own city: attack a non-side-1 city scoring below the group (5 + 1 = 6)
        g = RulesBoard.open(12, 5, TWELVE, cities);
        byte p = RulesBoard.put(5, 1, 2, 1);
        short[] cityScores = (short[]) RulesBoard.get("playerScores");
        cityScores[1] = 5;
        g.planMoves();
        assertEquals("4 cities > half-turn 1 + 2", 76, g.aiState[p]);
        g.aiState[p] = 100;
        g.halfTurn = 2;
        g.planMoves();
        assertEquals(77, g.aiState[p]);
        g.aiState[p] = 100;
        cityScores[1] = 6;
        g.planMoves();
        assertEquals("no weaker city: unchanged", 100, g.aiState[p]);

        // six on the city: the leader holds it (75), its members are linked and done
        g = RulesBoard.open(12, 5, TWELVE, cities);
        for (int i = 0; i < 6; i++) {
            RulesBoard.put(1, 1, 2, 1);
        }
        ((short[]) RulesBoard.get("playerScores"))[1] = 100;
        g.planMoves();
        assertEquals(75, g.aiState[0]);
        for (int i = 1; i < 6; i++) {
            assertEquals(100, g.aiState[i]);
            assertEquals(0, g.troops[1][i].leaderIndex);
        }
    }

    @Test
    public void aPieceSentToJoinAFullCityGateHeadsForTheNearestEnemyInstead() throws Exception {
        // side 1 city at gate (1, 2), six side-1 pieces already on the gate
        GameCanvas g = RulesBoard.open(8, 5, EIGHT, 1, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            RulesBoard.put(1, 1, 2, 1);
        }
        byte p = RulesBoard.put(1, 5, 2, 1);
        RulesBoard.put(1, 7, 4, 0);
        g.aiState[p] = 0; // join city 0
        g.planAiMove(p);
        assertEquals('F', g.aiState[p]);
        assertEquals(7, g.aiTargetCol[p]);
        assertEquals(4, g.aiTargetRow[p]);
    }

    /** The end of side 1's half-turn 2, so side 0's turn begins with income (odd half-turn). */
    private static void endTurn(GameCanvas g) {
        g.halfTurn = 2;
        g.currentSide = 1;
        g.endTurn();
    }
}
