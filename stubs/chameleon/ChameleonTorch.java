package chameleon;

import torch.TorchEventListener;

/**
 * Stand-in for the built-in UV/IR torch of "chameleon" devices (a device, not part of this library). It keeps the
 * torch's state; its flash sequence comes with the UV/IR torch work.
 */
public final class ChameleonTorch {

    public static boolean busy;
    public static boolean flashing;

    private ChameleonTorch() {
    }

    public static void prepare() {
        busy = false;
    }

    public static void startFlashing(TorchEventListener eventListener) {
        busy = true;
    }

    public static void turnOff() {
        busy = false;
        flashing = false;
    }

    public static void release() {
        turnOff();
    }
}
