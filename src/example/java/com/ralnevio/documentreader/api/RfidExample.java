package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ProgressBar;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.DocumentChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import controller.ReaderController;
import model.TextField;
import results.Progress;

/**
 * Starts the RFID screen under Robolectric, once reading a chip through the phone's NFC and once through the
 * external BLE reader stand-in, printing what the screen shows and what the app is told:
 * mvn -q -Pstart test -Dtest=RfidExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfidScreen.ChipIsoDep.class)
public class RfidExample {
    @Test
    public void start() {
        new RfidScreen(); // the phone: NFC hardware and permission; a chip with DG1 and DG11 for its NFC
        prepareTheReader();

        System.out.println("== phone NFC");
        ActivityController<RfidActivity> phone = Robolectric.buildActivity(RfidActivity.class).create();
        // NFC is switched on in the adapter's shadow after create but before start and resume, so
        // the screen finds it on when it resumes.
        shadowOf(NfcAdapter.getDefaultAdapter(phone.get())).setEnabled(true);
        RfidActivity activity = phone.start().resume().visible().get();
        show(activity);
        System.out.println("[phone] a document's chip is held to the phone");
        // The tag arrives the way Android delivers it to a running activity, as a new intent.
        phone.newIntent(RfidScreen.tagDiscovered());
        finish(activity);

        System.out.println("== external BLE reader");
        prepareTheReader();
        // The chip holds only data group 1; a TreeMap keeps any groups in ascending number.
        Map<Integer, String> groups = new TreeMap<>();
        groups.put(1, "I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        RfidSettings.externalReaderMode = true;
        DocumentReader.getInstance().bleDevice = new BLEWrapper(80, new DocumentChip(groups));
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false); // the reader works with the phone's NFC off
        ActivityController<RfidActivity> ble = Robolectric.buildActivity(RfidActivity.class);
        activity = ble.setup().get(); // connects the reader: battery, MTU, polling, card, parameters, power on, ATR
        show(activity);
        // Robolectric only records the relaunch the screen asks for; delivering it back through
        // the same controller's newIntent lets the read continue.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        System.out.println("[reader] answer to reset received; the screen relaunches itself: " + relaunch);
        ble.newIntent(relaunch);
        finish(activity);
    }

    /** The app's part: what it sets before opening the screen. */
    private static void prepareTheReader() {
        DocumentReader reader = DocumentReader.getInstance();
        reader.readerConfig.completionCallback = (action, results, error) -> {
            System.out.println("[app] completion: action " + action + ", error " + error);
            if (results != null) {
                // Each field prints its fieldType as the data-group number, followed by its first
                // value.
                for (TextField field : results.textResult.fields) {
                    System.out.println("[app]   DG" + field.fieldType + ": " + field.values.get(0).value);
                }
            }
        };
        // Only reading start and progress are overridden, so only those two notifications print.
        reader.rfidController = new ReaderController() {
            @Override
            public void notifyReadingStarted() {
                System.out.println("[app] reading started");
            }

            @Override
            public void notifyProgress(Progress progress) {
                System.out.println("[app] progress " + progress);
            }
        };
    }

    private static void finish(RfidActivity activity) {
        RfidScreen.idleUntil(() -> activity.findViewById(R.id.statusLayout).isShown());
        show(activity);
        // The extra 300 ms lets anything the screen posts after showing its status run before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("[screen] finishing: " + activity.isFinishing());
    }

    private static void show(RfidActivity activity) {
        ProgressBar progress = activity.findViewById(R.id.progressHorizontal);
        // Prints the window's shown texts, plus the horizontal progress percentage while that bar
        // is visible.
        System.out.println("[screen] " + RfidScreen.shownTexts(activity.getWindow().getDecorView(), new ArrayList<>())
                + (progress.isShown() ? " progress " + progress.getProgress() + "%" : ""));
    }
}
