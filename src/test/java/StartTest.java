/*
 * Starts the harness and checks that the game opened the main menu window, loaded all eleven tile
 * images and the arrow, and ran initGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsEveryResourceAndOpensTheMainMenu() throws Exception {
        GameHarness.start();
        GameCanvas game = GameHarness.game;
        assertEquals(50, game.currentWindow);
        for (int i = 0; i < 11; i++) {
            assertNotNull("tile " + i, game.tileImages[i]);
        }
        assertNotNull(game.arrowRight);
        assertNotNull("initGame ran", game.inputTask);
    }
}
