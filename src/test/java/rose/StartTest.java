/*
 * Checks the start-up path: the launch-count trial check, loading, both splash images and the
 * menu's wrapping index, and that a used-up trial keeps the game from starting. The trial counts
 * launches in its own record store, TrialOnLaunches; the second test writes 10 there before
 * launching again.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1 and 2: the start through the launch-count trial, and a trial that has ended. */
public class StartTest {
    @Test
    public void startShowsTheLoadingBarBothSplashImagesAndTheMenu() {
        Phone phone = Phone.launch();
        boolean[] splashShown = new boolean[2];
        // Polled during state 12: splashIndex marks which of the two images was on screen, so both
        // must have appeared before the menu.
        phone.waitUntil(() -> {
            if (phone.state() == 12 && phone.get("splashImage") != null)
                splashShown[phone.getInt("splashIndex")] = true;
            return phone.state() == 14 && phone.getInt("menuCount") == 7;
        }, "the menu");
        assertTrue(splashShown[0] && splashShown[1]);
        assertEquals(100, phone.getInt("loadProgress"));
        assertNotNull(phone.get("scriptCode"));
        assertNotNull(((Object[]) phone.get("images"))[2]);

        // Key 54 moves right like RIGHT and 52 left like LEFT; the index wraps over the seven
        // items, from 0 LEFT gives 6 and from 6 RIGHT gives 0.
        phone.press(Phone.RIGHT, 54);
        assertEquals(2, phone.getInt("menuIndex"));
        phone.press(Phone.LEFT, 52, Phone.LEFT);
        assertEquals(6, phone.getInt("menuIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.getInt("menuIndex"));
    }

    @Test
    public void anEndedTrialShowsItsOwnScreenAndTheGameNeverStarts() throws Exception {
        // This first launch provides the emulator and its in-memory stores; writing 10 into record
        // 1 uses up the allowance for the next launch.
        Phone.launch();
        RecordStore store = RecordStore.openRecordStore("TrialOnLaunches", true);
        ByteArrayOutputStream count = new ByteArrayOutputStream();
        new DataOutputStream(count).writeInt(10);
        store.setRecord(1, count.toByteArray(), 0, count.size());
        store.closeRecordStore();

        // MicroEmulator shows the canvas that the game sets current in its constructor at once,
        // so its thread may run on behind the trial's screen; nothing of it reaches the player.
        Phone phone = Phone.launch();
        // The canvas thread may still reach the menu, so the wait gives up to 11 seconds and
        // passes either way; the SELECT then must not start a game.
        long menuReached = System.currentTimeMillis() + 11000;
        phone.waitUntil(() -> phone.state() == 14 || System.currentTimeMillis() > menuReached, "");
        phone.display().keyPressed(Phone.SELECT);
        Phone.sleep(1000);
        assertTrue(phone.current() instanceof Form);
        assertFalse(((Canvas) phone.canvas).isShown());
        assertTrue(phone.state() <= 14);
        // The MIDlet's isMasTrialStarted stays false after an ended trial.
        assertEquals(false, phone.get(phone.midlet, "isMasTrialStarted"));
    }
}
