/*
 * Feeds Robolectric's AudioRecord shadow a generated tone and checks that NativeTuner's pitch
 * reaches the page as onNativeTunerPitch. After each test the tuner is stopped and the source is
 * cleared, so the next test starts without either.
 */
package com.metrokook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

/** The tuner: the microphone's pitch reaches the page. */
public class TunerTest extends AppTestBase {

    /**
     * Each read continues one sine of amplitude 8000 at NativeTuner.SAMPLE_RATE; position is an
     * array so the sample count carries from read to read, and hz 0 gives only zeros.
     */
    private void microphone(double hz) {
        long[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position[0]++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * position[0] / NativeTuner.SAMPLE_RATE));
                }
                return size;
            }
        });
    }

    @After
    public void stopTuner() {
        bridge.stopNativeTuner();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aToneReachesThePageAsItsFrequency() throws Exception {
        grant("android.permission.RECORD_AUDIO");
        microphone(440);
        assertTrue(bridge.startNativeTuner());
        // The prefix waits for a pitch that starts with 4, as 440 does; the 196 Hz run below waits
        // for one starting with 1.
        String script = waitForScript("onNativeTunerPitch(4");
        double hz = Double.parseDouble(script.replaceAll(".*onNativeTunerPitch\\(([0-9.]+)\\).*", "$1"));
        // The tolerance is 1% of the tone: 4.4 Hz here and 1.96 Hz for 196.
        assertEquals(440, hz, 4.4);
        bridge.stopNativeTuner();
        microphone(196);
        assertTrue(bridge.startNativeTuner());
        hz = Double.parseDouble(waitForScript("onNativeTunerPitch(1").replaceAll(".*onNativeTunerPitch\\(([0-9.]+)\\).*", "$1"));
        assertEquals(196, hz, 1.96);
    }

    @Test
    public void silenceHasNoPitch() throws Exception {
        grant("android.permission.RECORD_AUDIO");
        microphone(0);
        assertTrue(bridge.startNativeTuner());
        // Silence reaches the page as null.
        assertEquals("if(window.onNativeTunerPitch)window.onNativeTunerPitch(null);", waitForScript("onNativeTunerPitch"));
    }

    @Test
    public void theTunerNeedsTheMicrophone() {
        // Without RECORD_AUDIO granted, the tuner refuses to start.
        assertFalse(bridge.startNativeTuner());
    }
}
