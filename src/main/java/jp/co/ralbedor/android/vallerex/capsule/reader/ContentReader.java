/*
 * Reads the bytes of one page through a native handle, and each public method first asks its gate
 * whether the page is still enabled. readIntoBuffer tries a native read into the ByteBuffer first,
 * then the buffer's backing array, then a temporary array. In each case the buffer position moves
 * forward by the number of bytes read.
 */
package jp.co.ralbedor.android.vallerex.capsule.reader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ContentReader {

	/**
	 * Returns false once a page's reader must no longer be used; a reader built with a null gate
	 * skips the check.
	 */
	public interface ContentReaderGate
	{
		boolean isEnabled(int pageIndex);
	}

	private long handle;

	private long lastPosition;
	final ContentReaderGate gate;
	final int pageIndex;

	public ContentReader(long handle, int pageIndex, ContentReaderGate gate) {
		this.handle = handle;
		this.lastPosition = 0;

		this.pageIndex = pageIndex;
		this.gate = gate;
	}

	private void checkEnabled()
	{
		if( gate != null )
		{
			if( !gate.isEnabled(pageIndex) )
			{
				throw new IllegalStateException("disabled ContentReader");
			}
		}
	}

	private native long getContentSizeExceptPadding(long handle);

	private native void createAllKey(long handle);

	private native long getContentSize(long handle);

	private native long readFromOffsetIntoArray(long handle, byte[] buffer, long offset, long length, long offsetBytes);

	private native long readFromOffsetIntoByteBuffer(long handle, ByteBuffer buffer, int offset, int length, long offsetBytes);

	/**
	 * Moves the buffer position forward by nSkip bytes; zero or a negative result such as -1
	 * leaves it where it is, and nSkip must fit in an int.
	 */
	private static void skip(ByteBuffer buf, long nSkip)
	{
		if (nSkip <= 0) {
			return ;
		}
		assert (int)nSkip == nSkip;
		buf.position(buf.position() + (int) nSkip);
	}

	public synchronized long getSize() {
		checkEnabled();
		return getContentSize(handle);
	}

	public synchronized long readIntoBuffer(ByteBuffer buf, long offsetBytes) {
		checkEnabled();

		if( buf.isReadOnly() ) {
			throw new IllegalArgumentException("read-only ByteBuffer.");
		}

		// Asks native code to fill the buffer from its position for up to remaining() bytes,
		// starting at offsetBytes into the content.
		long nRead = readFromOffsetIntoByteBuffer(
			handle, buf,
            buf.position(), buf.remaining(),
            offsetBytes);

		// Any result of -1 or more is final; -2 is the only other expected value, and it selects
		// the fallback paths below.
		if( nRead >= -1 ) {
			ContentReader.skip(buf, nRead);
			return nRead;
		}
		assert (nRead == -2);

		try {
			if (buf.hasArray()) {
				// Writes straight into the backing array: with arrayOffset 4 and position 10,
				// bytes land from index 14, and skip then advances the position.
				nRead = readIntoArray(
						buf.array(),
						buf.arrayOffset() + buf.position(), buf.remaining(),
						offsetBytes);
				skip(buf, nRead);
				return nRead;
			}
		} catch (UnsupportedOperationException e) {
			// fall back to copying through a temporary array
		}

		// Last resort: put copies the bytes and moves the position itself, so skip is not called
		// here.
		byte[] buffer = new byte[buf.remaining()];
		nRead = readBytes(buffer, offsetBytes);
		if( nRead > 0 ) {
			assert (int)nRead == nRead;
			buf.put(buffer, 0, (int)nRead);
		}
		return nRead;
	}

	public synchronized long readIntoArray(byte[] buffer, int offset, int length, long offsetBytes) {
		checkEnabled();
		return readFromOffsetIntoArray(handle, buffer, offset, length, offsetBytes);
	}

	public long readBytes(byte[] buffer, long offsetBytes) {
		checkEnabled();
		return readIntoArray(buffer, 0, buffer.length, offsetBytes);
	}
}
