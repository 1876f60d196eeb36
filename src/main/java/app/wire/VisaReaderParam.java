/*
 * Maps a fixed 314-byte record onto public fields. fromBytes copies them out of an array in
 * declaration order and toBytes writes them back in that same order, so both must change together
 * whenever the layout does. recordId and recordSize are big-endian, and every other field is a
 * single byte or a byte array.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VisaReaderParam {
    public int recordId;             // 4字节
    public short recordSize;         // 2字节
    public final byte[] dataBlock = new byte[257]; // 数据块
    public final byte[] crcA = new byte[2];        // CRC校验值
    public final byte[] tagData = new byte[15];    // 标签数据
    public final byte[] timestamp = new byte[6];   // 时间戳
    public final byte[] hashPrefix = new byte[8];  // 哈希前缀
    public byte recordType;       // 记录类型
    public final byte[] extraA = new byte[3];         // 额外数据A
    public final byte[] extraB = new byte[5];         // 额外数据B
    public final byte[] extraC = new byte[2];         // 额外数据C
    public final byte[] extraD = new byte[2];         // 额外数据D
    public byte flags;            // 标志
    public final byte[] extraE = new byte[2];         // 额外数据E
    public byte checkByte;        // 校验字节
    public final byte[] tail = new byte[3];           // 尾部数据

    // 从字节数组初始化
    public void fromBytes(byte[] data) {
        // data must hold at least 314 bytes, or a BufferUnderflowException is thrown after the
        // earlier fields are already overwritten. Bytes beyond offset 313 are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Big-endian: recordId 1 is read from 00 00 00 01, and a recordSize of 0x0101 from 01 01.
        recordId = buffer.getInt();
        recordSize = buffer.getShort();
        buffer.get(dataBlock);
        buffer.get(crcA);
        buffer.get(tagData);
        buffer.get(timestamp);
        buffer.get(hashPrefix);
        recordType = buffer.get();
        buffer.get(extraA);
        buffer.get(extraB);
        buffer.get(extraC);
        buffer.get(extraD);
        flags = buffer.get();
        buffer.get(extraE);
        checkByte = buffer.get();
        buffer.get(tail);
    }

    // 转换为字节数组
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();

        buffer.putInt(recordId);
        buffer.putShort(recordSize);
        buffer.put(dataBlock);
        buffer.put(crcA);
        buffer.put(tagData);
        buffer.put(timestamp);
        buffer.put(hashPrefix);
        buffer.put(recordType);
        buffer.put(extraA);
        buffer.put(extraB);
        buffer.put(extraC);
        buffer.put(extraD);
        buffer.put(flags);
        buffer.put(extraE);
        buffer.put(checkByte);
        buffer.put(tail);

        ((Buffer) buffer).flip();
        // flip limited the buffer to what was written, so the result is 314 bytes, well inside the
        // 1024 allocated.
        byte[] result = new byte[buffer.limit()];
        buffer.get(result);
        return result;
    }
}
