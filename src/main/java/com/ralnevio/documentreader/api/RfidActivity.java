/*
 * Runs the RFID chip-reading screen, which takes a chip either from the phone's NFC adapter or
 * from an external Bluetooth reader and shows the progress and outcome. NFC tags arrive through
 * onNewIntent. On the BLE side, onMtuChanged starts polling, onParametersResponse powers the
 * reader on, and onReceivedATRResponse stores a BleDeviceTag in the view model and relaunches this
 * activity as single-top, so the same onNewIntent path runs. handleNfcIntent hands the tag to
 * RfidViewModel.startReading, and LiveData observers feed processing state, messages, progress,
 * results and timeouts back to the views. A retryable result schedules restartReading on the
 * shared handler; any other result shows a status overlay and finishes through DocumentReader
 * after a short delay.
 */
package com.ralnevio.documentreader.api;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.internal.utils.NfcUtils;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import adapter.BleEventAdapter;
import bletag.BleDeviceTag;
import callback.BleCallback;
import exceptions.ProcessingException;
import exceptions.RetryResult;
import messages.ErrorMessages;
import scenario.ScenarioUtils;
import util.AppLog;
import util.PermissionUtils;
import util.ThemeUtils;
import viewmodel.ReaderEvent;
import viewmodel.RfidViewModel;
import viewmodel.RfidViewModelFactory;

import results.ProcessingResult;
import results.Progress;

/**
 * The class never declares bleWrapper, handler, progressDialog, moduleName, restarted or
 * connectedOnce; they come from the BaseReaderActivity chain and are shared with it.
 */
public class RfidActivity extends BaseReaderActivity {
    private Button settingsButton;
    private ImageButton skipButton;
    private ProgressBar progressBar;
    private LinearLayout resultPanel;
    private TextView messageText;
    private ImageView batteryView;
    private ImageView bluetoothIcon;
    private RelativeLayout statusOverlay;
    private TextView retryText;

    /**
     * Mirrors the view model's processing LiveData. While it is true, startIconAnimation returns
     * without doing anything.
     */
    private boolean processing;
    private ImageView cardImage;
    private ImageView backgroundImage;

    private ImageView statusIcon;

    private RfidViewModel viewModel;
    /**
     * A single Runnable instance is kept so that setProcessing can cancel, through
     * removeCallbacks, a retry posted earlier by onProcessingFinished.
     */
    private final Runnable retryRunnable = this::restartReading;
    /**
     * One worker thread for the activity's lifetime, used only by updateProgress.
     */
    private final Executor progressDispatcher = Executors.newSingleThreadExecutor();

    /**
     * Null on devices without NFC hardware; isNfcEnabled treats null as disabled.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Starts true. It is set false when a BLE device connects, when the MTU changes, when a new
     * intent arrives and when reading begins. It is set true on skip, on back, on a failed
     * requirement check and on a non-retryable result.
     */
    public boolean shouldStopPolling = true;

    @Override
    protected void completeUsingBleDevice() {
        AppLog.debug("completeUsingBleDevice: isNeedToStopPolling=" + shouldStopPolling);
        // Polling is stopped only once a path has marked the session finished; otherwise it is
        // left running when the base class completes.
        if (bleWrapper != null && shouldStopPolling) {
            AppLog.debug("Stop polling");

            bleWrapper.stopPolling();
        }
        super.completeUsingBleDevice();
    }

    @Override
    protected BleCallback getBleCallback() {
        return bleCallback;
    }

    private TextView hintText;
    private View hintView;

    /**
     * Returns at once while the phone's NFC is enabled, so the external reader is not started in
     * that state. If the MTU is already at maximum, it calls onMtuChanged(512) directly, which
     * starts polling without a new request; otherwise it asks the reader for the maximum.
     */
    private void ensureMtuNegotiated() {
        if (isNfcEnabled()) {
            return;
        }
        if (bleWrapper.isMtuValueMax()) {
            bleCallback.onMtuChanged(512);
        } else {
            bleWrapper.requestMaxMtu();
        }
    }

    /**
     * One AnimatorSet is reused for every start; setProcessing(true) cancels it.
     */
    AnimatorSet animatorSet = new AnimatorSet();

    /**
     * Does nothing during processing. Posting to cardImage runs the setup later on the UI queue,
     * so computeCardTranslation reads heights from laid-out views.
     */
    private void startIconAnimation() {
        if (processing) {
            return;
        }
        cardImage.post(new Runnable() {
            @Override
            public void run() {
                String country = getCountry();
                ObjectAnimator cardAlpha = ObjectAnimator.ofFloat(cardImage, View.ALPHA, 0f, 1f);
                cardAlpha.setDuration(getResources().getInteger(R.integer.card_fade_duration));

                // After the fade-in, the card slides by computeCardTranslation and back, repeating
                // without end. Each leg lasts 2250 ms when the scenario country is "USA" and 2000
                // ms otherwise.
                ObjectAnimator cardAnimation = ObjectAnimator.ofFloat(cardImage, View.TRANSLATION_Y, computeCardTranslation());
                cardAnimation.setRepeatCount(Animation.INFINITE);
                cardAnimation.setRepeatMode(ValueAnimator.REVERSE);
                cardAnimation.setDuration(country != null && country.equals("USA") ? 2250 : 2000);

                animatorSet.playSequentially(cardAlpha, cardAnimation);

                cardImage.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        });
    }

    /**
     * True hides skip and the status overlay and stops the card animation. False restarts the
     * animation and shows skip if enabled.
     */
    private void setProcessing(boolean processing) {
        this.processing = processing;
        if (processing) {
            // While a read is running, completeUsingBleDevice must leave polling untouched.
            shouldStopPolling = false;
            // A retry scheduled by a previous failure is dropped once a new read starts.
            handler.removeCallbacks(retryRunnable);
            messageText.setText(DocumentReader.getInstance().getLocalizedString(this,
                    moduleName, R.string.rfid_reading_in_progress));
            skipButton.setVisibility(View.GONE);
            retryText.setVisibility(View.VISIBLE);
            statusOverlay.setVisibility(View.GONE);
            animatorSet.cancel();
        } else {
            startIconAnimation();
            skipButton.setVisibility(RfidSettings.isSkipEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that nfcAdapter is already available if the base class
        // calls checkRequirements, which reads it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        super.onCreate(savedInstanceState);
        // When the base class reports a restart, the rest of setup is skipped, including the
        // layout.
        if (restarted) return;

        setContentView(R.layout.activity_rfid);
        // Landscape, square and the value 4 lock the screen to sensor landscape, portrait locks
        // portrait, and any other value leaves the orientation as it is.
        if (RfidSettings.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ||
                RfidSettings.getOrientation() == Configuration.ORIENTATION_SQUARE ||
                RfidSettings.getOrientation() == 4) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (RfidSettings.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        skipButton = findViewById(R.id.skipButton);
        settingsButton = findViewById(R.id.btSettingsButton);
        progressBar = findViewById(R.id.progressHorizontal);
        resultPanel = findViewById(R.id.panelResult);
        batteryView = findViewById(R.id.ivBatteryLevel);
        bluetoothIcon = findViewById(R.id.ivBTConnected);

        if (!RfidSettings.isSkipEnabled()) {
            skipButton.setVisibility(View.GONE);
        }

        statusOverlay = findViewById(R.id.statusLayout);
        messageText = findViewById(R.id.rfidMessage);
        messageText.setText(DocumentReader.getInstance().getLocalizedString(this, moduleName, R.string.rfid_place_phone));
        retryText = findViewById(R.id.tvRetry);
        cardImage = findViewById(R.id.ivCard);
        backgroundImage = findViewById(R.id.ivPhone);
        statusIcon = findViewById(R.id.statusImage);
        hintText = findViewById(R.id.tvSuggestion);
        hintView = findViewById(R.id.suggestionBar);

        // The view model is scoped to this activity. processing is seeded from its current value
        // (null counts as false), so a recreated screen does not start the card animation that
        // setupViews reaches through updateMessage while a read is running.
        viewModel = new ViewModelProvider(this, new RfidViewModelFactory(getApplication()))
                .get(RfidViewModel.class);
        processing = Boolean.TRUE.equals(viewModel.getProcessing().getValue());

        setupViews();

        // Observers are registered after setupViews. LiveData hands each one its latest value when
        // the activity becomes active, so a stored result can run onProcessingFinished again.
        viewModel.getProcessing().observe(this, b -> onProcessingStateChanged(b));
        viewModel.getMessage().observe(this, s -> showMessage(s));
        viewModel.getProgress().observe(this, p -> updateProgress(p));
        viewModel.getResult().observe(this, s -> onProcessingFinished(s));
        viewModel.getEvents().observe(this, e -> ignoreResult(e));
        viewModel.getTimeout().observe(this, v -> onTimeout(v));
    }

    private void setupViews() {
        // In external reader mode the button's text changes to reader settings, but the action
        // still opens the system NFC settings.
        settingsButton.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
        });
        // Skip marks polling to be stopped, releases the BLE device, then finishes with result
        // code 3 and no exception.
        skipButton.setOnClickListener(view -> {
            AppLog.debug("Clicked on skip button");
            shouldStopPolling = true;
            completeUsingBleDevice();
            DocumentReader.getInstance().finishProcessing(this, 3, null);
        });

        if (DocumentReader.getInstance().functionality.isUVTorchUsed()) {
            hintView.setVisibility(View.VISIBLE);
            hintText.setTextColor(getResources().getColor(R.color.rfid_accent));
        }

        resultPanel.setVisibility(View.INVISIBLE);
        int scenarioOption = ScenarioUtils.getScenarioType(DocumentReader.getInstance().scenario);
        String country = getCountry();
        // The USA artwork is used only with the OCR scenario type and a country value of "USA".
        if (country != null && scenarioOption == ScenarioUtils.TYPE_OCR && country.equals("USA")) {
            cardImage.setImageResource(R.drawable.card_usa);
            // The tag holds the drawable id so computeCardTranslation can tell which artwork is
            // shown; every branch sets it.
            cardImage.setTag(R.drawable.card_usa);
        } else if (scenarioOption == ScenarioUtils.TYPE_OCR) {
            cardImage.setImageResource(R.drawable.card_ocr);
            cardImage.setTag(R.drawable.card_ocr);
        } else {
            cardImage.setImageResource(R.drawable.card_default);
            cardImage.setTag(R.drawable.card_default);
        }
        updateScreenForDevice();
    }

    /**
     * The slide distance is the background height minus the full card height for OCR or default
     * artwork, and minus half the card height for USA artwork. Example: background 800 and card
     * 300 give 500, or 800 - 150 = 650 for USA.
     */
    private float computeCardTranslation() {
        return backgroundImage.getHeight() - (getImageTag(cardImage) == R.drawable.card_ocr ||
                getImageTag(cardImage) == R.drawable.card_default ? cardImage.getHeight() : cardImage.getHeight() / 2);
    }

    private int getImageTag(ImageView imageView) {
        return (Integer) imageView.getTag();
    }

    /**
     * Returns the scenario's string value at key 1, or null when there is no scenario.
     */
    private String getCountry() {
        return DocumentReader.getInstance().scenario != null ?
                DocumentReader.getInstance().scenario.getStringValue(1) : null;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        AppLog.debug("onNewIntent");
        String action = newIntent.getAction();
        final boolean isTechDiscovered = action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED);
        handleNfcIntent(newIntent, isTechDiscovered);
        shouldStopPolling = false;
    }

    /**
     * With an external reader, the result panel is shown, the reader artwork becomes the
     * background and the card is brought to the front. Otherwise the phone artwork is brought in
     * front of the card. updateMessage then resets the text and the animation.
     */
    private void updateScreenForDevice() {
        View iconView;
        if (RfidSettings.isExternalReaderUsed(bleWrapper)) {
            resultPanel.setVisibility(View.VISIBLE);
            settingsButton.setText(DocumentReader.getInstance().getLocalizedString(this, moduleName, R.string.rfid_reader_settings));
            backgroundImage.setImageResource(R.drawable.ble_reader);
            iconView = cardImage;
        } else {
            backgroundImage.setImageResource(R.drawable.phone);
            iconView = backgroundImage;
        }
        iconView.bringToFront();
        updateMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLog.debug("onPause");

        // Foreground dispatch is turned off under the same NFC and permission conditions that
        // allow updateSettingsButtonVisibility to enable it.
        if (isNfcEnabled() && PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
            NfcUtils.disableForegroundDispatch(this, nfcAdapter);
        }
        // Unregistering throws if the receiver is not registered, for example when registration in
        // onResume failed; the exception is only logged.
        try {
            this.unregisterReceiver(adapterStateReceiver);
        } catch (Exception e) {
            AppLog.error(e);
        }

        // Detaches the callback so BLE events are not handled while the screen is paused.
        if (bleWrapper != null) {
            bleWrapper.removeCallback(bleCallback);
        }
        AppLog.debug("OnPause: all reg_done");
    }

    /**
     * With an external reader, the button shows only while phone NFC is on. When native NFC is
     * disabled by settings but no reader is in use, visibility is left unchanged. Otherwise NFC
     * off shows the button, and NFC on hides it and enables foreground dispatch once
     * DocumentReader is ready and the NFC permission is held.
     */
    private void updateSettingsButtonVisibility() {
        if (RfidSettings.isExternalReaderUsed(bleWrapper)) {
            settingsButton.setVisibility(isNfcEnabled() ? View.VISIBLE : View.GONE);
        } else if (isUsingExternalReader()) {
            //do nothing
        } else {
            if (!isNfcEnabled()) {
                settingsButton.setVisibility(View.VISIBLE);
            } else {
                settingsButton.setVisibility(View.GONE);
                if (DocumentReader.getInstance().isReady() && PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
                    NfcUtils.enableForegroundDispatch(this, nfcAdapter);
                }
            }
        }
    }

    private boolean isNfcEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Active between onResume and onPause. In external reader mode, phone NFC turning on stops a
     * connected reader's polling. Turning it off re-runs MTU negotiation when a BLE device exists,
     * which leads to polling again.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if (isUsingExternalReader()) {
                    if (isNfcEnabled()) {
                        if (bleWrapper != null && bleWrapper.isConnected()) {
                            bleWrapper.stopPolling();
                        }
                    } else if (hasBleDevice()) {
                        ensureMtuNegotiated();
                    }
                }

                updateSettingsButtonVisibility();
            }
        }
    };

    private final BleCallback bleCallback = new BleEventAdapter() {
        @Override
        public void onDeviceConnected(final BluetoothDevice aDevice) {
            AppLog.debug("BLE has connected");
            shouldStopPolling = false;
            // Closes any connection progress dialog that is still showing, then marks the link
            // with a green icon and the reader's battery level.
            if (progressDialog != null && progressDialog.isVisible()) {
                progressDialog.dismiss();
            }
            bluetoothIcon.setColorFilter(Color.GREEN);
            if (bleWrapper != null) {
                updateBatteryIcon(bleWrapper.getBatteryValue(), batteryView);
            }
        }

        @Override
        public void onBatteryValueReceived(final int aLevelValue) {
            AppLog.debug("onCharacteristicNotified battery level: " + aLevelValue);
            // After a battery reading, MTU negotiation continues, and the connected UI is
            // refreshed by calling onDeviceConnected with no device.
            ensureMtuNegotiated();
            onDeviceConnected(null);
        }

        @Override
        public void onDeviceDisconnected(final BluetoothDevice aDevice) {
            resetConnection();
        }

        @Override
        public void onReceivedATRResponse(byte[] data) {
            // The stored tag is picked up by handleNfcIntent when the single-top restart below
            // arrives at onNewIntent.
            viewModel.setNfcTag(new BleDeviceTag(bleWrapper));
            final Intent startIntent = new Intent(RfidActivity.this, RfidActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(startIntent);
        }

        @Override
        public void onParametersResponse(byte[] data) {
            bleWrapper.powerOn();
        }

        @Override
        public void onDeviceStopSearching() {
            AppLog.debug("onDeviceStopSearching");
            // A scan that ended without a connection resets the connection state.
            if (!bleWrapper.isConnected()) {
                resetConnection();
            }
        }

        @Override
        public void onCardStatusChanged(byte[] status, boolean isCardExist) {
            // A present card powers the reader off; a removed card is reported to the BleDeviceTag
            // held by the view model.
            if (isCardExist) {
                bleWrapper.powerOff();
            } else {
                ((BleDeviceTag) viewModel.getNfcTag()).onCardRemoved();
            }
        }

        @Override
        public void onMtuChanged(int mtu) {
            // The reported mtu value is not used; any report clears shouldStopPolling and starts
            // polling.
            shouldStopPolling = false;
            bleWrapper.startPolling();
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            AppLog.debug("Connection loss");
            // A link loss is handled exactly as a disconnect.
            onDeviceDisconnected(device);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.debug("onResume");

        applyProgressTint();

        try {
            // Registered on every resume and unregistered in onPause. A failure is logged and the
            // screen continues without adapter state updates.
            final IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            registerReceiver(adapterStateReceiver, filter);
        } catch (Exception e) {
            AppLog.error(e);
        }
        updateSettingsButtonVisibility();
    }

    @Override
    protected boolean isUsingExternalReader() {
        return RfidSettings.isNativeNfcDisabled();
    }

    /**
     * If the view model already holds a BLE tag, the base class resumes the read. Otherwise, with
     * a connected reader: a reader that was connected before only refreshes the connected UI. On a
     * first connection, the battery level is read (onBatteryValueReceived then negotiates the MTU)
     * or the MTU is negotiated directly.
     */
    @Override
    protected void resumeReading() {
        updateScreenForDevice();
        updateSettingsButtonVisibility();
        if (viewModel.getNfcTag() instanceof BleDeviceTag) {
            super.resumeReading();
        } else if (bleWrapper != null && bleWrapper.isConnected()) {
            bluetoothIcon.setColorFilter(Color.GREEN);

            if (connectedOnce) {
                bleCallback.onDeviceConnected(null);
            } else {
                if (RfidSettings.needsBatteryRead(bleWrapper)) {
                    AppLog.debug("Read battery level");

                    bleWrapper.readBatteryLevel();
                } else {
                    AppLog.debug("Request new mtu");

                    ensureMtuNegotiated();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Before the base back handling runs, polling is marked to stop, the configured completion
        // callback is cleared and ReaderCleaner state is cleared.
        shouldStopPolling = true;
        DocumentReader.getInstance().readerConfig.completionCallback = null;
        ReaderCleaner.getInstance().clear();
        super.onBackPressed();
    }

    /**
     * Layer 2 of the progress bar's LayerDrawable is tinted with the accent colour; SRC mode
     * replaces the layer's colour fully.
     */
    @Override
    public void applyProgressTint() {
        ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2)
                .setColorFilter(getResources().getColor(R.color.rfid_accent), PorterDuff.Mode.SRC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending retry and delayed finish posts so they do not run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestCompleted(RequestResponseData responseData, boolean succeed, String tag) {
    }

    private void handleNfcIntent(Intent newIntent, boolean techDiscovered) {
        AppLog.debug("Intent received");
        // Reading-started is reported before any checks, so it fires even when the intent is then
        // ignored.
        DocumentReader.getInstance().rfidController.notifyReadingStarted();
        IUniversalNfcTag nfcTag;

        if (techDiscovered) {
            String action = newIntent.getAction();
            AppLog.debug("NfcAdapter.ACTION: " + action);
            if (action == null || !action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                return;
            }
            AppLog.debug("Chip reading started!");

            // A tech-discovered intent needs an EXTRA_TAG that supports IsoDep; otherwise the
            // method returns without starting a read.
            Tag tag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            AppLog.debug("nfcTag extracted from NfcAdapter.EXTRA_TAG");
            if (tag == null) {
                return;
            }

            IsoDep isoDep = IsoDep.get(tag);
            AppLog.debug("IsoDep.get(nfcTag) successful");

            if (isoDep == null) {
                return;
            }

            AppLog.debug("Passing to fragment");
            nfcTag = new IsoDepTag(isoDep);
        } else {
            // For the BLE path, the tag stored by onReceivedATRResponse is used.
            nfcTag = viewModel.getNfcTag();
        }

        viewModel.startReading(nfcTag, DocumentReader.getInstance().readerConfig.rfidConfig);
    }

    private void onProcessingStateChanged(Boolean b) {
        // A null value, such as a LiveData with nothing set yet, changes nothing.
        if (b == null) {
            return;
        }
        setProcessing(b);
    }

    private void showMessage(String s) {
        if (s == null) {
            return;
        }
        messageText.setText(s);
    }

    private static void dispatchProgress(Progress p) {
        DocumentReader.getInstance().rfidController.notifyProgress(p);
    }

    private void updateProgress(Progress p) {
        if (p == null) {
            return;
        }

        int progress = p.getPercent();
        // A percent outside 0 to 100 leaves the bar untouched but is still dispatched. For
        // example, -1 is not shown but still reaches the controller.
        if (progress >= 0 && progress <= 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }

        // Dispatch runs off the main thread, in order.
        progressDispatcher.execute(() -> dispatchProgress(p));
    }

    private static void ignoreResult(ReaderEvent r) {}

    private void onTimeout(Void v) {
        // A timeout finishes with code 6, the current scenario and a timeout exception.
        DocumentReader.getInstance().finishWithError(this, 6,
                DocumentReader.getInstance().scenario, new ProcessingException("Rfid reader timeout"));
    }

    /**
     * Sets the field directly rather than calling setProcessing, so the startIconAnimation reached
     * through updateMessage is not skipped. The skip button was already made visible (if enabled) in
     * onProcessingFinished.
     */
    private void restartReading() {
        processing = false;
        updateMessage();
        viewModel.retry();
    }

    private void finishWithResult(int resultCode, ProcessingException exception) {
        AppLog.debug("Processing finished: finished with " + resultCode + " action, exception: " + exception);
        DocumentReader.getInstance().finishProcessing(this, resultCode, exception);
    }

    private void showStatus(int drawableId, String text) {
        messageText.setText(text);
        statusIcon.setImageResource(drawableId);
        statusOverlay.setVisibility(View.VISIBLE);
        // Brought to the front so the overlay covers the card and the phone or reader artwork.
        statusOverlay.bringToFront();
    }

    /**
     * Traced cases. A retryable code reports the retry, schedules restartReading after
     * retry_delay, shows skip if it is enabled, and displays an error with exit false, so the
     * screen stays. SUCCESS gives result code 0, the success icon and a finish after 300 ms with
     * no exception. Any other code gives 4, the error icon and a ProcessingException carrying the
     * displayed text.
     */
    public void onProcessingFinished(ProcessingResult result) {
        if (result == null) {
            return;
        }
        retryText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // Moves the card back to its resting position.
        cardImage.animate().translationX(0).translationY(0);

        String text;
        boolean exit = false;
        int resultCode = 0;
        int errorCode = result.code;
        // When BuildFlags.forceRetry is set, every result, including success, takes the retry
        // branch.
        if (NfcUtils.isRetryableError(errorCode) || BuildFlags.forceRetry) {
            AppLog.debug("Processing finished: failed with retry attempt");
            DocumentReader.getInstance().rfidController.notifyRetry(new RetryResult(errorCode));
            handler.postDelayed(retryRunnable, getResources().getInteger(R.integer.retry_delay));
            skipButton.setVisibility(RfidSettings.isSkipEnabled() ? View.VISIBLE : View.GONE);
            resultCode = 4;
        } else {
            AppLog.debug("Processing finished: closing RFIDActivity, code: " + errorCode);

            exit = true;
            // SUCCESS is the only non-retryable code reported as success; every other code is
            // finished with result code 4.
            if (errorCode != ProcessingResult.SUCCESS) {
                resultCode = 4;
            }
            shouldStopPolling = true;
        }

        ProcessingException exception = null;
        int icon = R.drawable.status_success;

        if (resultCode == 4) {
            // The localized error heading and the code's message are joined with a newline; the
            // same text becomes the exception message.
            text = DocumentReader.getInstance().getLocalizedString(this, moduleName, R.string.rfid_error)
                    + "\n" + ErrorMessages.getMessage(this, errorCode);
            exception = new ProcessingException(text);
            icon = R.drawable.status_error;
        } else {
            text = DocumentReader.getInstance().getLocalizedString(this, moduleName, R.string.rfid_success);
        }

        showStatus(icon, text);

        if (exit) {
            // Copied into effectively final locals so the delayed lambda can capture them.
            int code = resultCode;
            ProcessingException e = exception;
            handler.postDelayed(() -> finishWithResult(code, e), 300);
        }
    }

    /**
     * Picks the place-reader or place-phone text, hides the status overlay and restarts the card
     * animation, which is skipped while processing is true.
     */
    void updateMessage() {
        int key = RfidSettings.isExternalReaderUsed(bleWrapper)
                ? R.string.rfid_place_reader : R.string.rfid_place_phone;
        String message = DocumentReader.getInstance().getLocalizedString(this, moduleName, key);
        // The external reader message references a different image variant in this mode
        if (ThemeUtils.isNightMode() &&
                RfidSettings.isExternalReaderUsed(bleWrapper)) {
            message = message.replace("1120",
                    "1110");
        }
        messageText.setText(message);
        statusOverlay.setVisibility(View.GONE);

        startIconAnimation();
    }

    @Override
    protected boolean checkRequirements() {
        String error = null;
        boolean finish = false;
        if (!super.checkRequirements()) {
            return false;
        }
        if (nfcAdapter != null || RfidSettings.isExternalReaderMode()) {
            if (RfidSettings.isExternalReaderMode() && !RfidSettings.isBtApiPresent()) {
                error = "BTDevice API is absent. You should include BTDevice API to your project for working with external Rfid device.";
                finish = true;
            } else if (!RfidSettings.isExternalReaderMode() && !PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
                error = "android.permission.NFC permission is missing in the AndroidManifest.xml";
                finish = true;
            }

        } else {
            error = "Please, turn on parameter uvTorchEnable from functionality to read RFID with torch";
            finish = true;
        }
        if (finish) {
            shouldStopPolling = true;
            AppLog.debug(error);
            DocumentReader.getInstance().finishProcessing(this, 4, new ProcessingException(600, error));
            return false;
        }
        return true;
    }
}
