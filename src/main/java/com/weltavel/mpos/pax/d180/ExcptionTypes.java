/*
 * Holds the integer type codes stored in DeviceException.exceptionType. Values from 1000 up are
 * produced by ExceptionUtil for library failures.
 */
package com.weltavel.mpos.pax.d180;

/**
kodhaye khata
*/

public class ExcptionTypes {
	/**
	 * The default value of DeviceException.exceptionType.
	 */
	public static final int EXCEPTION_TYPE_NO_EXCEPTION = 0;
	
	public static final int EXCEPTION_TYPE_SERVICE = 1;
	
	/**
	 * DeviceKeypad's device-reply code 2 is used directly as the type, which equals this value.
	 */
	public static final int EXCEPTION_TYPE_DEVICE_PED = 2;
	
	/**
	 * Fallback type for exceptions ExceptionUtil does not recognise.
	 */
	public static final int EXCEPTION_TYPE_PAX = 1000;
	
	public static final int EXCEPTION_TYPE_PAX_COMMON = 1001;
	
	public static final int EXCEPTION_TYPE_PAX_PROTOCOL = 1002;
	
	public static final int EXCEPTION_TYPE_PAX_BASE_SYSTEM = 1003;
	
	public static final int EXCEPTION_TYPE_PAX_UI_MANAGER = 1004;
	
	public static final int EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER = 1005;
	
	public static final int EXCEPTION_TYPE_PAX_PED_MANAGER = 1006;
	
}
