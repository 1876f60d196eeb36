package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
typedef struct {
  BYTE CLA;                        // 1..0 Class byte flags
  BYTE INS;                        // 1..0 Operation code: instruction select
  BYTE P1;                         // 1..0 parameter 1
  BYTE RESERVED[2];                // 2..0 reserved
  BYTE P2;                         // 1..0 parameter 2
} APDU_HEADER;
*/
public class Apdu {
	
	public final byte[] reserved = new byte[2]; 
	public byte cla;
	public byte ins;
	public byte p1;
	public byte p2;
    
	/**
	 * Reads the first 6 bytes in the order toBytes writes them. Fewer than 6 throws
	 * BufferUnderflowException, and extra bytes are ignored.
	 */
	public void fromBytes(byte[] headBytes){
		
		ByteBuffer buf = ByteBuffer.wrap(headBytes);
		buf.order(ByteOrder.BIG_ENDIAN);		

		cla = buf.get();
	    ins = buf.get();
	    p1 = buf.get();
	    buf.get(reserved);
	    p2 = buf.get();
	}	
	
	/**
	 * Always 6 bytes: cla, ins, p1, both reserved bytes, then p2. The flip trims the 1024-byte
	 * scratch buffer to that length.
	 */
	public byte[] toBytes() {
        
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();

		buffer.put(cla);
	    buffer.put(ins);
	    buffer.put(p1);
	    buffer.put(reserved);
	    buffer.put(p2);
		
    	((Buffer) buffer).flip();
        byte[] arSend = new byte[buffer.limit()];
        buffer.get(arSend);
        
        return arSend;
	}
	
}
