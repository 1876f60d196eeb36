/*
 * Holds one fixed 52-byte parameter record as single-byte fields and fixed-size arrays, and
 * converts it to and from its wire byte array. parse fills the existing fields in place, and
 * toBytes writes them back in the same order. So parse followed by toBytes reproduces the first 52
 * input bytes.
 */
package app.wire;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed-layout record of 52 bytes in total, laid out as 2+15+6+8+1+3+5+1+2+1+2+1+1+1+1+2. Field
 * order is the wire order and must match in both parse and toBytes.
 */
public class McReaderParam {
    /**
     * The arrays are final with fixed sizes and parse copies into them, so each array's length
     * sets how many bytes that field consumes.
     */
    public final byte[] header = new byte[2];
    public final byte[] data15 = new byte[15];
    public final byte[] data6 = new byte[6];
    public final byte[] data8 = new byte[8];
    public byte status;
    public final byte[] data3 = new byte[3];
    public final byte[] data5 = new byte[5];

    public byte flagH;
    public final byte[] data2I = new byte[2];

    public byte flagJ;
    public final byte[] data2K = new byte[2];

    public byte flagL;
    public byte flagM;
    public byte flagN;
    public byte flagO;
    public final byte[] data2P = new byte[2];

    public void parse(byte[] info) {
        // Fields are read strictly in order. Input shorter than 52 bytes throws
        // BufferUnderflowException partway, after the earlier fields have already been
        // overwritten. Bytes past offset 52 are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(info);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        byteBuffer.get(this.header);
        byteBuffer.get(this.data15);
        byteBuffer.get(this.data6);
        byteBuffer.get(this.data8);
        this.status = byteBuffer.get();
        byteBuffer.get(this.data3);
        byteBuffer.get(this.data5);

        this.flagH = byteBuffer.get();
        byteBuffer.get(this.data2I);
        this.flagJ = byteBuffer.get();
        byteBuffer.get(this.data2K);
        this.flagL = byteBuffer.get();
        this.flagM = byteBuffer.get();
        this.flagN = byteBuffer.get();
        this.flagO = byteBuffer.get();
        byteBuffer.get(this.data2P);
    }

    public byte[] toBytes() {
        // flip sets the limit to the 52 bytes actually written, so the returned array is exactly
        // 52 bytes even though 1024 are allocated.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        byteBuffer.clear();
        byteBuffer.put(this.header);
        byteBuffer.put(this.data15);
        byteBuffer.put(this.data6);
        byteBuffer.put(this.data8);
        byteBuffer.put(this.status);
        byteBuffer.put(this.data3);
        byteBuffer.put(this.data5);
        byteBuffer.put(this.flagH);
        byteBuffer.put(this.data2I);
        byteBuffer.put(this.flagJ);
        byteBuffer.put(this.data2K);
        byteBuffer.put(this.flagL);
        byteBuffer.put(this.flagM);
        byteBuffer.put(this.flagN);
        byteBuffer.put(this.flagO);
        byteBuffer.put(this.data2P);
        byteBuffer.flip();

        byte[] info = new byte[byteBuffer.limit()];
        byteBuffer.get(info);
        return info;
    }

}
