/*
 * Maps a large fixed-layout block onto public fields. fromBytes reads the fields from an array in
 * declaration order and toBytes writes them back in the same order, with shorts and ints in
 * big-endian byte order. Two nested FrameHeader objects sit in the middle and take their size from
 * FrameHeader itself, so the block totals 510 bytes plus twice that size. Each parse flips the
 * static CapkData.debugEnabled while ByteUtils.enabled is set, and each serialization flips
 * ByteUtils.enabled while CapkData.debugEnabled is set. Those flags therefore depend on how many
 * calls of each kind ran before.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceConfig {
    public byte cardType;                // 1字节
    public byte cardSubType;             // 1字节
    public final byte[] uidBuffer = new byte[20];  // 20字节
    public final byte[] header = new byte[5];      // 5字节头部
    public final byte[] keyBlockA = new byte[13];  // 13字节块
    public final byte[] keyBlockB = new byte[13];  // 13字节块
    public final byte[] keyBlockC = new byte[13];  // 13字节块
    public final byte[] sessionKey = new byte[16]; // 16字节会话密钥
    public final byte[] atr = new byte[7];         // 7字节ATR
    public final byte[] pinCode = new byte[3];     // 3字节PIN码
    public final byte[] deviceName = new byte[14]; // 14字节设备名
    public final byte[] certificate = new byte[27]; // 27字节证书

    public FrameHeader primaryKey = new FrameHeader();
    public FrameHeader secondaryKey = new FrameHeader();
    /**
     * Read and written as two big-endian bytes; for example, 0x0102 travels as 01 02. The same
     * applies to maxLength and sequence.
     */
    public short timeout;                // 2字节
    public short maxLength;              // 2字节
    public final byte[] challenge = new byte[17];  // 17字节
    public byte retryCount;              // 1字节
    public byte statusCode;              // 1字节
    public byte mode;                    // 1字节
    public final byte[] randomBytes = new byte[8]; // 8字节
    public final byte[] macAddress = new byte[6]; // 6字节
    public final byte[] versionBytes = new byte[3]; // 3字节
    public final byte[] revisionBytes = new byte[3]; // 3字节
    public short sequence;               // 2字节
    public final byte[] signature = new byte[17];  // 17字节
    public final byte[] publicKey = new byte[17];  // 17字节
    public final byte[] firmwareBlock = new byte[260]; // 260字节
    public int balance;                  // 4字节
    public int limit;                    // 4字节
    public int offset;                   // 4字节
    public final byte[] iv = new byte[16];         // 16字节IV
    public final byte[] footer = new byte[9];      // 9字节尾部

    // 从字节数组初始化
    public void fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // data must cover the whole layout, or a BufferUnderflowException is thrown partway
        // through, after the fields read so far have already been overwritten.
        cardType = buffer.get();
        cardSubType = buffer.get();
        buffer.get(uidBuffer);
        buffer.get(header);
        buffer.get(keyBlockA);
        buffer.get(keyBlockB);
        buffer.get(keyBlockC);
        buffer.get(sessionKey);
        buffer.get(atr);
        buffer.get(pinCode);
        buffer.get(deviceName);
        buffer.get(certificate);

        // 按主密钥序列化长度读取数据并解析
        byte[] primaryKeyData = primaryKey.toBytes();
        buffer.get(primaryKeyData);
        primaryKey.fromBytes(primaryKeyData);

        // 按辅助密钥序列化长度读取数据并解析
        byte[] secondaryKeyData = secondaryKey.toBytes();
        buffer.get(secondaryKeyData);
        secondaryKey.fromBytes(secondaryKeyData);

        timeout = buffer.getShort();
        maxLength = buffer.getShort();
        buffer.get(challenge);
        retryCount = buffer.get();
        statusCode = buffer.get();
        mode = buffer.get();
        buffer.get(randomBytes);
        buffer.get(macAddress);
        buffer.get(versionBytes);
        buffer.get(revisionBytes);
        sequence = buffer.getShort();
        buffer.get(signature);
        buffer.get(publicKey);
        buffer.get(firmwareBlock);
        balance = buffer.getInt();
        limit = buffer.getInt();
        offset = buffer.getInt();
        buffer.get(iv);
        buffer.get(footer);

        // 切换调试标志
        if(ByteUtils.enabled){
            CapkData.debugEnabled = !CapkData.debugEnabled;
        }
    }

    // 转换为字节数组
    public byte[] toBytes() {
        // 1024 bytes holds the 510 fixed bytes plus both FrameHeader serializations only while
        // those two together take at most 514 bytes; beyond that, put throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();

        buffer.put(cardType);
        buffer.put(cardSubType);
        buffer.put(uidBuffer);
        buffer.put(header);
        buffer.put(keyBlockA);
        buffer.put(keyBlockB);
        buffer.put(keyBlockC);
        buffer.put(sessionKey);
        buffer.put(atr);
        buffer.put(pinCode);
        buffer.put(deviceName);
        buffer.put(certificate);
        buffer.put(primaryKey.toBytes());
        buffer.put(secondaryKey.toBytes());
        buffer.putShort(timeout);
        buffer.putShort(maxLength);
        buffer.put(challenge);
        buffer.put(retryCount);
        buffer.put(statusCode);
        buffer.put(mode);
        buffer.put(randomBytes);
        buffer.put(macAddress);
        buffer.put(versionBytes);
        buffer.put(revisionBytes);
        buffer.putShort(sequence);
        buffer.put(signature);
        buffer.put(publicKey);
        buffer.put(firmwareBlock);
        buffer.putInt(balance);
        buffer.putInt(limit);
        buffer.putInt(offset);
        buffer.put(iv);
        buffer.put(footer);

        // 转换为字节数组
        ((Buffer) buffer).flip();
        // The result length equals the bytes written: 510 plus both FrameHeader lengths.
        byte[] result = new byte[buffer.limit()];
        buffer.get(result);


        // 切换调试标志
        if(CapkData.debugEnabled){
            ByteUtils.enabled = !ByteUtils.enabled;
        }

        return result;
    }

}
