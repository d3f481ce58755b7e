/*
 * Stand-in for the launch-count trial service. It allows 10 launches (ALLOWED_LAUNCHES), counted in
 * a record store of its own; after that the MIDlet gets the trial's own screen and nothing else.
 */
package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
    public static final int ALLOWED_LAUNCHES = 10;

    /** Record 1 of this store holds the launches counted so far, as one int. */
    public static final String STORE_NAME = "TrialOnLaunches";

    private TrialOnLaunches() {
    }

    /** True once the allowance is used up; the MIDlet's display then shows the trial's end. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (launches() < ALLOWED_LAUNCHES) {
            return false;
        }
        Form ended = new Form("Trial");
        ended.append("The trial has ended.");
        Display.getDisplay(midlet).setCurrent(ended);
        return true;
    }

    /** Counts this launch. */
    public static void setIsCheckedExpiration() {
        int count = launches() + 1;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(count);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int launches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                return store.getNumRecords() == 0 ? 0
                        : new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return ALLOWED_LAUNCHES;
        }
    }
}
