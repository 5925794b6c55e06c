/*
 * Checks that AudioRecorder writes a mono 16-bit little-endian WAV whose header and samples match
 * its input, and that RecorderActivity.nativeLoop returns a non-empty result for that file. The
 * input is one second of a synthetic tone, fed in through Robolectric's ShadowAudioRecord. The
 * shadow source hands out samples from the input array and counts them, so the test knows when
 * every sample has been read and only then stops the recorder.
 */
package app.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvira.whitenoise.recorder.RecorderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void microphoneInputIsSavedAsAMonoWavTheLoopStepAccepts() throws Exception {
        short[] input = new short[44100];
        for (int i = 0; i < input.length; i++) {
            // One second at 44100 Hz of a 300 Hz sine with a peak of 8000, well inside the 16-bit
            // range.
            input[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 44100.0));
        }
        AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int at = given.get();
                // Once the input runs low this returns fewer than size samples, and 0 after that,
                // so no sample is handed out twice.
                int n = Math.min(size, input.length - at);
                System.arraycopy(input, at, data, offset, n);
                given.set(at + n);
                return n;
            }
        });
        File wav = new File(dir.getRoot(), "recording.wav");
        AudioRecorder recorder = new AudioRecorder(RuntimeEnvironment.getApplication());
        recorder.setSampleRate(44100);
        recorder.setOutputPath(wav.getPath());
        recorder.setSaveRaw(true);

        recorder.startRecording();
        // Recording runs on its own thread, so this polls every 10 ms, for at most about 30 s,
        // until all 44100 samples have been taken.
        for (int i = 0; i < 3000 && given.get() < input.length; i++) {
            Thread.sleep(10);
        }
        recorder.stopRecording();

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF chunk size is 36 plus the data bytes: 36 + 44100 * 2 = 88236.
        assertEquals(36 + input.length * 2, b.getInt(4));
        assertEquals(1, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // Block align of 2 bytes, which is one channel of 16-bit samples.
        assertEquals(2, b.getShort(32));
        assertEquals(input.length * 2, b.getInt(40));
        short[] saved = new short[input.length];
        // The sample data starts right after the 44-byte header.
        b.position(44);
        b.asShortBuffer().get(saved);
        assertArrayEquals(input, saved);
        assertFalse(RecorderActivity.nativeLoop(wav.getPath(), "compress").isEmpty());
    }
}
