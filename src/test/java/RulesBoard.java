import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A small board for the rule tests, set up through the game's own level reader on the canvas the
 * emulator created. open() remembers every instance field of the canvas the first time, and
 * close() puts them back, so the shared MIDlet is left as it was found.
 */
class RulesBoard {
    static GameCanvas g;
    private static Map<Field, Object> saved;

    /** A level file: width, height, terrain, then per city owner, x - 1, y - 2, level. */
    static byte[] level(int w, int h, String terrain, int... cities) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(w);
        out.writeByte(h);
        out.writeUTF(terrain);
        out.writeByte(cities.length / 4);
        for (int c : cities) {
            out.writeByte(c);
        }
        return bytes.toByteArray();
    }

    static GameCanvas open(int w, int h, String terrain, int... cities) throws Exception {
        GameHarness.start();
        g = GameHarness.game;
        if (saved == null) {
            saved = new HashMap<Field, Object>();
            for (Field f : GameCanvas.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    saved.put(f, f.get(g));
                }
            }
        }
        g.exitFlag = true; // paint returns at once while the board is borrowed
        g.soundOn = false;
        g.loadLevel(new DataInputStream(new ByteArrayInputStream(level(w, h, terrain, cities))));
        assertEquals("level read", cities.length / 4, g.castleCount);
        g.visibilityMap = new byte[w + 1][h];
        g.pieceCounts = new byte[3];
        g.troops = new Unit[3][60];
        g.treasury = new int[3];
        call("allocateArrays");
        Arrays.fill(g.aiState, (byte) 100);
        g.halfTurn = 1;
        g.campaignMode = false;
        g.levelStep = 0;
        g.gameDifficulty = 0;
        set("nextWaveTurn", (byte) 99); // no neutral reinforcements
        return g;
    }

    static void close() throws Exception {
        if (saved != null) {
            for (Map.Entry<Field, Object> e : saved.entrySet()) {
                e.getKey().set(g, e.getValue());
            }
            saved = null;
        }
    }

    /** Adds a piece through addPiece and returns its slot. */
    static byte put(int type, int col, int row, int side) {
        g.addPiece((byte) type, (byte) col, (byte) row, (byte) side);
        return (byte) (g.pieceCounts[side] - 1);
    }

    static Unit unit(int side, int index) {
        return g.troops[side][index];
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(g);
    }
}
