/*
 * Checks what the game keeps in its record store across a save and load, a finished random map,
 * and a restart. snapshot() flattens every saved field into one string, so a loaded game must
 * equal the saved one character for character. relaunch(true) starts with an empty store and
 * relaunch(false) keeps it, which lets the high score and settings tests read values back after a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5, 6 and 7: what the record store goldenWarStore keeps. */
public class StoreTest extends GameHarness {
    @Before
    public void toMainMenu() throws Exception {
        home();
    }

    /** Everything a saved game holds. */
    static String snapshot() {
        StringBuilder b = new StringBuilder();
        b.append(game.halfTurn).append(game.campaignMode).append(game.levelStep).append(num("nextWaveTurn"))
                .append(num("wavePieceType")).append(Arrays.toString(game.treasury)).append(Arrays.deepToString(game.mapGrid));
        for (int i = 0; i < game.castleCount; i++) {
            Piece c = game.castles[i];
            b.append(Arrays.asList(c.ownerSide, c.castleLevel, c.leftCol, c.topRow, c.rallyTarget, c.rallyDelay, c.buildSlot, c.buildTurns,
                    c.upgraded, c.wallSold, c.rallyOn)).append(Arrays.toString(c.troopTypes));
        }
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < game.pieceCounts[s]; i++) {
                Unit u = game.troops[s][i];
                // Empty troop slots print as "-", so gaps in a side's list are compared as well.
                b.append(u == null ? "-" : Arrays.asList(u.type, u.column, u.row, u.leaderIndex, u.hitPoints, u.experience, u.movePoints)
                        + Arrays.toString(u.memberIndexes));
            }
        }
        // Fog is compared too, with one # or . per tile through isVisible.
        for (int x = 0; x < game.boardWidth; x++) {
            for (int y = 0; y < game.mapHeight; y++) {
                b.append(game.isVisible(x, y, 4) ? '#' : '.');
            }
        }
        return b.toString();
    }

    @Test
    public void job5SaveThenLoadGivesTheSameGame() throws Exception {
        relaunch(true); // a phone with nothing saved yet
        // Loading with nothing saved must raise message 33 in pending window 6, and confirm must
        // close it.
        keys(-2, -5, -2, -2, -5);
        assertEquals("新游戏 / 读取游戏 with nothing saved", 6, num("pendingWindow"));
        assertEquals(GameTexts.gameMessages[33], text());
        keys(-5);
        assertEquals(-1, num("pendingWindow"));
        assertEquals(50, game.currentWindow);
        keys(-6);

        mission(0);
        put(0, 6, 9, 1, 4);
        put(1, 5, 4, 2);
        // Setting buildSlot gives the castle something to build, so the turn end changes its state
        // and the save has more to cover.
        run(() -> game.castles[0].buildSlot = 0); // the castle builds (建造)
        endTurn();
        keys(-5);
        String saved = snapshot();
        bar(2, 2);
        assertEquals("系统 / 保存", GameTexts.gameMessages[31], text());
        keys(-5);
        // A second turn end after the save changes the game, so an equal snapshot after loading
        // shows the load restored the saved state.
        endTurn();
        keys(-5);
        assertNotEquals(saved, snapshot());

        bar(2, 3);
        keys(-2, -5, -2, -2, -5);
        assertEquals("loaded and back on the map", -1, game.currentWindow);
        assertEquals(saved, snapshot());
    }

    @Test
    public void job6BestScoreIsShownAndKept() throws Exception {
        keys(-2, -5, -2, -5, -2, -5);
        assertEquals("a random map", -1, game.currentWindow);
        run(() -> {
            for (byte i = 0; i < game.castleCount; i++) {
                game.setCastleOwner(i, (byte) 0);
            }
        });
        int before = num("highScore");
        endTurn();
        assertTrue("won", is("gameWon"));
        Matcher m = Pattern.compile(Pattern.quote(GameTexts.gameMessages[30]) + "(-?\\d+)").matcher(text());
        assertTrue(text(), m.find());
        // The shown score replaces the stored best only when higher, so the expected value is the
        // larger of the two.
        int best = Math.max(before, Integer.parseInt(m.group(1)));
        keys(-5);
        keys(-2, -2, -5);
        assertEquals("高分榜", 4, game.dialogIndex);
        assertEquals(best, num("highScore"));
        keys(-5);
        assertEquals(0, game.dialogIndex);

        // relaunch(false) keeps the store, so the best score must survive the restart.
        relaunch(false);
        keys(-2, -2, -5);
        assertEquals(4, game.dialogIndex);
        assertEquals("kept after a restart", best, num("highScore"));
    }

    @Test
    public void job7SettingsAreKeptAfterARestart() throws Exception {
        keys(-2, -2, -2, -5);
        assertEquals("设置", 5, game.dialogIndex);
        boolean sound = game.soundOn;
        int level = game.gameDifficulty;
        keys(-5);
        assertEquals(!sound, game.soundOn);
        keys(-2, -5);
        // Difficulty cycles through three values, so 2 goes to 0.
        assertEquals((level + 1) % 3, game.gameDifficulty);

        relaunch(false);
        assertEquals(!sound, game.soundOn);
        assertEquals((level + 1) % 3, game.gameDifficulty);

        // Reopens 設置, flips sound back, and advances difficulty twice more, since level + 1 + 2 is
        // level again mod 3.
        keys(-2, -2, -2, -5, -5, -2, -5, -5);
        assertEquals(sound, game.soundOn);
        assertEquals(level, game.gameDifficulty);
    }
}
