/*
 * A fixed 297-byte record made of header, serial, payload and signature arrays, followed by an ack
 * code byte and a sequence byte. parse and toBytes use the same field order.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResponseBlockEntry {
	public final byte[] header = new byte[17];
	public final byte[] serial = new byte[17];
	
	public final byte[] payload = new byte[244];
	public final byte[] signature = new byte[17];
	
	public byte ackCode;
	public byte sequence;
	
	public void parse(byte[] data, int offset) {
		// Reading begins at offset, so a second record packed right after a first one is read with
		// offset 297; if fewer than 297 bytes remain, BufferUnderflowException is thrown after
		// earlier fields are already filled.
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
		buffer.order(ByteOrder.BIG_ENDIAN);

		buffer.get(header);
		buffer.get(serial);
		
		buffer.get(payload);
		buffer.get(signature);
		
		ackCode = buffer.get();
		sequence = buffer.get();
	}
	
	public byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		((Buffer) buffer).clear();
		
		buffer.put(header);
		buffer.put(serial);
		
		buffer.put(payload);
		buffer.put(signature);
		
		buffer.put(ackCode);
		buffer.put(sequence);
		
		((Buffer) buffer).flip();
		
		// The limit set by flip is 297, so packet holds just this record.
		byte[] packet = new byte[buffer.limit()];
		buffer.get(packet);
		
		return packet;
	}
}
