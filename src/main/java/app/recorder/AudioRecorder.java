/*
 * Captures mono 16-bit PCM from the microphone on a background thread, keeps a 0..1 loudness
 * level, and can write the samples to a raw temp file that is later wrapped as a WAV file.
 * startRecording() builds an AudioRecord and runs recordLoop() on a new thread; the volatile
 * recording flag and amplitude field are shared between that thread and callers. stopRecording()
 * clears the flag, stops the recorder, joins the thread and releases the recorder. When saveRaw is
 * set and an output path resolves, it then calls copyToWav() to copy the temp file behind a
 * 44-byte header. sampleRate is read by createRecorder() and again by copyToWav(), so it should
 * not change between start and stop.
 */
package app.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import com.zenvira.library.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AudioRecorder {
    /**
     * These fixed values match the rest of the class: copyToWav() assumes one channel and the
     * header writes 16 bits per sample.
     */
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private String logTag = "AudioRecorder";
    /**
     * Set by the recording thread and read through getAmplitude(); volatile so a reader sees the
     * latest value without locking.
     */
    private volatile double amplitude;
    private String outputPath;
    private Context context;
    private AudioRecord audioRecord = null;
    /**
     * createRecorder() replaces this with the platform minimum. It sizes the sample buffer in
     * recordLoop() and the chunk size in copyToWav().
     */
    private int bufferSize = 4096;
    private int sampleRate = 22050;
    /**
     * Set true before the thread starts and cleared by stopRecording(); the loop checks it once
     * per buffer.
     */
    private volatile boolean recording;
    /**
     * Gates both writing samples to the temp file and converting that file to WAV when recording
     * stops.
     */
    private boolean saveRaw;
    private Thread recordingThread;

    /**
     * No AudioRecord is created here; startRecording() makes a new one each time.
     */
    public AudioRecorder(Context context) {
        this.recordingThread = null;
        this.recording = false;
        this.sampleRate = 22050;
        this.saveRaw = false;
        this.context = context;
    }

    /**
     * Multi-byte fields are stored little-endian, lowest byte first, and only their low 32 bits
     * are kept. Example: a sample rate of 22050 (0x5622) gives 0x22, 0x56, 0, 0 at offsets 24 to
     * 27.
     */
    private void writeWavHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];

        header[0] = 82; // RIFF/WAVE header
        header[1] = 73;
        header[2] = 70;
        header[3] = 70;
        header[4] = (byte) (totalDataLen & 255);
        header[5] = (byte) ((totalDataLen >> 8) & 255);
        header[6] = (byte) ((totalDataLen >> 16) & 255);
        header[7] = (byte) ((totalDataLen >> 24) & 255);
        header[8] = 87;
        header[9] = 65;
        header[10] = 86;
        header[11] = 69;
        header[12] = 102; // 'fmt ' chunk
        header[13] = 109;
        header[14] = 116;
        header[15] = 32;
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 255);
        header[25] = (byte) ((longSampleRate >> 8) & 255);
        header[26] = (byte) ((longSampleRate >> 16) & 255);
        header[27] = (byte) ((longSampleRate >> 24) & 255);
        header[28] = (byte) (byteRate & 255);
        header[29] = (byte) ((byteRate >> 8) & 255);
        header[30] = (byte) ((byteRate >> 16) & 255);
        header[31] = (byte) ((byteRate >> 24) & 255);
        // Bytes per sample frame, which is channels times 2 bytes for 16-bit samples: mono gives
        // 2.
        header[32] = (byte) (channels * (16 / 8)); // block align
        header[33] = 0;
        header[34] = 16; // bits per sample
        header[35] = 0;
        header[36] = 100; //data
        header[37] = 97;
        header[38] = 116;
        header[39] = 97;
        header[40] = (byte) (totalAudioLen & 255);
        header[41] = (byte) ((totalAudioLen >> 8) & 255);
        header[42] = (byte) ((totalAudioLen >> 16) & 255);
        header[43] = (byte) ((totalAudioLen >> 24) & 255);

        out.write(header, 0, 44);
    }

    private void copyToWav(String inPath, String outPath) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            int channels = 1;
            // Example: 22050 × 1 × 2 = 44100 bytes per second. The product is computed in int and
            // then widened.
            long byteRate = sampleRate * channels * (16 / 8);

            input = new FileInputStream(inPath);
            output = new FileOutputStream(outPath);
            FileChannel channel = input.getChannel();

            // The raw file holds only sample bytes, so its size is the data chunk length as it
            // stands.
            long size = channel.size();
            long totalAudioLen = size;
            // totalDataLen is the RIFF chunk size: the raw size plus the 36 header bytes after it.
            long totalDataLen = totalAudioLen + 36;

            // The header goes in before any data, so a complete output is exactly the raw size
            // plus 44 bytes, which stopRecording() checks.
            writeWavHeader(output, totalAudioLen, totalDataLen, sampleRate, channels, byteRate);

            byte[] buffer = new byte[bufferSize];
            int read;

            // Copies in bufferSize chunks until read() returns -1 at end of file.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            // The finally block closes both streams again. Closing an already closed stream has no
            // effect under the Closeable contract.
            input.close();
            output.close();
        } catch (Exception e) {
            // Failures are only logged. A partial copy leaves a short output file, so the size
            // check in stopRecording() keeps the temp file.
            Log.e(logTag, "Exception copying wav file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                Log.e(logTag, "Exception closing wav streams: " + e.getMessage());
            }
        }
    }

    private void createRecorder() {
        // The minimum size depends on rate, channel and format. It also fixes how many samples
        // each read in recordLoop() can return.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, this.sampleRate, channelConfig, audioFormat, bufferSize);
        Log.d(logTag, "Creating recorder with frequency: " + sampleRate + " bufferSize: " + bufferSize);
    }

    private void deleteTempFile() {
        // The boolean result is ignored, so a missing file is not reported.
        new File(getTempFilePath()).delete();
    }

    /**
     * Builds <external storage>/Android/data/<package>/record_temp.raw and creates the directories
     * when they are missing. The name is fixed, so each recording overwrites the previous temp
     * file.
     */
    private String getTempFilePath() {
        String root = Environment.getExternalStorageDirectory().getPath();
        File sdCard = new File(root + File.separator + "Android" + File.separator + "data" + File.separator + this.context.getPackageName());
        if (!sdCard.exists())
            sdCard.mkdirs();

        return new File(sdCard, "record_temp.raw").getAbsolutePath();
    }

    private void recordLoop() {
        FileOutputStream os = null;
        DataOutputStream dos = null;
        try {
            // Each 16-bit sample takes 2 bytes, so a 4096-byte buffer holds 2048 samples.
            final short[] audioData = new short[this.bufferSize / 2]; // bytes in shorts

            String outputFilePath = getOutputPath();
            String tmpFilePath = getTempFilePath();

            // An output path that is null, empty or "/dev/null" leaves dos null, so samples are
            // measured but never written.
            if (outputFilePath != null && outputFilePath.length() > 0) {
                Log.d(logTag, "Opening temp file: " + tmpFilePath);
                os = new FileOutputStream(tmpFilePath);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                dos = new DataOutputStream(bos);
            }

            while (this.recording) {
                // Returns the number of shorts read, or a negative error code. A negative count
                // skips both the sample loop and the amplitude update.
                int read = this.audioRecord.read(audioData, 0, audioData.length);
                double sum = 0.0;

                for (int i = 0; i < read; ++i) {
                    final short value = audioData[i];
                    // The product is computed in int; the largest value, (-32768)² = 1073741824,
                    // still fits.
                    sum += value * value;

                    if (this.saveRaw && dos != null) {
                        // DataOutputStream writes big-endian, so reversing the bytes stores
                        // little-endian samples as WAV expects. Example: 0x1234 is written as 0x34
                        // then 0x12.
                        dos.writeShort(Short.reverseBytes(value));
                    }
                }

                // Compute the RMS value. (Note that this does not remove DC).
                if (read > 0) {
                    // Example: an RMS of 7500 gives 0.5, and anything at or above 15000 clamps to
                    // 1.0. When read is 0 or less, the previous amplitude is kept.
                    final double rms = Math.sqrt(sum / read);
                    this.amplitude = rms / 15000;

                    if (this.amplitude > 1)
                        this.amplitude = 1;
                }
            }

            if (os != null && dos != null) {
                // Flushing pushes buffered samples into the file before stopRecording() joins this
                // thread and copies the file.
                dos.flush();
                dos.close();
                os.close();
            }

        } catch (Exception e) {
            Log.e(logTag, "Exception reading or writing audio data: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                // Closing dos also closes the buffered and file streams beneath it. os is closed
                // directly only when dos was never built.
                if (dos != null)
                    dos.close();
                else if (os != null)
                    os.close();
            } catch (IOException e) {
                Log.e(logTag, "Exception closing temp file: " + e.getMessage());
            }
        }
    }

    public double getAmplitude() {
        return amplitude;
    }

    // "/dev/null" means no output file
    public String getOutputPath() {
        // Folds null, empty and "/dev/null" in any letter case into "", so callers only test the
        // length.
        return (this.outputPath != null && this.outputPath.length() > 0 ? (this.outputPath.equalsIgnoreCase("/dev/null") ? "" : this.outputPath) : "");
    }

    public boolean isInitialized() {
        // False before the first start and after stopRecording(), because the field is set back to
        // null then.
        return (audioRecord == null ? false : audioRecord.getState() == AudioRecord.STATE_INITIALIZED);
    }

    public boolean isRecordingActive() {
        return (audioRecord == null ? false : audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void setSampleRate(int value) {
        // Only 22050 and 44100 are kept; any other value, for example 48000, becomes 44100.
        switch (value) {
            case 22050:
            case 44100:
                break;
            default:
                value = 44100;
                break;
        }
        this.sampleRate = value;
    }

    public void setSaveRaw(boolean value) {
        this.saveRaw = value;
    }

    public void startRecording() {
        createRecorder();

        audioRecord.startRecording();
        // The flag must be true before the thread starts; otherwise recordLoop() would see false
        // and exit at once.
        this.recording = true;
        this.recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recordLoop();
                } catch (Exception e) {
                    Log.e(logTag, "Error starting recording: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder Thread");

        this.recordingThread.start();
    }

    public void stopRecording() {
        // With no recorder (never started or already stopped), the thread handling is skipped but
        // the WAV step below still runs.
        if (audioRecord != null) {
            // Clearing the flag first lets the loop exit after the read in progress returns.
            this.recording = false;
            audioRecord.stop();
            // The reader thread finishes its last read and closes the temp file before the
            // recorder is released and the file is copied.
            try {
                if (recordingThread != null)
                    recordingThread.join();
            } catch (InterruptedException e) {
                Log.e(logTag, "Interrupted waiting for the recording thread: " + e.getMessage());
            }
            // Released only after the join, so the thread never reads from a released recorder.
            audioRecord.release();
            audioRecord = null;
            recordingThread = null;
        }

        if (this.saveRaw) {
            String outPath = getOutputPath();
            if (outPath != null && outPath.length() > 0) {
                // Converts the raw temp file to WAV at the output path, then removes the temp
                // file once the WAV holds the header and all raw bytes.
                copyToWav(getTempFilePath(), getOutputPath());
                // Example: 88200 raw bytes must produce an 88244-byte file before the temp file is
                // deleted.
                if (new File(outPath).length() == new File(getTempFilePath()).length() + 44)
                    deleteTempFile();
            }
        }
    }
}
