/*
 * Checks what the page receives when audio recording stops. recordedPage stops the recording,
 * waits for the onNativeRecReady script and cuts its single-quoted Base64 argument out. One test
 * puts an MP4-headed file at activity.audioFile and registers a Robolectric track and a
 * pass-through decoder for that path, so the app's conversion yields MP3, whose frames are then
 * walked. Another writes bytes that cannot be converted, and the last checks the answers when the
 * microphone permission is missing.
 */
package com.metrokook.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Audio recording: the stopped recording reaches the page as MP3. */
public class AudioRecordingTest extends AppTestBase {
    /**
     * MPEG-1 Layer III bitrates in kbps, indexed by the four-bit bitrate field in byte 2 of a
     * frame header.
     */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private String recordedPage() throws Exception {
        bridge.stopAudioRec();
        String script = waitForScript("onNativeRecReady");
        // Takes the text between the first "('" and the last "')", so onNativeRecReady('QUJD')
        // yields QUJD.
        return script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
    }

    @Test
    public void aRecordingIsSentAsMp3FramesOfItsLength() throws Exception {
        grant("android.permission.RECORD_AUDIO");
        assertEquals("ok", bridge.startAudioRec());
        assertEquals("ok", bridge.pauseAudioRec());
        assertEquals("ok", bridge.resumeAudioRec());
        File file = activity.audioFile;
        // An MP4 'ftyp' box header gives the file content; the decoded samples come from the track
        // registered below for this path.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The device's AAC decoder: here its samples are the PCM of one second of a 440 Hz tone.
        int samples = 44100;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // 16-bit little-endian samples of amplitude 9000, well inside the short range of ±32767.
        for (int i = 0; i < samples; i++) pcm.putShort((short) (9000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), pcm.array());
        // The decoder copies each input buffer to its output unchanged, so the PCM above is what
        // gets encoded.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        byte[] mp3 = Base64.decode(recordedPage(), 0);
        int frames = 0;
        for (int at = 0; at + 4 <= mp3.length; frames++) {
            // Forcing the low bit to 1 ignores the protection bit, so both 0xFFFB and 0xFFFA pass
            // as MPEG-1 Layer III sync.
            assertEquals("frame sync at " + at, 0xFFFB, ((mp3[at] & 0xFF) << 8) | (mp3[at + 1] & 0xFE) | 1);
            // Frame length is 144000 × kbps / 44100 plus the padding bit: at 128 kbps, 18432000 /
            // 44100 gives 417 bytes, or 418 when padded.
            at += 144000 * BITRATES[(mp3[at + 2] >> 4) & 0xF] / 44100 + ((mp3[at + 2] >> 1) & 1);
        }
        // LAME adds at most about three frames of delay and padding around the samples.
        assertTrue(frames + " frames", frames * 1152 >= samples && frames * 1152 <= samples + 3 * 1152);
        // Once the MP3 is sent, the recorded file is removed.
        assertFalse(file.exists());
    }

    @Test
    public void aFileThatCannotBeConvertedIsSentAsItIs() throws Exception {
        grant("android.permission.RECORD_AUDIO");
        assertEquals("ok", bridge.startAudioRec());
        Files.write(activity.audioFile.toPath(), "raw".getBytes());
        assertArrayEquals("raw".getBytes(), Base64.decode(recordedPage(), 0));
    }

    @Test
    public void recordingNeedsTheMicrophone() {
        // Without RECORD_AUDIO, start answers "perm"; pause and resume then answer "err" because
        // nothing is recording.
        assertEquals("perm", bridge.startAudioRec());
        assertEquals("err", bridge.pauseAudioRec());
        assertEquals("err", bridge.resumeAudioRec());
    }
}
