/*
 * Declares the operations a card channel implementation offers; every method may throw
 * IOException, StatusException for a frame-level failure, or CommonException, and all but
 * processAdvice and close return an int.
 */
package app.wire;

import java.io.IOException;

public interface CardChannel {
	public abstract void processAdvice() throws IOException, StatusException, CommonException;
	public abstract void close() throws IOException, StatusException, CommonException;
	public abstract int transmit(int handle, int sendCount, int receiveCount, int timeout) throws IOException, StatusException, CommonException;
	public abstract int getCount() throws IOException, StatusException, CommonException;
	public abstract int getLength() throws IOException, StatusException, CommonException;
	public abstract int listNames(String[] names) throws IOException, StatusException, CommonException;
	public abstract int getStatus() throws IOException, StatusException, CommonException;

	public abstract int writeData(short tag, int length, byte[] data) throws IOException, StatusException, CommonException;
	public abstract int initialize(byte[] vendor, byte[] id, byte[] password, byte[] reserved) throws IOException, StatusException, CommonException;
	public abstract int transmitBlocks(int type, int count, StatusBlock[] blocks) throws IOException, StatusException, CommonException;
	/**
	 * Each ResponseBlockEntry serializes to 297 bytes through its own toBytes.
	 */
	public abstract int transmitEntries(int type, int count, ResponseBlockEntry[] entries) throws IOException, StatusException, CommonException;
}
