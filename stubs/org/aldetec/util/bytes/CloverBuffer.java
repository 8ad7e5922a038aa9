/* Stand-in of the ETL engine's byte buffer (the engine is not part of this code).
 * A java.nio.ByteBuffer that grows on demand up to its limit size. */
package org.aldetec.util.bytes;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class CloverBuffer {

	private ByteBuffer buf;
	private final int limitSize;

	private CloverBuffer(int initialSize, int limitSize) {
		this.buf = ByteBuffer.allocateDirect(initialSize);
		this.limitSize = limitSize;
	}

	public static CloverBuffer allocateDirect(int initialSize, int limitSize) {
		return new CloverBuffer(initialSize, limitSize);
	}

	private void ensure(int n) {
		if (buf.remaining() >= n) {
			return;
		}
		int size = Math.max(buf.capacity() * 2, buf.position() + n);
		if (buf.position() + n > limitSize) {
			throw new BufferOverflowException();
		}
		ByteBuffer grown = ByteBuffer.allocateDirect(Math.min(size, limitSize));
		buf.flip();
		grown.put(buf);
		buf = grown;
	}

	public CloverBuffer clear() {
		buf.clear();
		return this;
	}

	public CloverBuffer flip() {
		buf.flip();
		return this;
	}

	public int remaining() {
		return buf.remaining();
	}

	public CloverBuffer put(byte b) {
		ensure(1);
		buf.put(b);
		return this;
	}

	public byte get() {
		return buf.get();
	}

	public CloverBuffer put(byte[] bytes) {
		ensure(bytes.length);
		buf.put(bytes);
		return this;
	}

	public CloverBuffer get(byte[] bytes) {
		buf.get(bytes);
		return this;
	}

	public CloverBuffer putInt(int v) {
		ensure(4);
		buf.putInt(v);
		return this;
	}

	public int getInt() {
		return buf.getInt();
	}

	public CloverBuffer putLong(long v) {
		ensure(8);
		buf.putLong(v);
		return this;
	}

	public long getLong() {
		return buf.getLong();
	}

	public CloverBuffer putDouble(double v) {
		ensure(8);
		buf.putDouble(v);
		return this;
	}

	public double getDouble() {
		return buf.getDouble();
	}
}
