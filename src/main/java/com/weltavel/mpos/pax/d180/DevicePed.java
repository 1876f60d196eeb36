/*
 * Exposes the PIN pad through a lazily created singleton that wraps the library's PedManager. Its
 * one query returns the PED version, passing IOException through and turning any other failure
 * into DeviceException.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.wire.DeviceCommands;
import app.wire.PedManager;

import java.io.IOException;

/**
pinpad
*/

public class DevicePed {

	Context context;

	private DeviceCommands base;

	private PedManager ped;
	
	private static DevicePed instance = null;

	private DevicePed(Context contxt) 
	{
		base = DeviceCommands.getInstance(contxt);
		ped = PedManager.getInstance(contxt);
		context = contxt;
		
	}
	
	/**
	 * Same creation rule as DeviceKeypad.getInstance: nothing is built while DeviceException.guard
	 * is non-zero.
	 */
	public static DevicePed getInstance(Context contxt) 
	{
		if (DeviceException.guard == 0 && instance == null) 
		{
			instance = new DevicePed(contxt);
		}

		return instance;
	}
	
	/***
	gereftane version
	@return String
	*/
	public String pedGetVer( 
			
			) throws IOException, 
				DeviceException {
		
		// convertException always throws, so the trailing return "" satisfies the compiler only.
		try {
			
			return ped.getVersion();
		} catch (IOException e) {
			throw e;			
		} catch (Exception e) {
			ExceptionUtil.convertException(e);
		}
		
		return "";
	
	}
	
	

}
