/*
 * A Runnable with three jobs chosen by kind. Kind 0 stops an audio MediaRecorder and sends the
 * recording to the page as Base64. Kind 1 passes a recorded file to
 * NativeVideoRecorder.handleRecordedFile, and any other kind runs a named NativeVideoRecorder
 * action. The three Object fields change meaning with kind, so callers must match the types noted
 * on them. The second constructor fixes kind 1 with typed arguments.
 */
package app.bridge;

import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.metrokook.app.AacToMp3Converter;
import com.metrokook.app.NativeVideoRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class RecorderTask implements Runnable {
    public final int kind;
    public final Object owner;   // JsBridge (kind 0) | String (kind 1) | NativeVideoRecorder (other)
    public final Object recorder; // MediaRecorder (kind 0) | StatusCallback (kind 1) | String (other)
    public final Object file;    // File (kind 0) | File (kind 1) | ActionCallback (other)

    public RecorderTask(Object owner, Object recorder, Object file, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.recorder = recorder;
        this.file = file;
    }

    public RecorderTask(String name, File file, StatusCallback statusCallback) {
        this.kind = 1;
        this.owner = name;
        this.file = file;
        this.recorder = statusCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JsBridge jsBridge = (JsBridge) this.owner;
                MediaRecorder mediaRecorder = (MediaRecorder) this.recorder;
                // base64 stays empty unless a file is read, so every failure still delivers an
                // empty string through NativeActionTask kind 4.
                String base64 = "";
                if (mediaRecorder != null) {
                    try {
                        // Errors from stop are ignored because stopping a recorder that captured
                        // no data can throw, and release must still run.
                        mediaRecorder.stop();
                    } catch (Exception e2) {
                    }
                    try {
                        mediaRecorder.release();
                    } catch (Exception e3) {
                        Log.e("MetroKook", "stopAudioRec", e3);
                        jsBridge.activity.webView.post(new NativeActionTask(jsBridge, base64, 4));
                        return;
                    }
                }
                File file = (File) this.file;
                if (file != null) {
                    try {
                        if (file.exists()) {
                            // Convert to MP3; fall back to the raw file's bytes if the
                            // conversion yields nothing.
                            byte[] data = AacToMp3Converter.convert(file);
                            // An empty conversion counts as a failure. The raw bytes are then read
                            // in 8192-byte chunks until read returns 0 or -1.
                            if (data == null || data.length <= 0) {
                                FileInputStream fileInputStream = new FileInputStream(file);
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = fileInputStream.read(buffer);
                                    if (read <= 0) break;
                                    byteArrayOutputStream.write(buffer, 0, read);
                                }
                                fileInputStream.close();
                                data = byteArrayOutputStream.toByteArray();
                            }
                            // NO_WRAP: no line breaks in the encoded data.
                            base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                            // The file is deleted only after a successful read and encode. If
                            // either step throws, the file stays on disk and base64 keeps its
                            // empty value.
                            file.delete();
                        }
                    } catch (Exception e4) {
                        Log.e("MetroKook", "stopAudioRec", e4);
                    }
                }
                // Posting to the WebView's queue returns the result on the UI thread for both
                // success and failure.
                jsBridge.activity.webView.post(new NativeActionTask(jsBridge, base64, 4));
                return;
            case 1:
                NativeVideoRecorder.handleRecordedFile((String) this.owner, (File) this.file, (StatusCallback) this.recorder);
                return;
            default:
                NativeVideoRecorder.performAction((NativeVideoRecorder) this.owner, (String) this.recorder, (ActionCallback) this.file);
                return;
        }
    }
}
