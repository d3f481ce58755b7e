package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: the script interpreter's rules, run on the game's own interpreter at the main menu, where
 * the game thread leaves the script alone.
 */
public class InterpreterTest {
    static Phone phone;

    @BeforeClass
    public static void launch() {
        phone = Phone.toMenu();
    }

    /** Pushes a constant of -16..15 in one byte. */
    static int k(int v) {
        return v - 112;
    }

    /** Runs code from pc 0 with an empty stack and no frames; returns runScript's result. */
    static int run(char[] data, int... code) {
        byte[] bytes = new byte[code.length];
        for (int i = 0; i < code.length; i++)
            bytes[i] = (byte) code[i];
        phone.set("scriptCode", bytes);
        phone.set("scriptData", data);
        for (String register : new String[]{"pc", "sp", "frameBase", "frameTop"})
            phone.set(register, 0);
        return (Integer) phone.call("runScript");
    }

    static int[] stack() {
        int[] stack = (int[]) phone.get("stack");
        int[] top = new int[phone.getInt("sp")];
        System.arraycopy(stack, 1, top, 0, top.length);
        return top;
    }

    @Test
    public void jumpsCountFromTheOpcodeAndPopTheirTestWhetherOrNotTaken() {
        run(new char[1],
                k(1), 28, 6, 0,            // 0: not taken, pops the 1
                k(2), 27, 4, 0,            // 4: taken to 9, pops the 2
                k(-16),                    // 8: skipped
                k(3), 33, 2, 5, 0, 6, 0,   // 9: 3 is outside the table, so on to 16
                k(0), 33, 2, 6, 0, 9, 0,   // 16: entry 0 jumps to 23
                k(5), 26, 4, 0,            // 23: on to 28
                k(-16),                    // 27: skipped
                0);
        assertEquals(5, stack()[0]);
        assertEquals(1, stack().length);
    }

    @Test
    public void aCallThroughAHeaderGetsLocalsAndReturnsOneValueInPlaceOfItsArguments() {
        // Header at word 1: entry pc 8, return word 0x102 (a value, two arguments), one local.
        char[] data = {0, 8, 0x102, 1};
        int result = run(data,
                k(3), k(7), 23, 1, 0,      // 0: 3 - 7 through the subroutine
                k(9), 0, 0,                // 5: the caller goes on
                k(-1), 16, k(0), 16, 3,    // 8: argument a, argument b, a - b
                k(1), 17, k(1), 16, 25);   // 13: through local 1 and back
        assertEquals(0, result);
        assertEquals(-4, stack()[0]);
        assertEquals(9, stack()[1]);
        assertEquals(2, stack().length);
    }

    @Test
    public void aFrameOpenedByTheGameReturnsToRunScriptsCaller() {
        run(new char[1], 0);
        phone.call("callSub", 1, 0, 0, 1);
        phone.set("scriptCode", new byte[]{0, (byte) k(5), 25});
        assertEquals(1, phone.call("runScript"));
        assertEquals(0, phone.getInt("pc"));
        assertEquals(0, stack().length);
    }

    @Test
    public void dataWordsLoadSignedStoreUnsignedAndAddSkippingZero() {
        char[] data = {0, 0, 0xffff, 4, 0, 0, 0, 0, 0};
        run(data,
                k(2), 18, k(5), 19,        // 0: data[5] = data[2]
                35, 2, 0, 36, 6, 0,        // 4: data[6] = data[2]
                38, 7, 0, 0, 38, 7, 0, 4,  // 10: data[7] += 1, then += 5
                38, 8, 0, -2,              // 18: data[8] += -2
                k(3), 42, 29, 0,           // 22: a direct call with base 3
                k(2), 18,                  // 26: data[2] pushes -1
                0,
                k(0), 40, k(1), 41, 25);   // 29: data[base + 1] = data[base + 0]
        assertEquals(0xffff, data[5]);
        assertEquals(0xffff, data[6]);
        assertEquals(6, data[7]);
        assertEquals(0xfffe, data[8]);
        assertEquals(4, data[4]);
        assertEquals(-1, stack()[1]);
        assertEquals(3, stack()[0]);
    }

    @Test
    public void varEntityAndFlagNativesPopInTheirOrderAndClamp() {
        int[] v = phone.vars();
        short[][] entities = new short[2][16];
        phone.set("entities", entities);
        v[2] = 0;
        v[23] = 0;
        char[] data = {0, 0, 4, 0, 0, 0, 0};
        run(data,
                -1, 74, k(7), 127 - 12,             // 0: var 7 = 90 degrees
                -1, 2, -1, 33, 127 - 12,            // 4: var 49 = 18
                -53, 70, -1, 34, 127 - 12,          // 9: var 50 = 18 << 16 | 13398
                -4, 216, -1, 11, 127 - 21,          // 14: var 27 += 1000, up to 50
                15, 12, 254, -1, 22, 127 - 21,      // 19: var 38 += -500, down to 0
                k(5), k(3), k(1), 127 - 25,         // 25: entity 1 field 3 = 5
                k(2), k(3), k(1), 127 - 23,         // 29: entity 1 field 3 += 2
                k(3), k(1), 127 - 24,               // 33: push entity 1 field 3
                k(1), -1, 19, 127 - 8,              // 36: flag 35 on
                -1, 19, 127 - 9,                    // 40: push flag 35
                k(7), 127 - 13,                     // 43: push var 7
                0);
        assertEquals(90 << 10, v[7]);
        assertEquals(18 << 16 | 13398, v[50]);
        assertEquals(50, v[27]);
        assertEquals(0, v[38]);
        assertEquals(7, entities[1][3]);
        assertEquals(8, data[6]);
        int[] top = stack();
        assertEquals(7, top[0]);
        assertEquals(1, top[1]);
        assertEquals(90 << 10, top[2]);
    }

    @Test
    public void enemyFramesLoadEveryListedSpriteAndTheHitFlashOfSprite13() {
        run(new char[]{0, 2, 13, 1}, k(1), 127 - 11, 0);
        short[][][] frames = (short[][][]) phone.get("enemyFrames");
        assertEquals(1, ((byte[]) phone.get("spriteSlotMap"))[1]);
        assertEquals(2, phone.getInt("hitFlashFrame"));
        assertTrue(frames[1][0][0] != 0);
        assertTrue(frames[2][0][0] != 0);
    }
}
