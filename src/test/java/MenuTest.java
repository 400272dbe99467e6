/*
 * Drives the emulated game from its main menu with key presses through the GameHarness helpers and
 * checks the canvas fields after each step. Before every test home() brings the game back to the
 * main menu, so each test starts with the cursor on the top dialog. Most tests follow one menu
 * path: into a mission and back, the campaign briefing, a random map, help and about, or exit. One
 * test instead builds random maps on a separate canvas and checks where their roads start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 4, 8 and 9: the main menu's keys and the paths that start from it. */
public class MenuTest extends GameHarness {
    @Before
    public void toMainMenu() throws Exception {
        home();
    }

    /**
     * Strips all whitespace, so text the window has wrapped into lines still matches the source
     * string it came from.
     */
    static String squeeze(String s) {
        return s.replaceAll("\\s", "");
    }

    @Test
    public void job2MenuKeysAndContinue() throws Exception {
        // Two downs and one up leave the cursor on entry 1.
        keys(-2, -2, -1);
        assertEquals(1, game.menuIndex);
        keys(-5);
        assertEquals("新游戏 list", 1, game.dialogIndex);
        keys(-6);
        assertEquals("soft key back", 0, game.dialogIndex);
        assertEquals(0, game.menuIndex);
        // 53 is the character code of the digit 5, and it must open the same list as the confirm
        // key did.
        keys(-2, 53);
        assertEquals("5 confirms as Return does", 1, game.dialogIndex);
        keys(-6);

        mission(0);
        put(0, 6, 8, 2);
        bar(2, 3);
        assertEquals("系统 / 主菜单", 50, game.currentWindow);
        assertEquals(0, game.dialogIndex);
        // Continue must give back the map as it was: the phase, the step, and the piece put at (6,
        // 8).
        keys(-5);
        assertEquals("继续 returns to the map", -1, game.currentWindow);
        assertEquals(1, num("actionPhase"));
        assertEquals(1, game.levelStep);
        assertEquals(6, game.troops[0][0].column);
        assertEquals(8, game.troops[0][0].row);
    }

    @Test
    public void job3CampaignMissionBriefingThenMap() throws Exception {
        keys(-2, -5, -5);
        assertEquals("战役 list", 2, game.dialogIndex);
        keys(-5);
        assertEquals("briefing window", 8, game.currentWindow);
        assertEquals(GameTexts.menuOptions[2][0], ((Menu) get("window")).titleText);
        assertEquals(squeeze(GameTexts.introStory[0]), squeeze(text()));
        keys(-5);
        assertEquals(-1, game.currentWindow);
        assertEquals(1, num("actionPhase"));
        // Reads the level header in the layout the level reader expects: width byte, height byte,
        // the terrain string, then the city count.
        DataInputStream lev = new DataInputStream(getClass().getResourceAsStream("/1.lev"));
        assertEquals(lev.readByte(), game.boardWidth);
        assertEquals(lev.readByte(), game.mapHeight);
        lev.readUTF();
        assertEquals(lev.readByte(), game.castleCount);
        assertTrue(game.campaignMode);
        assertEquals(0, game.castles[0].ownerSide);
        assertEquals(1, game.castles[1].ownerSide);
        assertTrue("own castle seen", game.isVisible(3, 13, 4));
        assertFalse("enemy castle in the fog", game.isVisible(8, 4, 4));
    }

    @Test
    public void job4RandomMapIsGeneratedAndPlayed() throws Exception {
        keys(-2, -5, -2, -5);
        assertEquals("随机地图", 3, game.dialogIndex);
        // Each confirm steps mapSize on. The bound of three presses makes a wrong cycle fail at
        // the assertion below instead of looping.
        for (int n = 0; n < 3 && num("mapSize") != 1; n++) {
            keys(-5);
        }
        assertEquals("size 中", 1, num("mapSize"));
        keys(-2, -5);
        assertEquals(-1, game.currentWindow);
        assertFalse(game.campaignMode);
        assertEquals(41, game.boardWidth);
        assertEquals(41, game.mapHeight);
        assertEquals(16, game.castleCount);
        assertEquals(0, game.castles[0].ownerSide);
        assertEquals(1, game.castles[15].ownerSide);
        assertEquals(2, game.castles[7].ownerSide);
        // One turn end passes play through the other sides and back to side 0, two half turns
        // later.
        endTurn();
        assertEquals(3, game.halfTurn);
        assertEquals(0, game.currentSide);
        keys(-5);
        assertEquals(-1, game.currentWindow);
    }

    @Test
    public void randomMapRoadsLinkEachCityToANeighbouringBlock() throws Exception {
        final List<int[]> roads = new ArrayList<int[]>();
        // Records only each road's start tile, in call order, so roads.get(i) is taken as the road
        // of city i.
        GameCanvas map = new GameCanvas(midlet) {
            public void buildRoad(byte targetCol, byte targetRow, byte startCol, byte startRow) {
                roads.add(new int[] {startCol, startRow});
            }
        };
        // mapSize is private, so reflection sets it to 0 and then 1 on this canvas, with 30 maps
        // each.
        Field difficulty = GameCanvas.class.getDeclaredField("mapSize");
        difficulty.setAccessible(true);
        int left = 0;
        for (int d = 0; d < 2; d++) {
            difficulty.setByte(map, (byte) d);
            for (int n = 0; n < 30; n++) {
                roads.clear();
                map.generateMap();
                // Castles sit in blocks, perRow to a row of the board, so k % perRow is a block's
                // column.
                int perRow = map.boardWidth / 10;
                for (int i = 0; i < map.castleCount; i++) {
                    int[] gate = roads.get(i);
                    int k = 0;
                    // A city's gate is (leftCol + 1, topRow + 2). The search runs until a castle's
                    // gate equals the road's start, and throws past the array end if none does.
                    while (map.castles[k].leftCol + 1 != gate[0] || map.castles[k].topRow + 2 != gate[1]) {
                        k++;
                    }
                    // With perRow 4, city 5 sits in column 1, so a road to a block in column 0, 1
                    // or 2 passes.
                    assertTrue("city " + i + " links to block " + k, Math.abs(k % perRow - i % perRow) <= 1);
                    left += k % perRow < i % perRow ? 1 : 0;
                }
            }
        }
        // Over all 60 maps, at least one road must reach a block to the left.
        assertTrue("roads also go left", left > 0);
    }

    @Test
    public void job8HelpAndAboutShowScrollAndGoBack() throws Exception {
        // Item 4 is help and item 5 is about, one entry further down; they are shown in windows 13
        // and 14.
        for (int item = 4; item <= 5; item++) {
            keys(-2, -2, -2, -2);
            if (item == 5) {
                keys(-2);
            }
            keys(-5);
            assertEquals(9 + item, game.currentWindow);
            Menu w = (Menu) get("window");
            assertEquals(GameTexts.menuOptions[0][item], w.titleText);
            assertEquals(squeeze(GameTexts.introStory[item + 1]), squeeze(text()));
            // The text needs more lines than fit on one page, or the scroll checks below would
            // prove nothing.
            assertTrue("longer than a page", w.lineCount > w.visibleLines);
            keys(-2);
            assertEquals("scrolled down", 1, w.firstLine);
            // After sixty further downs, firstLine must rest at lineCount - visibleLines, the last
            // full page, and one up then moves it back one line.
            for (int n = 0; n < 60; n++) {
                keys(-2);
            }
            assertEquals("stops at the last page", w.lineCount - w.visibleLines, w.firstLine);
            keys(-1);
            assertEquals(w.lineCount - w.visibleLines - 1, w.firstLine);
            keys(-6);
            assertEquals("back", 50, game.currentWindow);
            assertEquals(0, game.dialogIndex);
        }
    }

    @Test
    public void job9ExitEndsTheMidlet() throws Exception {
        // The reference is kept because the emulator replaces the current MIDlet once it takes
        // this one down, and the checks below compare against it.
        GameMidlet ended = midlet;
        for (int i = 0; i < 6; i++) {
            keys(-2);
        }
        assertEquals(6, game.menuIndex);
        // no flush: the display goes away with the MIDlet
        MIDletBridge.getMIDletAccess(ended).getDisplayAccess().keyPressed(-5);
        // Polls because the emulator ends the MIDlet on its own thread some time after the key.
        poll("the emulator to take the MIDlet down", () -> MIDletBridge.getCurrentMIDlet() != ended);
        assertNotSame(ended, MIDletBridge.getCurrentMIDlet());
        // Ending the MIDlet must also stop the canvas repaint thread.
        assertFalse(game.repaintThread.isAlive());
    }
}
