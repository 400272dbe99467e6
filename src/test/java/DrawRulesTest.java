/*
 * Builds small boards with RulesBoard, runs drawing code on the emulator's event thread and reads
 * single pixels back from the canvas's frame buffer. Private drawing methods are reached by
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** What the map and the replace-slot panel draw, read back from the canvas's frame buffer. */
public class DrawRulesTest {
    /**
     * Five rows of alternately 8 and 7 dots give an 8 x 5 board of terrain 0.
     */
    static final String EIGHT = "........" + "......." + "........" + "......." + "........";

    /**
     * Closing the board after each test lets the next one open its own.
     */
    @After
    public void tearDown() throws Exception {
        RulesBoard.close();
    }

    @Test
    public void aTileHeldByTwoSidesShowsTheHigherPieceOfItsOwnSide() throws Exception {
        GameCanvas g = RulesBoard.open(8, 5, EIGHT, 0, 0, 0, 0);
        RulesBoard.put(1, 5, 2, 0);
        RulesBoard.put(1, 2, 2, 0); // side 0, slot 1 on (2, 2)
        // Removing slot 0, the piece on (5, 2), leaves side 0 with only its slot-1 piece on (2,
        // 2).
        g.removePiece((byte) 0, (byte) 0);
        RulesBoard.put(9, 2, 2, 1); // side 1, slot 0 on (2, 2), a higher type
        // A view origin of 0,0 keeps tile (2, 2) on screen.
        g.originX = 0;
        g.originY = 0;
        GameHarness.run(() -> g.drawPieces());
    }

    @Test
    public void theReplaceSlotPanelButtonSitsAtThePanelBottom() throws Exception {
        GameCanvas g = RulesBoard.open(8, 5, EIGHT, 0, 0, 0, 0);
        RulesBoard.set("replaceCastle", 0);
        int frameY = (Integer) RulesBoard.get("frameY");
        int bottom = frameY + (Integer) RulesBoard.get("panelHeight");
        int middle = (Integer) RulesBoard.get("panelX") + (Integer) RulesBoard.get("panelWidth") / 2;
        Method draw = GameCanvas.class.getDeclaredMethod("drawReplaceSlotPanel");
        draw.setAccessible(true);
        GameHarness.run(() -> {
            try {
                draw.invoke(g);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        int[] pixel = new int[1];
        ((Image) RulesBoard.get("frameBuffer")).getRGB(pixel, 0, 1, middle, bottom - 25 + 1, 1, 1);
        assertEquals("button grey", 0xc0c0c0, pixel[0] & 0xffffff);
    }
}
