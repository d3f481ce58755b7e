/*
 * Plays a started game through Phone.play or Phone.newGame and checks walking and wall depths,
 * sprinting, shooting and damage, the scripted pad, trigger and talker, and dialogue layout. Keys
 * are pressed as a player would, and results are read from gameVars, entities and other canvas
 * fields by reflection. Tests also write those same arrays directly, placing the player, holding
 * the enemy in place or removing an entity, to reach a case quickly; the game thread reads the
 * arrays each frame, so a written value takes effect on the next frames.
 */
package rose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 to 11: walking, fighting, exploring and dialogue in play. */
public class PlayTest {
    /**
     * Each press waits a frame either side of the key, so repeated presses count as separate
     * steps, not one held key.
     */
    static void repeat(Phone phone, int key, int times) {
        for (int i = 0; i < times; i++)
            phone.press(key);
    }

    @Test
    public void walkingMovesTurnsStopsAtWallsAndDrawsWallsAtTheirDistance() {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        // Steps are 12 units: UP moves var 9 from 144 to 132 and key 56 moves it back, keys 54 and
        // 52 move var 8 by +12 and -12, and LEFT and RIGHT change var 7 by +15 and -15 degrees.
        phone.press(Phone.UP);
        assertEquals(132, v[9]);
        phone.press(56);
        assertEquals(144, v[9]);
        phone.press(54);
        assertEquals(60, v[8]);
        phone.press(52);
        assertEquals(48, v[8]);
        phone.press(Phone.LEFT);
        assertEquals(105 << 10, v[7]);
        phone.press(Phone.RIGHT);
        assertEquals(90 << 10, v[7]);

        // Six left turns take the heading from 90 to 180 degrees; the UP that follows leaves var 8
        // at 48, as a wall blocks the step.
        repeat(phone, Phone.LEFT, 6);
        assertEquals(180 << 10, v[7]);
        phone.press(Phone.UP);
        assertEquals(48, v[8]);
        // Two frames make sure a whole frame has been drawn at the new heading before
        // columnHeights is read.
        phone.frames(2);
        // The wall cell's right edge is 17 pixels away, straight ahead in column 64.
        short[] depth = (short[]) phone.get("columnHeights");
        // Heights are 3264 divided by distance: 17 pixels gives 192, and below 688 gives 4 by
        // integer division.
        assertEquals(3264 / 17, depth[64]);
        // At 345 degrees, column 96 casts its ray at exactly 360 degrees, to the east wall 688
        // pixels away.
        v[7] = 345 << 10;
        phone.frames(2);
        assertEquals(3264 / 688, depth[96]);

        // Var 38 is refilled by the game over time; the wait ends once it reaches 40.
        v[38] = 30;
        phone.waitUntil(() -> v[38] == 40, "ammo to refill");
    }

    @Test
    public void keysSevenAndNineEachStartRunning() {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        // Keys 55 and 57 each toggle sprinting: the first press turns it on and must drain var 58
        // while var 11 reads 15, the second turns it off before the next key.
        for (int key : new int[]{55, 57}) {
            int energy = v[58];
            phone.press(key);
            assertEquals(true, phone.get("sprinting"));
            phone.waitUntil(() -> v[58] < energy && v[11] == 15, "running to drain energy");
            phone.press(key);
            assertEquals(false, phone.get("sprinting"));
        }
    }

    @Test
    public void shotsCostAmmoHitAndKillTheEnemyWhichRunsItsRoutine() {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        short[] enemy = phone.entities()[0];
        // Var 27, the value damagePlayer lowers, is set high so hits taken while shooting leave
        // the game running.
        v[27] = 30000;
        // Six right turns take the heading from 90 to 0 degrees, along increasing x, the line on
        // which the enemy is held at x 400, y 144.
        repeat(phone, Phone.RIGHT, 6);
        int ammo = v[38];
        int shots = v[42];
        // Woken by a hit, the enemy may side-step out of the crosshair; it is held in place.
        for (int hits = 1; hits <= 2; hits++) {
            // Var 42 counts shots and var 45 hits; after 10 shots without a new hit the loop gives
            // up and the assertion below reports it.
            while (v[45] < hits && v[42] - shots < 10) {
                enemy[0] = 400;
                enemy[1] = 144;
                phone.press(Phone.SELECT);
            }
            assertEquals(hits, v[45]);
        }
        assertEquals(5, enemy[6] & 255);
        assertTrue(enemy[2] != 1);
        // Each shot costs 5 of var 38, hit or miss: three shots from 40 leave 25.
        assertEquals(ammo - 5 * (v[42] - shots), v[38]);
        boolean[] deathFrame = new boolean[1];
        // The death frame, field 4 equal to 5, may show only briefly, so every poll until state
        // 185 records whether it was seen.
        phone.waitUntil(() -> {
            deathFrame[0] |= enemy[4] == 5;
            return phone.state() == 185;
        }, "the death routine's flash");
        assertTrue(deathFrame[0]);
        assertEquals(0, enemy[2]);
        phone.waitUntil(() -> v[26] == 10, "the death routine to add 10 to var 26");
        // The data word at v[2] + 2 holds the index of a flag word, whose low bit the death
        // routine sets.
        assertEquals(1, phone.data()[phone.data()[v[2] + 2]] & 1);

        // From 50, damage 20 leaves 31; damage 40 then reaches state 300, and pressToExit ends the
        // game from there.
        v[27] = 50;
        phone.call("damagePlayer", 20);
        assertEquals(31, v[27]);
        phone.call("damagePlayer", 40);
        assertEquals(300, phone.state());
        phone.pressToExit(Phone.SELECT);
    }

    @Test
    public void theLockedPadRunsAgainAfterLeavingAndTheTriggerOnceThenTheTalkerAnswers() {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        short[][] entities = phone.entities();
        // Four steps north reach the pad, which sets var 44 to mode 1 and locks the target;
        // stepping off and back on runs it again, restoring mode 0.
        repeat(phone, Phone.UP, 4);
        phone.waitUntil(() -> v[44] == 1, "the pad to switch to mode 1");
        assertTrue((Boolean) phone.get("targetLocked"));
        phone.press(Phone.DOWN, Phone.UP);
        phone.waitUntil(() -> v[44] == 0, "the pad to switch back to mode 0");

        // Field 2 of entity 0 is zeroed to remove the enemy, then the player is placed at (500,
        // 144) facing heading 0, one step before the trigger.
        entities[0][2] = 0;
        v[7] = 0;
        v[8] = 500;
        v[9] = 144;
        phone.press(Phone.UP);
        // The trigger shows a text screen (90); after SELECT its routine sets mode 1, zeroes
        // entity 1's field 2, sets entity 2's to 1 and loads image 4.
        phone.waitFor(90);
        phone.press(Phone.SELECT);
        phone.waitUntil(() -> v[44] == 1 && phone.state() == 100, "the trigger's routine");
        assertEquals(0, entities[1][2]);
        assertEquals(1, entities[2][2]);
        assertNotNull(((Object[]) phone.get("images"))[4]);

        // Walks along heading 0 until var 16 reads 2, the value faceTheTalker expects facing the
        // talker, or var 8 passes 600.
        while (v[16] != 2 && v[8] < 600)
            phone.press(Phone.UP);
        assertEquals(2, v[16]);
        // The data word at v[2] + 1 counts talks; SELECT opens the talker's dialogue (150), which
        // raises it by one.
        int visits = phone.data()[v[2] + 1];
        phone.press(Phone.SELECT);
        phone.waitFor(150);
        assertEquals(visits + 1, phone.data()[v[2] + 1]);
    }

    @Test
    public void dialoguePagesShowPortraitColourEscapeAndNumber() {
        Phone phone = Phone.newGame();
        int[] v = phone.vars();
        char[][] grid = (char[][]) phone.get("textGrid");
        int[][] colours = (int[][]) phone.get("colorMarkers");
        // Grid and markers are read only once textDirty has cleared, after the page has been laid
        // out.
        phone.waitUntil(() -> !(Boolean) phone.get("textDirty"), "the first page");
        assertEquals("Welcome", new String(grid[0]));
        assertEquals("agent. ", new String(grid[1]));
        // Markers read as row, column and RGB colour: red from row 1 column 0, 'agent', then white
        // again from column 5.
        assertArrayEquals(new int[]{1, 0, 0xff0000}, colours[0]);
        assertArrayEquals(new int[]{1, 5, 0xffffff}, colours[1]);
        assertEquals(1, v[5]);

        // The second page prints this data word as a number, so writing 12 makes it begin '12%
        // rea'; rows wrap at seven characters, leaving 'dy' for the next.
        phone.data()[v[2] + 1] = 12;
        phone.press(Phone.SELECT);
        phone.waitUntil(() -> !(Boolean) phone.get("textDirty"), "the second page");
        assertEquals("12% rea", new String(grid[0]));
        assertEquals("dy     ", new String(grid[1]));
        assertArrayEquals(new int[]{0, 0, 0x00ff00}, colours[0]);
        assertEquals(0, v[5]);

        // Soft right ends the dialogue straight into play (100), setting var 5 to -1, without
        // returning to state 150.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(100);
        assertEquals(-1, v[5]);
        assertFalse(phone.state() == 150);
    }
}
