/*
 * Wraps NativeTuner's static calls in a Runnable: kind 0 calls startTuning on the stored tuner,
 * and any other kind calls stopTuning.
 */
package app.bridge;

import com.metrokook.app.NativeTuner;

public final class TunerRunnable implements Runnable {
    public final NativeTuner tuner;
    public final int kind;

    public TunerRunnable(NativeTuner tuner, int kind) {
        this.kind = kind;
        this.tuner = tuner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NativeTuner.startTuning(this.tuner);
                break;
            default:
                NativeTuner.stopTuning(this.tuner);
                break;
        }
    }
}
