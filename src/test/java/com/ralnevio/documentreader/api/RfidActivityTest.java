/*
 * Tests RfidActivity, the chip-reading screen, under Robolectric. RfidScreen supplies the app's
 * callbacks, the reader defaults and a shadow IsoDep that answers from a fake chip. Each test
 * opens the activity through controller, delivers a tag-discovered intent or clicks a button, and
 * runs the main looper while the chip is read on a worker thread. It then checks the screen texts
 * and the completion actions, results and errors that the callback recorded. setUp builds a new
 * RfidScreen before every test, which resets the shared static settings and the reader singleton.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import model.RecognitionResults;

/**
 * The Config line makes ChipIsoDep replace IsoDep's transceive for every test in the class, so
 * every APDU goes to RfidScreen's chip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfidScreen.ChipIsoDep.class)
public class RfidActivityTest {
    private static final String READ_FAILED = "Chip reading failed\n";
    private RfidScreen app;
    /**
     * Holds the activity opened last, so tests can deliver further intents to it and drive its
     * lifecycle.
     */
    private ActivityController<RfidActivity> controller;

    @Before
    public void setUp() {
        app = new RfidScreen();
    }

    private RfidActivity open(boolean nfcOn) {
        controller = Robolectric.buildActivity(RfidActivity.class).create();
        // The adapter's state is set between create and start, so it is already in place when the
        // activity starts and resumes.
        shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(nfcOn);
        return controller.start().resume().visible().get();
    }

    private RfidActivity readTag() {
        RfidActivity activity = open(true);
        // Delivers the tag the way the system does: as a new intent to the running activity.
        controller.newIntent(RfidScreen.tagDiscovered());
        // Returns once a completion action arrives or the status layout shows. A successful read
        // reports its action only after a further 300 ms, so callers idle for that.
        RfidScreen.idleUntil(() -> !app.actions.isEmpty() || activity.findViewById(R.id.statusLayout).isShown());
        return activity;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensAskingToPlaceThePhoneOrTheReader() {
        RfidActivity activity = open(true);
        assertEquals("Place your phone on the document", RfidScreen.text(activity, R.id.rfidMessage));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // The activity registers itself for foreground dispatch of ACTION_TECH_DISCOVERED, limited
        // to the IsoDep technology.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, shadowOf(adapter).getFilters()[0].getAction(0));
        assertEquals(IsoDep.class.getName(), shadowOf(adapter).getTechLists()[0][0]);

        // In external reader mode with a BLE device, the message names the reader instead, and NFC
        // being off does not change it.
        RfidSettings.externalReaderMode = true;
        DocumentReader.getInstance().bleDevice = new BLEWrapper(50, null);
        RuntimeEnvironment.setQualifiers("+night");
        activity = open(false);
        assertEquals("Place the document on the 1110 reader", RfidScreen.text(activity, R.id.rfidMessage));
    }

    @Test
    public void failedRequirementEndsWithCode4AndTheCheckMessage() {
        // Without the NFC permission, the activity finishes during create and reports action 4
        // with error code 600.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.NFC);
        assertTrue(Robolectric.buildActivity(RfidActivity.class).create().get().isFinishing());
        assertEquals("[4]", app.actions.toString());
        assertEquals(600, app.error.code);
        assertEquals("android.permission.NFC permission is missing in the AndroidManifest.xml", app.error.message);

        // The RfidScreen callback records every completion, so actions accumulate across
        // activities; the missing NFC hardware adds a second 4.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(RfidActivity.class).create();
        assertEquals("[4, 4]", app.actions.toString());
        assertTrue(app.error.message.startsWith("Please, turn on parameter uvTorchEnable"));
    }

    @Test
    public void phoneReadEndsWithCode0AndTheChipData() {
        RfidActivity activity = readTag();
        assertEquals("Chip read", RfidScreen.text(activity, R.id.rfidMessage));
        // The bar reaches 100 straight away, but the completion waits: nothing is reported until
        // 300 ms of looper time pass.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressHorizontal)).getProgress());
        assertTrue(app.actions.isEmpty());
        idleFor(300);
        assertEquals("[0]", app.actions.toString());
        assertNull(app.error);
        assertEquals(RfidScreen.MRZ, RfidScreen.fieldText(app.results, 1));
        assertEquals("ANNA MARIA ERIKSSON", RfidScreen.fieldText(app.results, 11));
        RfidScreen.idleUntil(() -> app.events.size() == 4); // progress reaches the app on a worker thread
        assertEquals("[started, progress 33%, progress 66%, progress 100%]", app.events.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonRetryableFailureEndsWithCode4AndTheErrorText() {
        // With no chip, the shadow answers every APDU with the status 6A82. The activity treats
        // this as final: one action 4, with the same text shown on screen.
        RfidScreen.ChipIsoDep.chip = null;
        RfidActivity activity = readTag();
        idleFor(300);
        assertEquals("[4]", app.actions.toString());
        assertEquals(READ_FAILED + "The chip answered 6A82.", app.error.message);
        assertEquals(app.error.message, RfidScreen.text(activity, R.id.rfidMessage));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryableFailureShowsTheErrorAndReadsAgainAfterTheRetryDelay() {
        // With skipping off, the skip button stays hidden. An absent chip makes the read fail in a
        // way the activity retries, and it reports a retry with error code 2.
        RfidSettings.skipEnabled = false;
        RfidScreen.ChipIsoDep.chip.setPresent(false);
        RfidActivity activity = readTag();
        assertEquals(READ_FAILED + "The chip was moved away.", RfidScreen.text(activity, R.id.rfidMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.skipButton).getVisibility());
        assertTrue(app.events.contains("retry 2"));

        RfidScreen.ChipIsoDep.chip.setPresent(true);
        // Putting the chip back and letting the retry delay from the resources pass starts a
        // second read, which then succeeds.
        idleFor(activity.getResources().getInteger(R.integer.retry_delay));
        RfidScreen.idleUntil(() -> "Chip read".equals(RfidScreen.text(activity, R.id.rfidMessage)));
        idleFor(300);
        assertEquals("[0]", app.actions.toString());
        assertEquals(RfidScreen.MRZ, RfidScreen.fieldText(app.results, 1));
    }

    @Test
    public void aTagFoundDuringTheRetryDelayIsReadOnce() {
        // A new tag arrives while the retry is pending. Even after 5 s more, only one completion
        // is reported, so the pending retry does not start another read.
        RfidScreen.ChipIsoDep.chip.setPresent(false);
        RfidActivity activity = readTag();
        RfidScreen.ChipIsoDep.chip.setPresent(true);
        controller.newIntent(RfidScreen.tagDiscovered());
        RfidScreen.idleUntil(() -> !app.actions.isEmpty());
        idleFor(5000);
        assertEquals("[0]", app.actions.toString());
        assertEquals("Chip read", RfidScreen.text(activity, R.id.rfidMessage));
    }

    @Test
    public void externalReaderReadGoesThroughTheWholeChain() {
        RfidSettings.externalReaderMode = true;
        // The BLE reader gets the chip while the phone's chip is null. A read through the phone
        // would fail with 6A82, so a success shows the read went through the reader.
        BLEWrapper reader = new BLEWrapper(80, RfidScreen.ChipIsoDep.chip);
        DocumentReader.getInstance().bleDevice = reader;
        RfidScreen.ChipIsoDep.chip = null;
        RfidActivity activity = open(false);
        assertEquals(activity.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.progressDialog.isVisible());
        assertEquals("Place the document on the 1120 reader", RfidScreen.text(activity, R.id.rfidMessage));
        // The battery drawable's level is the reader's charge times 100: a charge of 80 gives
        // 8000.
        assertEquals(8000, ((ImageView) activity.findViewById(R.id.ivBatteryLevel)).getDrawable().getLevel());
        // The activity relaunches itself with only FLAG_ACTIVITY_SINGLE_TOP set, and delivering
        // that intent back starts the read.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, relaunch.getFlags());

        controller.newIntent(relaunch);
        RfidScreen.idleUntil(() -> !app.actions.isEmpty());
        idleFor(300);
        assertEquals("[0]", app.actions.toString());
        assertEquals("ANNA MARIA ERIKSSON", RfidScreen.fieldText(app.results, 11));
        // The reader keeps polling after the activity finishes and stops only when the activity is
        // destroyed.
        assertTrue(activity.isFinishing() && reader.isPolling());
        controller.pause().stop().destroy();
        assertFalse(reader.isPolling());
    }

    @Test
    public void skipEndsWithCode3() {
        // Skip reports action 3 with no error.
        open(true).findViewById(R.id.skipButton).performClick();
        assertEquals("[3]", app.actions.toString());
        assertNull(app.error);
    }

    @Test
    public void settingsButtonOpensNfcSettingsAndFollowsTheNfcState() {
        RfidActivity activity = open(false);
        View settings = activity.findViewById(R.id.btSettingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The button follows broadcasts of the adapter's state: hidden once NFC is on, shown again
        // once it is off. The looper must run before the receiver sees each broadcast.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, settings.getVisibility());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.getVisibility());
    }

    @Test
    public void backClearsTheReader() {
        DocumentReader reader = DocumentReader.getInstance();
        // Back clears the callback, the results and the scenario, leaves the reader not ready, and
        // reports no action.
        reader.results = reader.scenario = new RecognitionResults();
        RfidActivity activity = open(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(reader.readerConfig.completionCallback);
        assertNull(reader.results);
        assertNull(reader.scenario);
        assertFalse(reader.isReady());
        assertTrue(app.actions.isEmpty());
    }

    @Test
    public void readingTimeoutEndsWithFinishWithErrorCode6() {
        RecognitionResults known = new RecognitionResults();
        DocumentReader.getInstance().scenario = known;
        // A 1000 ms timeout, and a closed gate that holds back the chip's first answer.
        DocumentReader.getInstance().readerConfig.rfidConfig.timeout = 1000;
        RfidScreen.ChipIsoDep.gate = new CountDownLatch(1);
        RfidActivity activity = open(true);
        controller.newIntent(RfidScreen.tagDiscovered());
        // The timeout fires while the chip is still held: action 6, carrying the scenario's
        // results.
        idleFor(1000);
        assertEquals("[6]", app.actions.toString());
        assertEquals("Rfid reader timeout", app.error.message);
        assertEquals(known, app.results);
        assertTrue(activity.isFinishing());

        // Opening the gate lets the worker finish. Running the looper for the full 5 s wait then
        // shows the late read adds no second action.
        RfidScreen.ChipIsoDep.gate.countDown();
        RfidScreen.idleUntil(() -> false);
        assertEquals("[6]", app.actions.toString());
    }
}
