package com.elvomex.jpos;

import java.io.ByteArrayOutputStream;

/**
 * Collects command bytes in the order they are added.
 */
public class ByteBuffer {

	private final ByteArrayOutputStream data;

	public ByteBuffer(int initialSize) {
		data = new ByteArrayOutputStream(initialSize);
	}

	public void addData(byte[] bytes) {
		data.write(bytes, 0, bytes.length);
	}

	/**
	 * Exactly the bytes added, in order.
	 */
	public byte[] getData() {
		return data.toByteArray();
	}
}
