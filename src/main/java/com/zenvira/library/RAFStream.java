package com.zenvira.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * close() closes the wrapped file, including one passed in by the caller.
 */
public class RAFStream extends InputStream {

	private RandomAccessFile mRAF;
	
	public RAFStream(final File file) throws FileNotFoundException {
		mRAF = new RandomAccessFile(file, "r");
	}
	
	public RAFStream(final RandomAccessFile file) {
		mRAF = file;
	}
	
	@Override
	public int available() throws IOException {
		long l = mRAF.length();
		return (int) l;
	}

	@Override
	public void close() throws IOException {
		mRAF.close();
	}

	public long length() throws IOException {
		return mRAF.length();
	}
	
	@Override
	public int read() {
		return 0;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return mRAF.read(b, off, len);
	}
	
	@Override
	public void reset() throws IOException {
		// Rewinds to the start of the file, whatever position was marked.
		mRAF.seek(0);
	}

	@Override
	public long skip(long byteCount) throws IOException {
		mRAF.seek(byteCount);
		return byteCount;
	}

}
