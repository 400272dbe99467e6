import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** wrapText line breaking, the level reader and highestAffordableType. */
public class TextAndLevelTest {

    @After
    public void tearDown() throws Exception {
        RulesBoard.close();
    }

    @Test
    public void wrapTextBreaksBeforeTheWordThatDoesNotFitAndAtNewlines() throws Exception {
        GameCanvas g = RulesBoard.open(3, 1, "...");
        // a hidden menu measures with the plain small font; a line must stay below
        // winWidth - 2 * paddingX, here just wide enough for "ab ab ab"
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int limit = small.charsWidth("ab ab ".toCharArray(), 0, 6) + small.charsWidth("ab".toCharArray(), 0, 2) + 1;
        Menu menu = new Menu(GameHarness.midlet);
        menu.winWidth = limit + 2 * menu.paddingX;
        menu.visibleLines = 6;
        RulesBoard.set("window", menu);
        g.wrapText(5, "ab ab ab ab \n ab ");
        assertEquals(3, menu.lineCount);
        assertArrayEquals(new String[] {"ab ab ab", "ab", "ab"}, menu.wrappedLines);
        assertEquals("kind is cut to the line count", 3, menu.visibleLines);
    }

    @Test
    public void loadLevelReadsTerrainRowsAndCities() throws Exception {
        GameCanvas g = RulesBoard.open(3, 1, "...");
        // rows of 4, 3, 4 tiles: . ~ H ; = -> 0 1 4 3 2, an unknown letter repeats the last one;
        // cities (owner, x - 1, y - 2, level) turn their gate (x, y) into terrain 3
        g.loadLevel(new DataInputStream(new ByteArrayInputStream(
                RulesBoard.level(4, 3, ".~H=" + ";x." + "~~=.", 1, 0, 0, 2, 0, 2, -2, 0))));
        assertEquals(4, g.boardWidth);
        assertEquals(3, g.mapHeight);
        assertEquals(4, g.mapGrid.length);
        assertArrayEquals(new byte[] {0, 3, 1}, g.mapGrid[0]);
        assertArrayEquals(new byte[] {1, 3, 3}, g.mapGrid[1]);
        assertArrayEquals(new byte[] {4, 0, 2}, g.mapGrid[2]);
        assertArrayEquals("odd rows are one tile short", new byte[] {3, 0, 0}, g.mapGrid[3]);
        assertEquals(2, g.castleCount);
        Piece first = g.castles[0];
        Piece second = g.castles[1];
        assertEquals(Arrays.asList(1, 2, 0, 0, 0),
                Arrays.asList((int) first.ownerSide, (int) first.castleLevel, (int) first.leftCol, (int) first.topRow, (int) first.nameIndex));
        assertEquals(Arrays.asList(0, 0, 2, -2, 1),
                Arrays.asList((int) second.ownerSide, (int) second.castleLevel, (int) second.leftCol, (int) second.topRow, (int) second.nameIndex));

        // a file cut short inside the city list: no exception, the missing city stays empty
        byte[] whole = RulesBoard.level(4, 3, ".~H=" + ";x." + "~~=.", 1, 0, 0, 2, 0, 2, -2, 0);
        g.loadLevel(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 2))));
        assertEquals(2, g.castleCount);
        assertEquals(1, g.castles[0].ownerSide);
        assertNull(g.castles[1]);
    }

    @Test
    public void getLevelIsTheDearestAffordableOfBidCosts() throws Exception {
        GameCanvas g = RulesBoard.open(3, 1, "...");
        // researchCosts 0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500; 2 below 100
        int[][] cases = {{0, 2}, {99, 2}, {100, 3}, {119, 3}, {120, 4}, {250, 6}, {270, 7}, {399, 9},
            {400, 10}, {499, 10}, {500, 11}, {100000, 11}};
        for (int[] c : cases) {
            g.treasury[0] = c[0];
            assertEquals("score " + c[0], c[1], g.highestAffordableType());
        }
    }
}
