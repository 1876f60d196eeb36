/*
 * Maps a fixed 38-byte record onto public fields. fromBytes copies consecutive bytes from an array
 * into the fields in declaration order, and toBytes writes the same fields back in that same
 * order. The two methods undo each other only while their field sequences match, so adding,
 * removing or resizing a field means changing both in step.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigRecord {
    public final byte[] serialNumber = new byte[17]; // 17字节的序列号
    public byte typeCode;                            // 类型代码
    public byte versionMajor;                        // 版本主码
    public byte versionMinor;                        // 版本次码
    public final byte[] keyA = new byte[5];           // 5字节 keyA
    public byte statusFlags;                         // 状态标志位
    public byte lengthField;                         // 长度字段
    public byte modeByte;                            // 模式字节
    public byte checksum;                            // 校验和
    public byte reserved;                            // 保留字节
    public byte parity;                              // 奇偶校验字节
    public final byte[] keyB = new byte[5];           // 5字节 keyB
    public final byte[] counter = new byte[2];        // 2字节计数器

    // 从字节数组初始化
    public void fromBytes(byte[] data) {
        // data must hold at least 38 bytes, or a BufferUnderflowException is thrown partway
        // through, after the earlier fields have already been overwritten. Bytes past offset 37
        // are ignored. Byte order has no effect here, since only single bytes and byte arrays are
        // read.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // The final arrays are filled in place (serialNumber takes offsets 0 to 16), so any
        // reference to them already held elsewhere sees the new contents.
        buffer.get(serialNumber);       // 读取 17 字节序列号
        typeCode = buffer.get();        // 读取类型代码
        versionMajor = buffer.get();    // 版本主码
        versionMinor = buffer.get();    // 版本次码
        buffer.get(keyA);               // 读取 keyA
        statusFlags = buffer.get();     // 状态标志位
        lengthField = buffer.get();    // 长度字段
        modeByte = buffer.get();        // 模式字节
        checksum = buffer.get();        // 校验和
        reserved = buffer.get();        // 保留位
        parity = buffer.get();          // 奇偶校验位
        buffer.get(keyB);               // 读取 keyB
        buffer.get(counter);            // 读取计数器
    }

    // 转换为字节数组
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();

        buffer.put(serialNumber);
        buffer.put(typeCode);
        buffer.put(versionMajor);
        buffer.put(versionMinor);
        buffer.put(keyA);
        buffer.put(statusFlags);
        buffer.put(lengthField);
        buffer.put(modeByte);
        buffer.put(checksum);
        buffer.put(reserved);
        buffer.put(parity);
        buffer.put(keyB);
        buffer.put(counter);

        ((Buffer) buffer).flip();
        // flip set the limit to the number of bytes written, so the result is 38 bytes long rather
        // than the 1024 allocated.
        byte[] result = new byte[buffer.limit()];
        buffer.get(result);
        return result;
    }
}
