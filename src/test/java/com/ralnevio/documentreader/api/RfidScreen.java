/*
 * Sets up the app's side and the phone's side for RfidActivity's tests. The constructor resets the
 * reader singleton and the static settings, grants the NFC permission and feature, and installs
 * callbacks that record completion actions and controller events into public lists the tests read.
 * ChipIsoDep makes an IsoDep tag pass APDUs to a DocumentChip holding data groups 1 and 11, or
 * answer 6A82 when there is no chip. The static helpers build a tag intent, run the main looper
 * until a condition holds, and read texts and fields back.
 */
package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevio.documentreader.api.ble.DocumentChip;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import controller.ReaderController;
import errors.ReaderError;
import exceptions.RetryResult;
import model.RecognitionResults;
import model.TextField;
import results.Progress;

/** The app's and the phone's part around RfidActivity, for its tests and start. */
public class RfidScreen {
    public static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    /** The phone's NFC: an IsoDep tag passes APDUs to this chip (null: a card without the document application). */
    @Implements(IsoDep.class)
    public static class ChipIsoDep extends ShadowIsoDep {
        /**
         * Both fields are volatile because tests set them on the test thread while transceive runs
         * on the reading thread.
         */
        public static volatile DocumentChip chip;
        /** While set and closed, the chip does not answer. */
        public static volatile CountDownLatch gate;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) throws IOException {
            // Each field is read once into a local, so a change from the test thread between the
            // check and the use cannot bring in a null.
            CountDownLatch wait = gate;
            if (wait != null) {
                try {
                    wait.await();
                } catch (InterruptedException e) {
                    // transceive may only throw IOException, so an interrupt while waiting ends
                    // the exchange as an I/O failure.
                    throw new IOException(e);
                }
            }
            DocumentChip current = chip;
            return current == null ? new byte[]{0x6A, (byte) 0x82} : current.transceive(apdu);
        }
    }

    /** What the app was told. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Completion actions in order of arrival. results and error hold only those of the latest
     * completion.
     */
    public final List<Integer> actions = new ArrayList<>();
    public RecognitionResults results;
    public ReaderError error;

    /** Defaults for the reader and its settings, the app's callbacks, and a chip with DG1 and DG11. */
    public RfidScreen() {
        Map<Integer, String> groups = new LinkedHashMap<>();
        groups.put(1, MRZ);
        groups.put(11, "ANNA MARIA ERIKSSON");
        // Every instance gets a new chip and no gate, since both are static and an earlier test
        // may have changed them.
        ChipIsoDep.chip = new DocumentChip(groups);
        ChipIsoDep.gate = null;
        RfidSettings.externalReaderMode = false;
        RfidSettings.skipEnabled = true;
        RfidSettings.orientation = 0;
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // animations off (as in the phone's developer options): their frames do not move the clock, so the
        // screen's delays run only when a test lets time pass
        ValueAnimator.setDurationScale(0f);
        // the phone: NFC hardware, and the manifest's NFC permission granted on install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        DocumentReader reader = DocumentReader.getInstance();
        reader.bleDevice = null;
        reader.results = null;
        reader.scenario = null;
        // A new RfidConfig drops a timeout set by an earlier test.
        reader.readerConfig.rfidConfig = new RfidConfig();
        reader.readerConfig.completionCallback = (action, result, error) -> {
            // Each completion appends its action and overwrites results and error, so a success
            // after a failure leaves error null.
            actions.add(action);
            results = result;
            this.error = error;
        };
        reader.rfidController = new ReaderController() {
            @Override
            public void notifyReadingStarted() {
                events.add("started");
            }

            @Override
            public void notifyProgress(Progress progress) {
                events.add("progress " + progress);
            }

            @Override
            public void notifyRetry(RetryResult retry) {
                events.add("retry " + retry.errorCode);
            }
        };
    }

    public static Intent tagDiscovered() {
        // A mock tag with the single technology ISO_DEP, which matches the dispatch filter the
        // activity registers; its extras bundle is empty.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Runs the main looper until the condition holds (the chip is read on a worker thread), for at most 5 s of
     * real time; the clock stays (Thread.sleep would advance it). */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms each, about 5 s in all. idle runs the tasks due now without
        // moving the looper's clock.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000L);
        }
        // One last idle runs whatever the step that made the condition true has posted. With a
        // condition that never holds, the helper is a fixed wait of about 5 s.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(RfidActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts shown on the screen, top to bottom. */
    public static List<String> shownTexts(View view, List<String> into) {
        // Walks the tree depth first, parent before children and children in index order. It adds
        // only shown TextViews with non-empty text, and fills and returns into.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    public static String fieldText(RecognitionResults results, int dataGroup) {
        // Returns the first value of the first field whose type equals the data group, or null
        // when no field matches. A matching field with no values would throw.
        for (TextField field : results.textResult.fields) {
            if (field.fieldType == dataGroup) {
                return field.values.get(0).value;
            }
        }
        return null;
    }
}
