/*
 * startReading bumps session and captures the new id, and every progress or result post from the
 * worker compares that id with session before it touches LiveData. A timeout, a newer read or
 * onCleared therefore silences an older read just by bumping session again. session and all
 * LiveData change only on the main thread, either directly there or through handler posts, while
 * the single worker runs reads one after another.
 */
package viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.RfidConfig;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.rfid.ChipReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import results.ProcessingResult;
import results.Progress;

/**
 * Reads a chip on a worker thread and reports on the main thread: processing (true once a read starts), progress,
 * the result (its data go to DocumentReader.results) and a timeout when a read outlasts RfidConfig.timeout.
 */
public class RfidViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> processing = new MutableLiveData<>();
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<Progress> progress = new MutableLiveData<>();
    private final MutableLiveData<ProcessingResult> result = new MutableLiveData<>();
    private final MutableLiveData<ReaderEvent> events = new MutableLiveData<>();
    /**
     * Void because only the event matters; observers receive null.
     */
    private final MutableLiveData<Void> timeout = new MutableLiveData<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept in a field because removeCallbacks matches the same Runnable object, and a fresh
     * this::onTimeout would not be found.
     */
    private final Runnable onTimeout = this::onTimeout;
    private IUniversalNfcTag nfcTag;
    private RfidConfig rfidConfig;
    /** Number of the current read: what an older or timed-out read reports is dropped. */
    private int session;

    public RfidViewModel(Application application) {
        super(application);
    }

    public LiveData<Boolean> getProcessing() {
        return processing;
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<Progress> getProgress() {
        return progress;
    }

    public LiveData<ProcessingResult> getResult() {
        return result;
    }

    public LiveData<ReaderEvent> getEvents() {
        return events;
    }

    public LiveData<Void> getTimeout() {
        return timeout;
    }

    public IUniversalNfcTag getNfcTag() {
        return nfcTag;
    }

    public void setNfcTag(IUniversalNfcTag nfcTag) {
        this.nfcTag = nfcTag;
    }

    /** Starts reading the tag (main thread); a read still running is superseded. */
    public void startReading(IUniversalNfcTag tag, RfidConfig config) {
        nfcTag = tag;
        rfidConfig = config;
        int id = ++session;
        processing.setValue(true);
        // Only the newest read may time out. config.timeout is in milliseconds: 5000 fires five
        // seconds after this call unless the result cancels it first.
        handler.removeCallbacks(onTimeout);
        handler.postDelayed(onTimeout, config.timeout);
        // A superseded read is not interrupted; this one queues behind it on the single worker,
        // and its time spent waiting counts toward the timeout.
        worker.execute(() -> {
            ChipReader.Outcome outcome = ChipReader.read(tag,
                    p -> handler.post(() -> {
                        if (id == session) {
                            progress.setValue(p);
                        }
                    }));
            handler.post(() -> {
                if (id != session) {
                    return;
                }
                handler.removeCallbacks(onTimeout);
                // The results are stored before the result LiveData fires, so an observer of it
                // finds them already in DocumentReader.
                DocumentReader.getInstance().results = outcome.results;
                result.setValue(new ProcessingResult(outcome.code));
            });
        });
    }

    /** Reads the last tag again. */
    public void retry() {
        // Uses the tag and config from the last startReading; setNfcTag can replace the tag.
        startReading(nfcTag, rfidConfig);
    }

    private void onTimeout() {
        // Bumping the session drops the running read's later progress and result.
        session++;
        timeout.setValue(null);
    }

    @Override
    protected void onCleared() {
        // Posts already queued on the handler still run, but the bumped session turns them into
        // no-ops; shutdownNow interrupts the worker.
        session++;
        handler.removeCallbacks(onTimeout);
        worker.shutdownNow();
    }
}
