/*
 * Reaches the in-game list, the talker's yes/no box, the trigger's scripted effects, the
 * game-ending list rows and the save record from live play. Results are read through reflected
 * canvas fields and, for the save, by parsing record store 's' byte by byte. The helpers
 * faceTheTalker and talk share setup: the first places the player in front of the talker, the
 * second opens its dialogue up to the box, so talk needs the player placed first.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 12 to 14: lists and the yes/no box, the scripted effects, and the save record. */
public class ScriptTest {
    /**
     * Each list row keeps a string index in its second slot; the canvas's readString turns it into
     * the label's chars.
     */
    static String label(Phone phone, int row) {
        short[][] rows = (short[][]) phone.get("listEntries");
        return new String((char[]) phone.call("readString", rows[row][1]));
    }

    /** Puts the player in mode 1 facing the talker from 76 pixels, with the enemy gone. */
    static void faceTheTalker(Phone phone) {
        int[] v = phone.vars();
        // Field 2 zeroed for entity 0 and set to 1 for entity 2: the enemy removed and the talker
        // present.
        phone.entities()[0][2] = 0;
        phone.entities()[2][2] = 1;
        v[44] = 1;
        v[7] = 0;
        v[8] = 580;
        v[9] = 144;
        // One step along heading 0 from x 580 brings the talker into reach, which var 16 shows as
        // 2.
        phone.press(Phone.UP);
        assertEquals(2, v[16]);
    }

    /** Talks to the talker and reads both pages of its dialogue, up to the yes/no box. */
    static void talk(Phone phone) {
        phone.press(Phone.SELECT);
        phone.waitFor(150);
        phone.press(Phone.SELECT, Phone.SELECT);
        // The talker has two pages; the second SELECT opens the box, so the wait is on dialogOpen
        // rather than a state.
        phone.waitUntil(() -> (Boolean) phone.get("dialogOpen"), "the yes/no box");
    }

    @Test
    public void listsKeepRowsUpToTheLevelMoveTheBarAndTheYesNoBoxAnswers() {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        // Soft left opens the list, state 195; var 29 holds its row count, five here, the last
        // labelled 'The end'.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(195);
        assertEquals(5, v[29]);
        assertEquals("The end", label(phone, 4));
        // Key 56 moves the cursor down like DOWN and key 50 up like UP, while soft right leaves
        // it; key 53 then picks the row under the cursor, which returns to play.
        phone.press(Phone.DOWN, Phone.DOWN, 56);
        assertEquals(3, phone.getInt("listCursor"));
        phone.press(Phone.UP, 50, Phone.SOFT_RIGHT);
        assertEquals(1, phone.getInt("listCursor"));
        phone.press(Phone.UP, Phone.UP, 53);
        phone.waitFor(100);

        // With var 19 set to 1 the list keeps a sixth row, labelled 'Bonus'.
        v[19] = 1;
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(195);
        assertEquals(6, v[29]);
        assertEquals("Bonus", label(phone, 5));
        phone.press(Phone.SELECT);
        phone.waitFor(100);

        faceTheTalker(phone);
        talk(phone);
        // Var 18 is -1 until answered; DOWN, UP, DOWN, SELECT answers 2, and within three frames
        // the box has closed to play.
        assertEquals(-1, v[18]);
        phone.press(Phone.DOWN, Phone.UP, Phone.DOWN, Phone.SELECT);
        assertEquals(2, v[18]);
        phone.frames(3);
        assertEquals(100, phone.state());

        // The second talk is answered with soft left, storing 1 in var 18 and opening a two-row
        // list ending in 'The end'.
        talk(phone);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(195);
        assertEquals(1, v[18]);
        assertEquals(2, v[29]);
        assertEquals("The end", label(phone, 1));
        short[] scores = (short[]) phone.get("listScores");
        // listScores pairs with the rows: 6 for the first and 32767, the largest short, for 'The
        // end'.
        assertEquals(6, scores[0]);
        assertEquals(32767, scores[1]);
    }

    @Test
    public void theTriggerTurnsWalksBackShakesSetsATileAndShowsATextThenGivingUpEndsTheGame() {
        Phone phone = Phone.toMenu();
        int[] v = phone.vars();
        Set<Integer> states = new HashSet<>();
        phone.press(Phone.SELECT);
        phone.waitFor(90);
        phone.press(Phone.SELECT);
        // Every polled state is collected, so the short-lived state 201 during the new game's
        // start can be asserted after it has passed.
        phone.waitUntil(() -> {
            states.add(phone.state());
            return phone.state() == 150;
        }, "the opening dialogue");
        assertTrue(states.contains(201));
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.waitFor(100);

        // The same placement as the trigger test in PlayTest; the polls then collect states 190,
        // 160 and 170 and any nonzero bobOffset before the text screen (90).
        phone.entities()[0][2] = 0;
        v[7] = 0;
        v[8] = 500;
        v[9] = 144;
        boolean[] shaken = new boolean[1];
        phone.press(Phone.UP);
        phone.waitUntil(() -> {
            states.add(phone.state());
            shaken[0] |= phone.getInt("bobOffset") != 0;
            return phone.state() == 90;
        }, "the trigger's text screen");
        assertTrue(states.contains(190) && states.contains(160) && states.contains(170) && shaken[0]);
        assertEquals(0, v[7]);
        assertEquals(15, v[10]);
        assertEquals(500, v[8]);
        assertEquals(12, v[11]);
        assertEquals(3, ((byte[][]) phone.get("tileMap"))[3][20]);
        assertEquals(1, phone.getInt("phase"));
        assertTrue(new String((char[]) phone.get("textChars")).startsWith("About"));
        phone.press(Phone.SELECT);
        phone.waitUntil(() -> v[44] == 1 && phone.state() == 100, "mode 1");

        // Soft left and three DOWNs pick the fourth list row, which ends the game at state 300;
        // pressToExit shows UP closes it.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitFor(300);
        phone.pressToExit(Phone.UP);
    }

    @Test
    public void theEndShowsToBeContinuedAndSelectExits() {
        Phone phone = Phone.play();
        // Four DOWNs pick the fifth row, 'The end', leading to state 350, from which SELECT exits.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitFor(350);
        phone.pressToExit(Phone.SELECT);
    }

    @Test
    public void exitFadesOutThenEndsTheGame() {
        Phone phone = Phone.play();
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN);
        // Only a press is sent: the exit row fades out through state 202 and ends the MIDlet with
        // no further key.
        phone.display().keyPressed(Phone.SELECT);
        phone.waitFor(202);
        phone.waitUntil(() -> !(Boolean) phone.get("running"), "the game to exit");
    }

    @Test
    public void saveWritesVarsDataRangesAndEntitiesAndLoadReadsThemBack() throws Exception {
        Phone phone = Phone.play();
        int[] v = phone.vars();
        char[] data = phone.data();
        // flags is the data index stored at v[2] + 2; writing 5 into that word checks that the
        // save carries it.
        int flags = data[v[2] + 2];
        phone.press(Phone.UP);
        phone.entities()[0][0] = 333;
        data[flags] = 5;
        phone.press(Phone.SOFT_LEFT, Phone.SELECT);
        phone.waitFor(100);

        // Record 1 of store 's' is read as an int, a boolean, a byte, 68 var ints, five shorts
        // from data[v[2]], a short equal to data[flags] and three more, a byte read as 1, then 16
        // shorts per entity.
        RecordStore store = RecordStore.openRecordStore("s", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.readInt();
        record.readBoolean();
        record.readByte();
        int[] saved = new int[68];
        for (int i = 0; i < saved.length; i++)
            saved[i] = record.readInt();
        assertEquals(132, saved[9]);
        assertEquals(v[2], saved[2]);
        for (int i = 0; i < 5; i++)
            assertEquals(data[v[2] + i], record.readShort());
        assertEquals(5, record.readShort());
        for (int i = 0; i < 3; i++)
            record.readShort();
        assertEquals(1, record.read());
        assertEquals(333, record.readShort());
        // 333 was entity 0's first short; the other 63 shorts of four 16-short entities, 126
        // bytes, are skipped, and -1 shows nothing follows.
        record.skipBytes((4 * 16 - 1) * 2);
        assertEquals(-1, record.read());

        // Position, entity and flag word are changed after saving, so loading through the list's
        // second row proves each is restored.
        v[9] = 144;
        phone.entities()[0][0] = 400;
        data[flags] = 0;
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
        phone.waitFor(100);
        assertEquals(132, v[9]);
        assertEquals(333, phone.entities()[0][0]);
        assertEquals(5, data[flags]);
    }
}
