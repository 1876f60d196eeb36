/*
 * Holds a 284-byte record as named fields: serial, four single-byte fields, a 248-byte payload,
 * checksum, reserved, timestamp and label; parse fills the fields from bytes and toBytes writes
 * them back in the same order, so the two must change together.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 系统配置。
 */
public class CapkData {
	public static boolean debugEnabled;
	public final byte[] serial = new byte[5];
	public final byte[] payload = new byte[248];
	public final byte[] reserved = new byte[3];
	public final byte[] timestamp = new byte[3];
	public final byte[] label = new byte[20];
	public byte version, status, flags, mode, checksum;

	/**
	 * 根据原始数据设置系认配置信息。
	 */
    public void parse(byte[] data) {
		// Reads from the start of data and needs at least 284 bytes; a shorter array throws
		// BufferUnderflowException after the earlier fields are already overwritten, and bytes
		// past 284 are ignored.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(this.serial);
		this.version = buffer.get();
		this.status = buffer.get();
		this.flags = buffer.get();
		this.mode = buffer.get();
		buffer.get(this.payload);
		this.checksum = buffer.get();
		buffer.get(this.reserved);
		buffer.get(this.timestamp);
		buffer.get(this.label);
	}

    /**
	 * 转换该配置到字节数组。
	 */
    public byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.BIG_ENDIAN);
		((Buffer) buffer).clear();
		buffer.put(this.serial);
		buffer.put(this.version);
		buffer.put(this.status);
		buffer.put(this.flags);
		buffer.put(this.mode);
		buffer.put(this.payload);
		buffer.put(this.checksum);
		buffer.put(this.reserved);
		buffer.put(this.timestamp);
		buffer.put(this.label);
		((Buffer) buffer).flip();
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		return bytes;
	}
}
