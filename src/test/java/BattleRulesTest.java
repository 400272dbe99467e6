import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Battle strength (updateBattleStrengths after setupBattle). A defender's strength is the target's
 * defence (terrainDefense of its terrain, or city level + 1) + defenseValues[type] + tier; an
 * attacker's is terrainDefense of its own tile + attackValues[type] + tier. Tier: moves 0-1 -> 0,
 * 2-3 -> 1, 4+ -> 2. A catapult (type 5) attacking a city takes 2 off the defence and off every
 * defender once, never below 0. Both stacks are listed weakest type first.
 * The piece types here get no type bonus under either reading of the bonus switch (see report).
 */
public class BattleRulesTest {
    // (2, 2) and (3, 2) are terrain 2; the city's gate (4, 2) is terrain 3
    static final String TERRAIN = "......" + "....." + "..==.." + "....." + "......";

    @After
    public void tearDown() throws Exception {
        RulesBoard.close();
    }

    @Test
    public void strengthFromTerrainCityLevelTierAndCatapult() throws Exception {
        // open field: side 1 on terrain 0 attacks side 2 on terrain 2 (defence 2)
        GameCanvas g = RulesBoard.open(6, 5, TERRAIN, 0, 3, 0, 0);
        piece(1, 2, 2, 2, 0);
        piece(7, 2, 2, 2, 4);
        piece(4, 2, 2, 2, 2);
        piece(10, 1, 2, 1, 5);
        piece(5, 1, 2, 1, 0);
        piece(6, 1, 2, 1, 3);
        battle(g, 1, 1, 2, 2, 2);
        assertEquals(2, field("defenderBonus"));
        // defenders 2+1, 2+3+1, 2+6+2; attackers 0+5 (no city, no catapult effect), 0+5+1, 0+9+2
        assertArrayEquals(new byte[] {3, 6, 10, -1, -1, -1}, (byte[]) RulesBoard.get("defenderDamage"));
        assertArrayEquals(new byte[] {5, 6, 11, -1, -1, -1}, (byte[]) RulesBoard.get("attackerDamage"));

        // side 1 on terrain 2 (defence 2) with two catapults attacks side 0 in its level-0 city
        g = RulesBoard.open(6, 5, TERRAIN, 0, 3, 0, 0);
        piece(7, 4, 2, 0, 0);
        piece(0, 4, 2, 0, 0);
        piece(5, 3, 2, 1, 0);
        piece(7, 3, 2, 1, 2);
        piece(5, 3, 2, 1, 0);
        battle(g, 1, 3, 2, 4, 2);
        // defence 1 -> 0; defenders 1+0 -> 0 (not -1), 1+6 -> 5: the catapults count once
        assertEquals(0, field("defenderBonus"));
        byte[] strikes = (byte[]) RulesBoard.get("defenderDamage");
        assertArrayEquals(new byte[] {0, 5}, Arrays.copyOf(strikes, 2));
        assertArrayEquals(new byte[] {7, 7, 9, -1, -1, -1}, (byte[]) RulesBoard.get("attackerDamage"));
    }

    @Test
    public void aLeaderAttacksAlthoughAMemberSlotWasEmptied() throws Exception {
        GameCanvas g = RulesBoard.open(6, 5, TERRAIN);
        byte leader = RulesBoard.put(4, 2, 1, 1);
        byte member = RulesBoard.put(2, 2, 1, 1);
        RulesBoard.put(1, 3, 1, 2);
        assertEquals(leader, g.linkUnitGroup((byte) 2, (byte) 1, (byte) 1));
        g.troops[1][member] = null; // skipped by the move loop and setupBattle alike
        MoveTask task = new MoveTask(g);
        task.setTarget((byte) 3, (byte) 1);
        task.setup(new short[] {0}, (byte) 1, leader, (byte) 1); // no steps, attack (3, 1)
        task.run();
        assertEquals("the leader fights alone", 1, field("attackerCount"));
    }

    private static void piece(int type, int col, int row, int side, int moves) {
        RulesBoard.unit(side, RulesBoard.put(type, col, row, side)).experience = (byte) moves;
    }

    /** The stack on (col, row) of side attacks (tc, tr) as one group. */
    private static void battle(GameCanvas g, int side, int col, int row, int tc, int tr) {
        byte leader = g.linkUnitGroup((byte) col, (byte) row, (byte) side);
        g.setupBattle((byte) side, leader, tc, tr);
        g.updateBattleStrengths();
    }

    private static int field(String name) throws Exception {
        return ((Byte) RulesBoard.get(name)).intValue();
    }
}
