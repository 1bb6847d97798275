package chameleon;

import android.os.Handler;
import android.os.Looper;

import torch.TorchEventListener;

/**
 * Stand-in for the built-in UV/IR torch of "chameleon" devices (a device, not part of this library). A flash lights
 * UV, then white, telling each step to the listener on the main thread a step apart: the flash starts; UV is lit
 * (first UV frame); UV ends soon (second UV frame); UV is off (white frame). It is busy from the request until the
 * flash ends, and flashing while UV is lit.
 */
public final class ChameleonTorch {

    /** How long each step of a flash takes, in ms. */
    public static final long FLASH_STEP_MS = 200;

    public static boolean busy;
    public static boolean flashing;
    /** Counts flashes and turn-offs: a step of an earlier flash does nothing. */
    private static int run;

    private ChameleonTorch() {
    }

    public static void prepare() {
        busy = false;
    }

    private static void step(int flash, long delay, Runnable step) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (flash == run)
                step.run();
        }, delay);
    }

    public static void startFlashing(TorchEventListener eventListener) {
        int flash = ++run;
        busy = true;
        step(flash, 0, () -> {
            flashing = true;
            eventListener.onStartFlashing();
        });
        step(flash, FLASH_STEP_MS, eventListener::onStartFlashingWithDelay);
        step(flash, 2 * FLASH_STEP_MS, eventListener::onStopBeforeFinishFlashing);
        step(flash, 3 * FLASH_STEP_MS, () -> {
            flashing = false;
            busy = false;
            eventListener.onStopFlashingWithDelay();
        });
    }

    public static void turnOff() {
        run++;
        busy = false;
        flashing = false;
    }

    public static void release() {
        turnOff();
    }
}
