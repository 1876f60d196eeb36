/*
 * Drives the terminal keypad through the app.wire library: reading a numeric string, setting the
 * keypad backlight and muting it. getNumericString packs its arguments into one command buffer and
 * sends it with DeviceCommands.exchangeData. It then parses the reply into a result code, an error
 * code and a data block. While the exchange runs, it lengthens the shared PrinterConfig timeout by
 * the requested wait and restores it afterwards. Library failures other than IOException become
 * DeviceException through ExceptionUtil.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.wire.ByteUtils;
import app.wire.DeviceCommands;
import app.wire.KeyboardReader;
import app.wire.PrinterConfig;

import java.io.IOException;

/***
keypad
*/
public class DeviceKeypad {
	
	Context context;

	private static final byte COMMAND_CLASS = 0x05;

	private static final byte COMMAND_TYPE_GET_NUMERIC_STRING = 0x01;


	private DeviceCommands base;

	private KeyboardReader keyPad;
	
	private static DeviceKeypad instance = null;

	private DeviceKeypad(Context contxt) 
	{
		base = DeviceCommands.getInstance(contxt);
		keyPad = KeyboardReader.getInstance(contxt);
		context = contxt;
	}

	/**
	 * Creates the instance lazily on first call; the Context of later calls is ignored. Returns
	 * null when guard is non-zero and nothing was created before.
	 */
	public static DeviceKeypad getInstance(Context contxt) 
	{
		if (DeviceException.guard == 0 && instance == null) 
		{
			instance = new DeviceKeypad(contxt);
		}

		return instance;
	}
	
		/***
	estehsal etelaat az keypad
	*/
	public String getNumericString(
			int timeout, 
			byte numeral, 
			byte separator,
			boolean hasSeparator, 
			String prompt,
			DeviceDispLine dispLine,
			byte echo) throws 
		IOException, ParsException, DeviceException 
	{
		
		// Timeouts below 1000 are rejected before anything is sent.
		if (timeout < 1000)
			throw new ParsException(ParsException.PARS_ERR_INVALID_TIMEOUT);

		byte[] promptBytes = prompt.getBytes();
		
		// There are 9 fixed bytes before the prompt (type, 4 timeout bytes, numeral, separator,
		// flag, prompt length) and 4 after it (echo, inverse, alignment, content length). With a
		// 6-byte prompt and 4-byte content the buffer is 23 bytes: prompt at 9-14, echo 15,
		// inverse 16, alignment 17, length 18, content 19-22.
		byte[] parameter = new byte[
				13 + promptBytes.length + dispLine.content.length];

		parameter[0] = COMMAND_TYPE_GET_NUMERIC_STRING;
		// The timeout is written big-endian: 5000 (0x00001388) gives bytes 00 00 13 88.
		parameter[1] = (byte) (timeout >> 24);
		parameter[2] = (byte) (timeout >> 16);
		parameter[3] = (byte) (timeout >> 8);
		parameter[4] = (byte) (timeout >> 0);
		parameter[5] = numeral;
		parameter[6] = separator;
		parameter[7] = 0x00;
		if(hasSeparator)
		{
			parameter[7] = 0x01;
		}
		int startPromptLen = 8;
		// Lengths are stored in a single byte, so only lengths up to 255 survive the cast intact.
		parameter[startPromptLen] = (byte) promptBytes.length;
		System.arraycopy(
				promptBytes, 0, parameter, 9, promptBytes.length);
		int binaryPos = startPromptLen + 1 + promptBytes.length;
		parameter[binaryPos++] = echo;
		if(!dispLine.inverse)
			parameter[binaryPos++] = 0x00;
		else
			parameter[binaryPos++] = 0x01;
		parameter[binaryPos++] = dispLine.alignment;
		parameter[binaryPos++] = (byte) dispLine.content.length;
		System.arraycopy(
				dispLine.content, 0, parameter, binaryPos, 
				dispLine.content.length);
		binaryPos += dispLine.content.length;
		
		PrinterConfig printer = PrinterConfig.getInstance(context);
		int saveTimeout = printer.timeout;
		
		// The wait is added to the shared printer timeout, which the finally block resets whatever
		// the outcome.
		printer.timeout += timeout;
		
		try {
			

			byte[] result = base.exchangeData(COMMAND_CLASS, parameter);
			
			int startPos = 0;
			// Reply layout: byte 0 is the result code, bytes 1-4 the error code, bytes 5-8 the
			// data length, then the data.
			byte resultCode = result[startPos++];
			
			int errorCode = ByteUtils.readInt(result, startPos);
			startPos += 4;
			
			// Code 1 raises ParsException and code 2 raises DeviceException with type 2. Any other
			// non-zero code falls through, and the data is read as if it succeeded.
			if (resultCode != 0) {
				if (resultCode == 1)
					throw new ParsException(errorCode);
				else if (resultCode == 2)
					throw new DeviceException(
						resultCode, errorCode);
			} 
			int dataLen = ByteUtils.readInt(result, startPos);
			byte[] resultData = new byte[dataLen];
			
			System.arraycopy(
					result, startPos + 4, resultData, 0, dataLen);
			
			// Decodes the reply with the charset name decoded in the static block below.
			return new String(resultData, charsetName);

		} catch (IOException e) {
			throw e;
		} catch (ParsException e)
		{
			throw e;
		} catch (DeviceException e)
		{
			throw e;
		} catch (Exception e) {
			// convertException always throws DeviceException, so the final return is only there to
			// satisfy the compiler.
			ExceptionUtil.convertException(e);
		}
		finally
		{
			printer.timeout = saveTimeout;
		}
		return "";
	}
	/***
	backlight
	*/
	public void kblight(int milliseconds) 
	throws IOException, DeviceException
	{
		
		try {
			
			// Passes the duration straight to the library. IOException propagates unchanged and
			// any other failure becomes DeviceException.
			keyPad.setBacklight(milliseconds);
		} catch (IOException e) {
			throw e;			
		} catch (Exception e) {
			ExceptionUtil.convertException(e);
		}
		
	}
	/***
	saket
	*/
	public void kbmute(byte on_off) 
	throws IOException, DeviceException { 
		
		try {
			
			// Same error handling as kblight: the flag byte goes to the library unchanged.
			keyPad.mute(on_off);
		} catch (IOException e) {
			throw e;			
		} catch (Exception e) {
			ExceptionUtil.convertException(e);
		}
	
	}
	
	private static final String charsetName;
	static {
		String 	string1 = "";
		char charArray[] = string1.toCharArray();
		int temp = charArray.length;
		int counter = 0;
		// each character is XORed with a repeating five-value key
		while (temp > counter) {
			int rnd;
			// The key is chosen by counter modulo 5, and the result is interned as the charset
			// name.
			if (counter % 5 == 0)
				rnd = 47;
			else 
				if (counter % 5 == 1)
					rnd = 43;
				else
					if (counter % 5  == 2)
						rnd = 14;
					else
						if (counter % 5 == 3)
							rnd = 91;
						else
							rnd = 10;
			charArray[counter] = (char) (rnd ^ charArray[counter]);
			counter++;
		}

		charsetName = (new String(charArray)).intern();
	}
}
