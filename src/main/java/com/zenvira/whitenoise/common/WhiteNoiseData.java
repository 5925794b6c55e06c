/*
 * Parses a sound pack from a raw resource or a caller-supplied stream. The pack holds a five-int
 * file header, one seven-int header per sound, and audio bytes at offsets counted from the start
 * of the stream, with all ints little-endian. The constructors decode and check the headers at
 * once, throwing IllegalArgumentException when the magic tag, checksum or sound count don't fit
 * the size taken from available(). The stream stays open: getBytesForSound resets it to position 0
 * and skips to each sound, so it must support that reset until close releases it.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;

import com.zenvira.library.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WhiteNoiseData 
{
	public static final String LOG_TAG = "WhiteNoiseData";
	
	/**
	 * Fields are filled in declaration order from the stream; checksum holds the unsigned value of
	 * its 32-bit field.
	 */
	public static class WNDFileHeader
	{
		public int magic;
		public int version;
		public int sounds;
		public int flags;
		public long checksum;
	}
	
	/**
	 * Filled in declaration order; dataSize bytes are read starting offset bytes from the start of
	 * the stream.
	 */
	public static class WNDSoundHeader
	{
		public int format;			// File format
		public int bits;				// Bits
		public int channels;			// Channels
		public int rate;				// Rate
		public int offset;			// Offset into file
		public int dataSize;			// Size of audio data
		public int soundSize;			// Size of sound uncompressed
	}

	public static final int WND_FLAGS_NONE		= 0;
	public static final int WND_FLAGS_EXPORT 	= 1;

	public static final int WND_VERSION			= 2;
	
	public static final int WND_FORMAT_PCM		= 1;
	public static final int WND_FORMAT_CAF		= 2;

	private static final int SIZEOF_INT   = 4;
	private static final int SIZEOF_FILE_HEADER  = 5 * SIZEOF_INT;
	private static final int SIZEOF_SOUND_HEADER = 7 * SIZEOF_INT;

	private WNDFileHeader mPackHeader;
	private ArrayList<WNDSoundHeader> mSoundHeaders;
	
	private Context mContext;
	private int mFileSize;

	private InputStream mInputStream;

	public WhiteNoiseData(Context context, int resourceId) throws IOException {

		mPackHeader = new WNDFileHeader();
		mSoundHeaders = new ArrayList<WNDSoundHeader>();
		mContext = context;
		if ( mContext == null || mContext == null) {
			throw new IllegalArgumentException("Invalid context.");
		}

		mInputStream = mContext.getResources().openRawResource(resourceId);
		_decodeFileStream();
	}
	
	public WhiteNoiseData(Context context, InputStream inputStream) throws IOException {

		mPackHeader = new WNDFileHeader();
		mSoundHeaders = new ArrayList<WNDSoundHeader>();

		mContext = context;
		if ( mContext == null || mContext == null) {
			throw new IllegalArgumentException("Invalid Context.");
		}
		if ( inputStream == null ) {
			throw new IllegalArgumentException("Invalid Stream.");
		}
		mInputStream = inputStream;

		_decodeFileStream();
	}
	
	private void _decodeFileStream() throws IOException {

		// Taken before any read, so it counts the whole stream; the sound-count bound, each
		// sound's range and the checksum all use it.
		mFileSize = mInputStream.available();
		mPackHeader.magic = readInt(mInputStream);
		mPackHeader.version = readInt(mInputStream);
		mPackHeader.sounds = readInt(mInputStream);
		mPackHeader.flags = readInt(mInputStream);
		mPackHeader.checksum = toUnsigned(readInt(mInputStream));

		if ( !isValid() ) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		}

		// Example: a 100-byte stream has 80 bytes after the file header, room for 2 sound headers
		// of 28 bytes; a count of 3 needs 84 and is rejected. Long math keeps huge counts from
		// overflowing.
		if ( mPackHeader.sounds < 0 ||
				(long) mPackHeader.sounds * SIZEOF_SOUND_HEADER > (long) mFileSize - SIZEOF_FILE_HEADER ) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		}

		for ( int i = 0; i < mPackHeader.sounds; i++ )
		{
			WNDSoundHeader soundHeader = new WNDSoundHeader();
			soundHeader.format = readInt(mInputStream);
			soundHeader.bits = readInt(mInputStream);
			soundHeader.channels = readInt(mInputStream);
			soundHeader.rate = readInt(mInputStream);
			soundHeader.offset = readInt(mInputStream);
			soundHeader.dataSize = readInt(mInputStream);
			soundHeader.soundSize = readInt(mInputStream);

			mSoundHeaders.add(soundHeader);
		}

		// Rewinds so that later getBytesForSound calls can skip forward from byte 0.
		mInputStream.reset();
	}
	
	private String getMagicString() {
		
		// The int was assembled little-endian, so swapping it and emitting the high byte first
		// gives the bytes in stream order. trim drops leading or trailing bytes at or below a
		// space.
		int value = reversedInt(mPackHeader.magic);
		
		byte[] val = new byte[4];
		
		val[0] = (byte)(value >>> 24);
		val[1] = (byte)(value >>> 16);
		val[2] = (byte)(value >>> 8);
		val[3] = (byte)(value);
		
		return new String(val).trim();
		
	}
	
	private int readInt(InputStream stream)
	{
		try
		{
			byte buffer[] = new byte[SIZEOF_INT];
			// A single read returning fewer than 4 bytes, or an exception, gives -1, the same
			// value as a stored -1.
			int result = stream.read(buffer, 0, buffer.length);
			if ( result == buffer.length )
			{
				return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
			}
		}
		catch ( Exception e)
		{
			Log.e(LOG_TAG, "Failed to read int from stream: " + e.getMessage());
		}
		
		return -1;
	}

	
	private static int reversedInt( int value ) {

		int reverseValue = 0;

		// Swaps byte order, e.g. 0x11223344 becomes 0x44332211; the mask on the last step clears
		// the sign bits that >> 24 copies in.
		reverseValue = (value & 0xFF) << 24;
		reverseValue |= (value & 0x0000FF00) << 8;
		reverseValue |= (value & 0x00FF0000) >> 8;
		reverseValue |= (value >> 24) & 0x000000FF;

		return reverseValue;

	}

	private static long toUnsigned(int unsignedInt) {
		return ((long) unsignedInt) & 0xFFFFFFFFL;
	}

	public void close() {
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Failed to close stream: " + e.getMessage());
		}
	}

	public InputStream createStreamForSound(int index) {
		byte[] data = getBytesForSound(index);
		if (data == null) {
			return null;
		}
		
		return new ByteArrayInputStream(data);
	}

	public InputStream getBackingStream() {
		return mInputStream;
	}

	public byte[] getBytesForSound(int index) {

		try
		{
			// A bad index throws IndexOutOfBoundsException, which the IOException catch does not
			// stop.
			WNDSoundHeader soundHeader = mSoundHeaders.get(index);

			// Long addition keeps offset plus dataSize from wrapping; the whole range must lie
			// within the size recorded at construction.
			if ( soundHeader.offset < 0 || soundHeader.dataSize < 0 ||
					(long) soundHeader.offset + soundHeader.dataSize > mFileSize )
			{
				Log.e(LOG_TAG, "Failed to read audio data. Offset: " + soundHeader.offset + " data size: " + soundHeader.dataSize);
				return null;
			}
			
			byte [] data = new byte[soundHeader.dataSize];
			mInputStream.reset();

			// Skip to offset. This way we make sure we don't accidentally skip past it
			int skipped = 0;
			while(skipped < soundHeader.offset )
			{
				// skip may move fewer bytes than asked, so the loop repeats; a step of 0 or less
				// means the offset can't be reached.
				long step = mInputStream.skip(soundHeader.offset - skipped);
				if ( step <= 0 )
				{
					Log.e(LOG_TAG, "Failed to read audio data. Could not reach offset: " + soundHeader.offset);
					return null;
				}
				skipped += step;
			}

			// Read the data we need
			int count = 0;
			while ( count < soundHeader.dataSize )
			{
				// read may return fewer bytes than asked, so the loop repeats; -1 ends the loop
				// early.
				int step = mInputStream.read(data, count, soundHeader.dataSize - count);
				if ( step < 0 )
				{
					break;
				}
				count += step;
			}
			// A read that ends before dataSize bytes is logged and no data is returned.
			if ( count != soundHeader.dataSize)
			{
				Log.e(LOG_TAG, "Failed to read audio data. Read: " + count + " data size: " + soundHeader.dataSize);
				return null;
			}

			return data;
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Failed to read audio data! " + e.getMessage());
		}

		return null;
	}

	public int getChecksum() {
		// Casting back to int gives the stored bits, so a checksum above Integer.MAX_VALUE comes
		// back negative.
		return (int)mPackHeader.checksum;
	}

	// Calculates the duration of the specified sound
	public double getDuration( int index ) {

		if ( index < 0 || index >= mSoundHeaders.size() ) {
			Log.e(LOG_TAG, "Failed to read data from white noise file because of illegal index");
			return 0.0;
		}

		WNDSoundHeader soundHeader = mSoundHeaders.get(index);
		if (soundHeader.soundSize == 0 || soundHeader.channels == 0 || soundHeader.bits == 0) {
			return 0.0; 
		}
		
		// Bytes per channel, divided by bytes per sample and then by rate. For example, 441000
		// bytes, 2 channels, 16 bits and 44100 Hz give 441000 / 2 / 2 / 44100 = 2.5 seconds.
		return (( (double) soundHeader.soundSize / soundHeader.channels ) / ( soundHeader.bits / 8 )) / soundHeader.rate ;
		
	}
	
	public WNDFileHeader getFileHeader() {
		return mPackHeader;
	}
	
	public long getFileSize() {
		return mFileSize;
	}

	public int getFlags() {
		return mPackHeader.flags;
	}

	public int getMagic() {
		return mPackHeader.magic;
	}

	public WNDSoundHeader getSound(int index)
	{
		return mSoundHeaders.get(index);
	}
	
	public int getSoundCount() {
		return mSoundHeaders.size();
	}
	
	public int getVersion() {
		return mPackHeader.version;
	}

	public boolean isValid() {
		if ( !getMagicString().equalsIgnoreCase("wnd") ) {
			return false;
		}

		// Magic, file size, sounds + 1, flags + 1 and version are multiplied in int arithmetic,
		// wrapping modulo 2^32, then read as unsigned. The stored checksum therefore depends on
		// the exact stream length.
		long checksum = toUnsigned((int)(long)(mPackHeader.magic * mFileSize * (mPackHeader.sounds+1) * (mPackHeader.flags+1) * mPackHeader.version));
		if ( checksum != mPackHeader.checksum ) {
			return false;
		}

		return true;
	}
}
