/*
 * Holds a fixed-layout 615-byte record. parse reads the fields from a byte array in declaration
 * order, and toBytes writes them back in that same order, so the two methods must change together.
 * The arrays are final and parse fills them in place. The two int fields are big-endian.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusBlock {
	/**
	 * Record size: 33 + 17 + 8 single bytes + 2 ints of 4 + 4 arrays of 6 + 2 of 256 + 3 + 10 =
	 * 615 bytes.
	 */
	public final byte[] header = new byte[33];
	public final byte[] serial = new byte[17];

	public byte mode;
	public byte speed;
	public byte density;
	public byte contrast;
	public byte paperType;
	public byte sensor;
	public byte flags;
	public byte checksum;

	public int offset;
	public int length;

	public final byte[] addressA = new byte[6];
	public final byte[] addressB = new byte[6];
	public final byte[] addressC = new byte[6];
	public final byte[] addressD = new byte[6];

	public final byte[] tableA = new byte[256];
	public final byte[] tableB = new byte[256];

	public final byte[] reserved = new byte[3];
	public final byte[] trailer = new byte[10];

	public void parse(byte[] data, int offset) {
		// Reading starts at offset. If fewer than 615 bytes remain, a get throws
		// BufferUnderflowException, and the fields read before that point have already been
		// overwritten.
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
		buffer.order(ByteOrder.BIG_ENDIAN);

		buffer.get(header);
		buffer.get(serial);

		mode = buffer.get();
		speed = buffer.get();
		density = buffer.get();
		contrast = buffer.get();
		paperType = buffer.get();
		sensor = buffer.get();
		flags = buffer.get();
		checksum = buffer.get();

		// this is needed because the parameter named offset shadows the field. Bytes 00 00 01 00
		// read as 256.
		this.offset = buffer.getInt();
		length = buffer.getInt();

		buffer.get(addressA);
		buffer.get(addressB);
		buffer.get(addressC);
		buffer.get(addressD);
		buffer.get(tableA);
		buffer.get(tableB);
		buffer.get(reserved);
		buffer.get(trailer);
	}

	public byte[] toBytes() {
		// 1024 bytes leaves room for the 615-byte record; the flip below trims the output to what
		// was written.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		((Buffer) buffer).clear();
		buffer.put(header);
		buffer.put(serial);
		
		buffer.put(mode);
		buffer.put(speed);
		buffer.put(density);
		buffer.put(contrast);
		buffer.put(paperType);
		buffer.put(sensor);
		buffer.put(flags);
		buffer.put(checksum);
		
		buffer.putInt(offset);
		buffer.putInt(length);
		
		buffer.put(addressA);
		buffer.put(addressB);
		buffer.put(addressC);
		buffer.put(addressD);
		buffer.put(tableA);
		buffer.put(tableB);
		buffer.put(reserved);
		buffer.put(trailer);
		
		((Buffer) buffer).flip();
		
		byte[] packet = new byte[buffer.limit()];
		buffer.get(packet);
		
		return packet;
	}
	
}
