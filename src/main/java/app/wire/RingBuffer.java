/*
 * Fixed-size circular byte buffer in which writePos and readPos are shared by synchronized
 * methods. One slot is always left empty, so equal positions mean empty and the capacity is
 * bufferSize - 1. Each read or write copies in up to two spans, the part before the array end and
 * the wrapped part from index 0.
 */
package app.wire;

public class RingBuffer {

	private byte[] buffer;
	private int writePos = 0;
	private int readPos = 0;
	
	public RingBuffer(int bufferSize) {
		this.buffer = new byte[bufferSize];
	}

	// [0] = total
	// [1] = part1
	// [2] = part2
	private synchronized int[] getReadSpans() {
		int[] spans = new int[3];
		// With size 8, readPos 6 and writePos 2, the data wraps: part1 is 2, part2 is 2, total 4.
		if(writePos >= readPos) {
			spans[1] = writePos - readPos;
			spans[2] = 0;
		}
		else {
			spans[1] = buffer.length - readPos;
			spans[2] = writePos; 
		}
		spans[0] = spans[1] + spans[2];
		return spans;
	}

	// [0] = total
	// [1] = part1
	// [2] = part2
	private synchronized int[] getWriteSpans() {
		int[] spans = new int[3];
		if(writePos >= readPos) {
			spans[1] = buffer.length - writePos;
			// When readPos is 0 the tail span gives up its last byte; otherwise the head span
			// stops one byte before readPos, and that byte is the reserved empty slot.
			if(readPos == 0) {
				--spans[1];
			}
			spans[2] = readPos;
			if(spans[2] > 0) 
				--spans[2];		//-1
		}
		else {
			spans[1] = readPos - writePos - 1;
			spans[2] = 0;
		}
		spans[0] = spans[1] + spans[2];
		
		return spans;
	}
	
	public synchronized int write(final byte[] data, int len) {
		int[] spans = getWriteSpans();
		// Data beyond the free space is dropped with a warning, and the returned count says how
		// much was stored.
		if(len > spans[0]) {
			AppLogger.logWarning(strings[1], String.format(strings[0], len, spans[0], spans[0]));
			len = spans[0];
		}
		if(len <=  spans[1]) {
			System.arraycopy(data, 0, buffer, writePos, len);	
			writePos += len;
			// Reaching the array end wraps writePos back to 0.
			writePos %= buffer.length;
		}
		else {
			System.arraycopy(data, 0, buffer, writePos, spans[1]);
			System.arraycopy(data, spans[1], buffer, 0, len - spans[1]);
			// After wrapping, writePos equals the number of bytes placed at the array start.
			writePos = len - spans[1];
		}
		
		return len;
	}
	
	/**
	 * Copies up to len bytes into data starting at index, and returns how many were copied, which
	 * is 0 when the buffer is empty.
	 */
	public synchronized int read(final byte[] data, int index, int len) {
		int[] spans = getReadSpans();
		if(len > spans[0])
			len = spans[0];
		if(len <=  spans[1]) {
			System.arraycopy(buffer, readPos, data, index, len);
			readPos += len;
			readPos %= buffer.length;
			return len;
		}
		else {
			System.arraycopy(buffer, readPos, data, index, spans[1]);
			System.arraycopy(buffer, 0, data, index + spans[1], ByteUtils.min(len- spans[1], spans[2]));
			readPos = ByteUtils.min(len- spans[1], spans[2]);
		}
		// readPos now counts the bytes taken from the head, so this sum is the total copied.
		return spans[1] + readPos;
	}
	
	/**
	 * Only the positions are reset; the old bytes stay in the array.
	 */
	public synchronized void clear() {
		writePos = 0;
		readPos = 0;
	}
	
	private static final String[] strings;

	static {
		strings = new String[] { decode(""), decode("") };
	}

	// Each character is XOR-ed with a repeating five-value key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 77;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 40;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
