package app.wire;

import java.io.IOException;

public interface DeviceApi {
	public abstract void open() throws IOException, ProtocolException2, CardException;
	public abstract void close() throws IOException, ProtocolException2, CardException;
	public abstract int transmit(int handle, int sendCount, int receiveCount, int timeout) throws IOException, ProtocolException2, CardException;
	public abstract int getCount() throws IOException, ProtocolException2, CardException;
	public abstract int getLength() throws IOException, ProtocolException2, CardException;
	public abstract int listNames(String[] names) throws IOException, ProtocolException2, CardException;
	public abstract int getStatus() throws IOException, ProtocolException2, CardException;

	public abstract int writeData(short typeA, int lengthB, byte[] data) throws IOException, ProtocolException2, CardException;
	public abstract int initialize(byte[] vendor, byte[] id, byte[] password, byte[] reserved) throws IOException, ProtocolException2, CardException;
	public abstract int transmitBlocks(int PADELeight, int handleB, DataRecord[] record) throws IOException, ProtocolException2, CardException;
	public abstract int transmitEntries(int lengthC, int IDfour, ConfigRecord[] entries) throws IOException, ProtocolException2, CardException;
}
