package com.metrokook.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.WebView;

import app.bridge.MainThreadTask;
import app.bridge.TunerRunnable;

/**
 * Captures the microphone on a worker thread, estimates the pitch of each block of samples and
 * hands it to the page through window.onNativeTunerPitch (a frequency in Hz, or null when the
 * block has no clear period).
 */
public final class NativeTuner {
    static final int SAMPLE_RATE = 44100;
    static final int BLOCK = 4096;
    private static final double MIN_HZ = 50;
    private static final double MAX_HZ = 2000;

    private final WebView webView;
    private Handler worker;
    private volatile AudioRecord record;
    private volatile boolean running;

    public NativeTuner(WebView webView) {
        this.webView = webView;
    }

    /** Starts capturing; false when the recorder can't be initialised. */
    public synchronized boolean start() {
        if (running) return true;
        // A recorder that a stop has not released yet is used again.
        if (record == null) {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BLOCK * 2);
            AudioRecord r;
            try {
                r = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            } catch (Exception e) {
                Log.w("MetroKook", "tuner", e);
                return false;
            }
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return false;
            }
            record = r;
        }
        if (worker == null) {
            HandlerThread thread = new HandlerThread("tuner");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        running = true;
        worker.post(new TunerRunnable(this, 0));
        return true;
    }

    /** Ends capture; the worker releases the recorder once the current block is done. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        worker.post(new TunerRunnable(this, 1));
    }

    /** On the worker: reads blocks until stopped and hands each pitch to the UI thread. */
    public static void startTuning(NativeTuner tuner) {
        AudioRecord r = tuner.record;
        if (r == null || !tuner.running) return;
        short[] block = new short[BLOCK];
        try {
            r.startRecording();
            while (tuner.running) {
                int n = r.read(block, 0, BLOCK);
                if (n <= 0) break;
                double hz = detectPitch(block, n, SAMPLE_RATE);
                String result = hz > 0 ? String.format(java.util.Locale.US, "%.2f", hz) : "null";
                tuner.webView.post(new MainThreadTask(tuner, 4, result));
            }
        } catch (Exception e) {
            Log.w("MetroKook", "tuner capture", e);
        }
    }

    /** On the worker, after the capture loop: releases the recorder unless capture was started again. */
    public static void stopTuning(NativeTuner tuner) {
        synchronized (tuner) {
            AudioRecord r = tuner.record;
            if (r == null || tuner.running) return;
            tuner.record = null;
            try {
                r.stop();
            } catch (Exception ignored) {
            }
            r.release();
        }
    }

    public static void deliverResult(NativeTuner tuner, String result) {
        tuner.webView.evaluateJavascript("if(window.onNativeTunerPitch)window.onNativeTunerPitch(" + result + ");", null);
    }

    /**
     * The fundamental frequency of the samples by the normalised difference function (YIN), with
     * parabolic interpolation; 0 for silence or a signal with no clear period.
     */
    static double detectPitch(short[] samples, int n, int sampleRate) {
        double energy = 0;
        for (int i = 0; i < n; i++) energy += (double) samples[i] * samples[i];
        if (Math.sqrt(energy / Math.max(n, 1)) < 100) return 0;
        int maxLag = Math.min(n / 2, (int) (sampleRate / MIN_HZ));
        int minLag = (int) (sampleRate / MAX_HZ);
        double[] d = new double[maxLag + 1];
        double sum = 0;
        d[0] = 1;
        for (int lag = 1; lag <= maxLag; lag++) {
            double diff = 0;
            for (int i = 0; i + lag < n; i++) {
                double delta = samples[i] - samples[i + lag];
                diff += delta * delta;
            }
            sum += diff;
            d[lag] = sum == 0 ? 1 : diff * lag / sum;
        }
        for (int lag = Math.max(minLag, 2); lag < maxLag; lag++) {
            if (d[lag] < 0.15) {
                while (lag + 1 < maxLag && d[lag + 1] < d[lag]) lag++;
                double a = d[lag - 1], b = d[lag], c = d[lag + 1];
                double denominator = a - 2 * b + c;
                double shift = denominator == 0 ? 0 : (a - c) / (2 * denominator);
                return sampleRate / (lag + shift);
            }
        }
        return 0;
    }
}
