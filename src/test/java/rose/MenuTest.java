/*
 * Drives the main menu with real key presses through Phone and checks, via reflected fields of the
 * running game, where each item leads: New game's intro and script start, Continue with and
 * without a save, the password box, the Help, About and Credits screens, and Exit. Each test
 * launches the MIDlet again through Phone.toMenu. Progress is followed by waiting on gameState
 * values (14 menu, 90 text screen, 150 opening dialogue, 100 play) and then asserting on gameVars,
 * entities and the text buffer.
 */
package rose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3 to 7: the main menu's items. */
public class MenuTest {
    /**
     * trim strips leading and trailing chars up to a space, including zero chars left in the
     * buffer, so startsWith sees the first word of the shown text.
     */
    static String text(Phone phone) {
        return new String((char[]) phone.get("textChars")).trim();
    }

    /**
     * Steps right one item at a time until menuIndex equals the wanted item, then selects it; the
     * item must be one the menu reaches, or the loop does not end.
     */
    static void choose(Phone phone, int item) {
        while (phone.getInt("menuIndex") != item)
            phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
    }

    @Test
    public void newGameScrollsTheIntroThenRunsTheScriptFromItsStart() {
        Phone phone = Phone.toMenu();
        phone.press(Phone.SELECT);
        phone.waitFor(90);
        assertTrue(text(phone).startsWith("Intro"));
        // Soft left leaves the intro text; the script then runs from its start and shows the
        // opening dialogue, state 150.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(150);
        // The script's start leaves the heading at 90 degrees in the game's fixed point (degrees
        // shifted left 10 bits) and four entities loaded.
        assertEquals(90 << 10, phone.vars()[7]);
        assertEquals(1, phone.vars()[14]);
        assertEquals(4, phone.entities().length);
    }

    @Test
    public void continueStartsANewGameWithoutASaveAndResumesTheSaveWithOne() {
        Phone phone = Phone.toMenu();
        // With no save yet, Continue acts as New game: intro text (90), opening dialogue (150),
        // then two SELECTs into play (100).
        choose(phone, 1);
        phone.waitFor(90);
        phone.press(Phone.SELECT);
        phone.waitFor(150);
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.waitFor(100);
        // One step forward moves var 9 from 144 to 132, a value a new game does not start with, so
        // the reload below can be told apart.
        phone.press(Phone.UP);
        assertEquals(132, phone.vars()[9]);
        // Soft left opens the in-game list and SELECT on its first row saves, writing the record
        // the second launch reads.
        phone.press(Phone.SOFT_LEFT, Phone.SELECT);
        phone.waitFor(100);

        // The second launch runs in the same emulator, whose in-memory record store still holds
        // that save.
        Phone again = Phone.toMenu();
        choose(again, 1);
        boolean[] intro = new boolean[1];
        // Polled every 10 ms: intro[0] remembers any poll that saw the intro or dialogue states,
        // and the wait ends only when play shows the saved position.
        again.waitUntil(() -> {
            intro[0] |= again.state() == 90 || again.state() == 150;
            return again.state() == 100 && again.entities() != null && again.vars()[9] == 132;
        }, "the saved game");
        // Ten more frames confirm the game stays in play instead of moving on to an intro.
        again.frames(10);
        assertEquals(100, again.state());
        assertFalse(intro[0]);
    }

    @Test
    public void passwordRefusesAWrongCodeGoesBackAndStartsTheGameWithAValidOne() {
        Phone phone = Phone.toMenu();
        choose(phone, 2);
        TextBox box = (TextBox) phone.current();
        // A five-digit code is refused: OK leads to state 500, three more frames show it holds
        // there, and SELECT returns to the menu.
        box.setString("12345");
        phone.display().commandAction((Command) phone.get("okCommand"), box);
        phone.waitFor(500);
        phone.frames(3);
        assertEquals(500, phone.state());
        phone.press(Phone.SELECT);
        phone.waitFor(14);

        // The menu kept item 2, so SELECT reopens the box; its Back command must return to the
        // menu with the canvas current again.
        phone.press(Phone.SELECT);
        box = (TextBox) phone.current();
        phone.display().commandAction((Command) phone.get("backCommand"), box);
        phone.waitUntil(() -> phone.state() == 14 && phone.current() == phone.canvas, "the menu");

        phone.press(Phone.SELECT);
        box = (TextBox) phone.current();
        // MicroEmulator's numeric box takes at most ten digits (it checks them with
        // Integer.parseInt), so the 45 digits go straight into the box's text field.
        Object field = phone.get(box, "tf");
        // Nine groups of five digits, 45 in all.
        phone.set(field, "field", "73120" + "04120" + "14120" + "24120" + "34120" + "63120" + "54120"
                + "25120" + "63120");
        phone.display().commandAction((Command) phone.get("okCommand"), box);
        // The code is accepted: the game goes to the intro text with the variables the code
        // carries already set.
        phone.waitFor(90);
        int[] vars = phone.vars();
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 0, 7}, Arrays.copyOfRange(vars, 20, 27));
        assertEquals(12, vars[43]);
        assertEquals(0, vars[46]);
        assertTrue(text(phone).startsWith("Intro"));
    }

    @Test
    public void helpAboutAndCreditsShowTheirTextsAndAKeyReturnsToTheMenu() {
        Phone phone = Phone.toMenu();
        String[] titles = {"Help", "About", "Credits"};
        int[] keys = {Phone.SELECT, Phone.SOFT_LEFT, Phone.SOFT_RIGHT};
        for (int i = 0; i < 3; i++) {
            // Items 3 to 5 each open a text screen titled as listed, and each is left with a
            // different key, SELECT, soft left or soft right, back to state 14.
            choose(phone, 3 + i);
            phone.waitFor(90);
            assertTrue(text(phone).startsWith(titles[i]));
            phone.press(keys[i]);
            phone.waitFor(14);
        }
    }

    @Test
    public void exitDestroysTheMidlet() {
        Phone phone = Phone.toMenu();
        phone.press(Phone.LEFT);
        // Only a press is sent, as in pressToExit, since the MIDlet ends before a release would be
        // handled.
        phone.display().keyPressed(Phone.SELECT);
        // Ending the MIDlet replaces the emulator's current MIDlet and leaves the canvas's running
        // flag false.
        phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, "the MIDlet to end");
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(false, phone.get("running"));
    }
}
