package com.zenvira.whitenoise.common;

import com.zenvira.library.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one sound into the .wnd container that WhiteNoiseData reads: the 20-byte file header,
 * one 28-byte sound header and the audio data, all little-endian. The data is 16-bit PCM
 * (WND_FORMAT_PCM) or Apple IMA4 packets (WND_FORMAT_CAF), as CAFStream decodes them.
 */
public class WhiteNoiseDataWriter
{
	public static final String LOG_TAG = "WhiteNoiseDataWriter";

	private static final int HEADER_SIZE = 20 + 28;

	// The four file bytes "wnd " read as a little-endian int, as WhiteNoiseData does.
	private static final int MAGIC = 'w' | 'n' << 8 | 'd' << 16 | ' ' << 24;

	private static final int[] IMA_INDEX_TABLE = {
			-1, -1, -1, -1, 2, 4, 6, 8,
			-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static final int[] IMA_STEP_TABLE = {
			7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	/**
	 * Writes interleaved 16-bit samples (channels 1 or 2) as PCM. Returns false on an I/O error.
	 */
	public static boolean writePcm(String path, short[] samples, int channels, int rate) {
		byte[] data = new byte[samples.length * 2];
		for ( int i = 0; i < samples.length; i++ ) {
			data[i * 2] = (byte) samples[i];
			data[i * 2 + 1] = (byte) (samples[i] >> 8);
		}

		return write(path, WhiteNoiseData.WND_FORMAT_PCM, channels, rate, data, data.length);
	}

	/**
	 * Writes mono 16-bit samples as IMA4 packets of 64 samples (34 bytes each); the last packet is
	 * padded with its final sample. Returns false on an I/O error.
	 */
	public static boolean writeIma4(String path, short[] samples, int rate) {
		int packets = (samples.length + 63) / 64;
		byte[] data = new byte[packets * 34];

		int predictor = 0;
		int index = 0;
		int[] nibbles = new int[64];

		for ( int p = 0; p < packets; p++ ) {
			// Each packet starts from the predictor cut to its top 9 bits, as the decoder does.
			predictor = (short) (predictor & 0xFF80);
			int at = p * 34;
			data[at] = (byte) (predictor >> 8);
			data[at + 1] = (byte) ((predictor & 0x80) | index);

			for ( int i = 0; i < 64; i++ ) {
				int s = p * 64 + i;
				int sample = samples[Math.min(s, samples.length - 1)];

				int step = IMA_STEP_TABLE[index];
				int diff = sample - predictor;
				int nibble = 0;
				if ( diff < 0 ) {
					nibble = 8;
					diff = -diff;
				}

				int delta = step >> 3;
				if ( diff >= step ) {
					nibble |= 4;
					diff -= step;
					delta += step;
				}
				step >>= 1;
				if ( diff >= step ) {
					nibble |= 2;
					diff -= step;
					delta += step;
				}
				step >>= 1;
				if ( diff >= step ) {
					nibble |= 1;
					delta += step;
				}

				predictor += (nibble & 8) != 0 ? -delta : delta;
				if ( predictor > 32767 ) predictor = 32767;
				else if ( predictor < -32768 ) predictor = -32768;

				index += IMA_INDEX_TABLE[nibble];
				if ( index < 0 ) index = 0;
				else if ( index > 88 ) index = 88;

				nibbles[i] = nibble;
			}

			for ( int i = 0; i < 32; i++ ) {
				data[at + 2 + i] = (byte) (nibbles[i * 2] | nibbles[i * 2 + 1] << 4);
			}
		}

		return write(path, WhiteNoiseData.WND_FORMAT_CAF, 1, rate, data, samples.length * 2);
	}

	private static boolean write(String path, int format, int channels, int rate, byte[] data, int soundSize) {
		int fileSize = HEADER_SIZE + data.length;
		int sounds = 1;
		int flags = WhiteNoiseData.WND_FLAGS_EXPORT;
		int version = WhiteNoiseData.WND_VERSION;
		// The same int product WhiteNoiseData.isValid checks.
		int checksum = MAGIC * fileSize * (sounds + 1) * (flags + 1) * version;

		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			writeInt(out, MAGIC);
			writeInt(out, version);
			writeInt(out, sounds);
			writeInt(out, flags);
			writeInt(out, checksum);

			writeInt(out, format);
			writeInt(out, 16);
			writeInt(out, channels);
			writeInt(out, rate);
			writeInt(out, HEADER_SIZE);
			writeInt(out, data.length);
			writeInt(out, soundSize);

			out.write(data);
			out.close();
			return true;
		}
		catch ( IOException e ) {
			Log.e(LOG_TAG, "Failed to write wnd file " + path + ": " + e.getMessage());
			try {
				if ( out != null ) {
					out.close();
				}
			}
			catch ( IOException x ) {
				Log.e(LOG_TAG, "Failed to close wnd file: " + x.getMessage());
			}
		}

		return false;
	}

	private static void writeInt(OutputStream out, int value) throws IOException {
		out.write(value);
		out.write(value >> 8);
		out.write(value >> 16);
		out.write(value >> 24);
	}
}
