import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Move cost, step rules and the route search on a 5 x 5 board. Rows alternate 5 and 4 tiles, a
 * tile's node is row * 5 + col - row / 2, and an even row's upper neighbours are (col - 1, row - 1)
 * and (col, row - 1). Row 1 is water except the land gap at (3, 1); row 4 holds one tile of
 * each terrain 0..4.
 */
public class PathRulesTest {
    static final String TERRAIN = "....." + "~~~." + "....." + "...." + ".~=;H";

    @After
    public void tearDown() throws Exception {
        RulesBoard.close();
    }

    static int node(int col, int row) {
        return row * 5 + col - row / 2;
    }

    @Test
    public void stepCostTerrainChangeSixPerTileAndFlying() throws Exception {
        GameCanvas g = RulesBoard.open(5, 5, TERRAIN);
        byte cav = RulesBoard.put(4, 1, 2, 0); // cavalry, 12 move points
        byte spear = RulesBoard.put(2, 0, 2, 0); // 8 move points
        byte dragon = RulesBoard.put(11, 4, 0, 0); // flying (bonus class 6)
        byte zero = 0;

        // costs table: terrain 0 -> 2, 1 -> 1, 2 -> 3, 3 -> 1; terrain 4 takes all move points
        assertEquals(2, g.computeMoveCost(node(0, 4), zero, cav));
        assertEquals(1, g.computeMoveCost(node(1, 4), zero, cav));
        assertEquals(3, g.computeMoveCost(node(2, 4), zero, cav));
        assertEquals(1, g.computeMoveCost(node(3, 4), zero, cav));
        assertEquals(12, g.computeMoveCost(node(4, 4), zero, cav));
        assertEquals(8, g.computeMoveCost(node(4, 4), zero, spear));
        // a flyer pays 1 anywhere, unless its group holds a ground piece
        assertEquals(1, g.computeMoveCost(node(2, 4), zero, dragon));
        assertEquals(1, g.computeMoveCost(node(4, 4), zero, dragon));
        byte bat = RulesBoard.put(3, 1, 2, 0);
        Unit leader = RulesBoard.unit(0, cav);
        leader.leaderIndex = -2;
        leader.memberIndexes[0] = bat;
        RulesBoard.unit(0, bat).leaderIndex = cav;
        assertEquals(3, g.computeMoveCost(node(2, 4), zero, bat));

        // water (1) and land never meet, except through terrain 4 or when terrain is ignored
        assertTrue(step(1, 2, 2, 2, 0, cav, 1, false));
        assertFalse("land to water", step(1, 2, 1, 1, 0, cav, 1, false));
        assertTrue("flying ignores terrain", step(1, 2, 1, 1, 0, cav, 1, true));
        assertTrue(step(0, 1, 1, 1, 0, cav, 1, false));
        assertFalse("water to land", step(1, 1, 2, 2, 0, cav, 1, false));
        assertTrue("water to terrain 4", step(1, 4, 4, 4, 0, cav, 1, false));
        assertTrue("land to terrain 4", step(0, 4, 4, 4, 0, cav, 1, false));
        assertFalse("(0, 0) is never a target", step(1, 0, 0, 0, 0, cav, 1, false));
        g.setVisibility(2, 3, 3);
        assertFalse("city wall", step(1, 2, 2, 3, 0, cav, 1, false));

        // side 0 may not step onto side 1, nor side 1 onto side 0
        byte enemy = RulesBoard.put(1, 3, 2, 1);
        assertFalse(step(1, 2, 3, 2, 0, cav, 1, false));
        assertTrue(step(3, 2, 2, 2, 1, enemy, 1, false));
        assertFalse(step(3, 2, 1, 2, 1, enemy, 1, false));

        // at most six of one side on a tile, arrivals included
        byte first = RulesBoard.put(1, 0, 3, 0);
        for (int i = 0; i < 3; i++) {
            RulesBoard.put(1, 0, 3, 0);
        }
        assertTrue("4 + 2", step(1, 2, 0, 3, 0, cav, 2, false));
        assertFalse("4 + 3", step(1, 2, 0, 3, 0, cav, 3, false));
        assertTrue("own tile is not counted", step(0, 3, 0, 3, 0, first, 3, false));

        assertEquals(5, g.distanceCost((byte) 0, (byte) 0, (byte) 3, (byte) 4));
        assertEquals("floor of sqrt 13", 3, g.distanceCost((byte) 1, (byte) 1, (byte) 4, (byte) 3));
    }

    @Test
    public void findPathRoutesAroundWaterFliesOverItAndStopsBeforeEnemiesAndFullTiles() throws Exception {
        GameCanvas g = RulesBoard.open(5, 5, TERRAIN);
        byte cav = RulesBoard.put(4, 1, 2, 0);
        byte dragon = RulesBoard.put(11, 1, 2, 0);

        // ground: through the gap (3, 1), 5 plain steps of 2; path[0] = steps, then goal..first
        short[] path = route(2, 0, 0, cav);
        assertEquals("one slot per cost unit plus the count", 11, path.length);
        assertArrayEquals(new short[] {5, 2, 3, 8, 12, 11}, Arrays.copyOf(path, 6));
        assertEquals(0, g.moveTask.mode);
        // flying: straight over the water at 1 per step
        assertArrayEquals(new short[] {2, 2, 6}, route(2, 0, 0, dragon));
        // a flyer leading a ground piece walks the ground route
        RulesBoard.unit(0, dragon).leaderIndex = -2;
        RulesBoard.unit(0, dragon).memberIndexes[0] = cav;
        RulesBoard.unit(0, cav).leaderIndex = dragon;
        assertEquals(5, route(2, 0, 0, dragon)[0]);

        // an enemy at the goal: stop on the cheapest free neighbour (2, 2) and attack (mode 1)
        g = RulesBoard.open(5, 5, TERRAIN);
        cav = RulesBoard.put(4, 1, 2, 0);
        RulesBoard.put(1, 3, 2, 1);
        assertArrayEquals(new short[] {1, 11, 0}, route(3, 2, 0, cav));
        assertEquals(1, g.moveTask.mode);
        assertEquals(3, g.moveTask.targetCol);
        assertEquals(2, g.moveTask.targetRow);

        // six per tile: 5 own pieces on (3, 2) still let one through, 6 force the detour
        // (2,2)/(1,3), (2,3), (3,3), (4,2), (3,1), (3,0), (2,0), and the full tile is no goal
        g = RulesBoard.open(5, 5, TERRAIN);
        cav = RulesBoard.put(4, 1, 2, 0);
        for (int i = 0; i < 5; i++) {
            RulesBoard.put(1, 3, 2, 0);
        }
        assertEquals(5, route(2, 0, 0, cav)[0]);
        RulesBoard.put(1, 3, 2, 0);
        path = route(2, 0, 0, cav);
        assertEquals(7, path[0]);
        assertEquals(2, path[1]);
        assertEquals(15, path.length);
        assertNull("no move onto a full tile", route(3, 2, 0, cav));
    }

    @Test
    public void findPathOnABoardWhoseLastRowIsOdd() throws Exception {
        // 4 rows: row 3 is odd and the last, so its lower neighbours lie off the board
        String even = "....." + "...." + "....." + "....";
        RulesBoard.open(5, 4, even);
        byte cav = RulesBoard.put(4, 0, 3, 0);
        assertArrayEquals("from the last row", new short[] {1, 9, 0}, route(0, 2, 0, cav));

        // an enemy on the last row: attack it from where the piece stands
        GameCanvas g = RulesBoard.open(5, 4, even);
        cav = RulesBoard.put(4, 1, 2, 0);
        RulesBoard.put(1, 1, 3, 1);
        assertEquals(0, route(1, 3, 0, cav)[0]);
        assertEquals(1, g.moveTask.mode);
    }

    private static boolean step(int fx, int fy, int tx, int ty, int side, byte unit, int extra, boolean ignore) {
        return RulesBoard.g.isValidTarget((byte) fx, (byte) fy, (byte) tx, (byte) ty, (byte) side, unit, (byte) extra,
                ignore);
    }

    /** Runs findPath without starting the mover; null when it gives up (idle). */
    private static short[] route(int col, int row, int side, byte unit) {
        GameCanvas g = RulesBoard.g;
        g.moveTask.path = null;
        g.moveTask.moveFailed = false;
        g.findPath((byte) col, (byte) row, (byte) side, unit);
        return g.moveTask.moveFailed ? null : g.moveTask.path;
    }
}
