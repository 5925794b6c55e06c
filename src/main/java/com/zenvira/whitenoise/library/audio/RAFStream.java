/*
 * Adapts a read-only RandomAccessFile to InputStream, so reset seeks to the file's start and
 * available reports the whole file length.
 */
package com.zenvira.whitenoise.library.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream{

	private RandomAccessFile mRAF;
	
	public RAFStream(RandomAccessFile raf)
	{
		mRAF = raf;
	}
	
	public RAFStream(File file) throws FileNotFoundException {
		mRAF = new RandomAccessFile(file,"r");
	}

	@Override
	public int available() throws IOException
	{
		return (int)mRAF.length();
	}
	
	@Override
	public void close() throws IOException
	{
		mRAF.close();
	}
	
	public long length() throws IOException
	{
		return mRAF.length();
	}
	
	@Override
	public int read()
	{
		return 0;
	}
	
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException
	{
		return mRAF.read(buf, offset, length);
	}
	
	@Override
	public void reset() throws IOException
	{
		mRAF.seek(0);
	}
	
	/**
	 * Seeks to offset measured from the file's start, not from the current position, and reports
	 * all of it as skipped; PartialStream calls it right after reset, where the two meanings
	 * agree.
	 */
	@Override
	public long skip(long offset) throws IOException
	{
		mRAF.seek(offset);
		return offset;
	}
}
