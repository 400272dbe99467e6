/*
 * Plays a mission to a win and then a loss by handing every castle to one side and ending the
 * turn. It checks the result window, the score line, the tunes, and where each result leads in the
 * menu. A new Player object counts as a started tune, and the same object as none. The win also
 * opens the next mission, whose briefing leads straight into the loss; sound is then switched off
 * for one more loss and turned back on at the end. The second test pauses and restarts the MIDlet,
 * first on the menu and then inside a mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 15 and 18 (one path: the result windows and the tunes they play) and job 16. With no
 * sound device every Player is silent, so music is read from the player fields and their state.
 */
public class ResultTest extends GameHarness {
    @Before
    public void toMainMenu() throws Exception {
        home();
    }

    /** 设置 / 声音 until it reads on or off, then back to the main menu. */
    static void sound(boolean on) throws Exception {
        // Three downs and confirm open 設置, where confirm flips the sound setting and back leaves
        // the dialog.
        keys(-2, -2, -2, -5);
        if (game.soundOn != on) {
            keys(-5);
        }
        keys(-6);
    }

    /** Hands every castle to one side, as won or lost attacks do; the next turn end decides. */
    static void allCastlesTo(int side) throws Exception {
        run(() -> {
            for (byte i = 0; i < game.castleCount; i++) {
                game.setCastleOwner(i, (byte) side);
            }
        });
    }

    @Test
    public void job15And18VictoryDefeatAndTheirMusic() throws Exception {
        sound(true);
        int m = num("maxUnlockedLevel");
        // Winning opens mission m + 1, so m must be below 4 for that step to be checked.
        assertTrue("a mission left to open", m < 4);
        mission(m);
        assertNull("the menu music stops for the game", game.menuPlayer);
        Player before = game.musicPlayer;
        allCastlesTo(0);
        endTurn();
        assertEquals(GameTexts.gameMessages[27], ((Menu) get("window")).titleText);
        assertTrue(text(), text().matches(".*" + GameTexts.gameMessages[30] + "\\d+.*"));
        assertNotSame("victory tune", before, game.musicPlayer);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        keys(-5);
        assertEquals(50, game.currentWindow);
        assertEquals(Player.STARTED, game.menuPlayer.getState());
        assertEquals("the mission list", 2, game.dialogIndex);
        assertEquals("with the next mission opened", m + 1, num("maxUnlockedLevel"));
        assertEquals(m + 1, game.menuIndex);
        // With m at 0 this opens briefing window 9, and the next confirm starts that mission,
        // which the defeat part plays.
        keys(-5);
        assertEquals(8 + m + 1, game.currentWindow);
        keys(-5);

        before = game.musicPlayer;
        allCastlesTo(1);
        endTurn();
        assertEquals(GameTexts.gameMessages[26], ((Menu) get("window")).titleText);
        assertNotSame("defeat tune", before, game.musicPlayer);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        keys(-5);
        assertEquals(50, game.currentWindow);
        // A loss goes back to the top menu, not to the mission list.
        assertEquals(0, game.dialogIndex);
        assertEquals(Player.STARTED, game.menuPlayer.getState());

        sound(false);
        assertNull(game.menuPlayer);
        mission(0);
        before = game.musicPlayer;
        allCastlesTo(1);
        endTurn();
        assertEquals(GameTexts.gameMessages[26], ((Menu) get("window")).titleText);
        assertSame("no tune with sound off", before, game.musicPlayer);
        keys(-5);
        assertNull("no menu music", game.menuPlayer);
        // Leaves sound on, as it was at the start of this test.
        sound(true);
    }

    @Test
    public void job16PauseStopsTheMusicAndResumeShowsTheGameAgain() throws Exception {
        sound(true);
        Player music = game.menuPlayer;
        assertEquals(Player.STARTED, music.getState());
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing must close the Player and clear menuPlayer.
        access.pauseApp();
        assertEquals("pausing stops the music", Player.CLOSED, music.getState());
        assertNull(game.menuPlayer);
        access.startApp();
        // Waits because the menu music comes back only some time after startApp.
        waitFor("the menu music again", () -> game.menuPlayer != null);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(Player.STARTED, game.menuPlayer.getState());

        mission(0);
        put(0, 6, 9, 1);
        access.pauseApp();
        access.startApp();
        flush();
        assertSame("the game is shown again", game, Display.getDisplay(midlet).getCurrent());
        assertFalse(game.isClosing);
        assertEquals(-1, game.currentWindow);
        assertEquals(1, game.levelStep);
        assertEquals(9, game.troops[0][0].row);
    }
}
