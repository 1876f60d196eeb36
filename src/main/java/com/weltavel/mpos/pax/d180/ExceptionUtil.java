/*
 * Translates the library's typed exceptions into DeviceException. It keeps each one's numeric code
 * and message and picks a type constant from the exception's class. Callers invoke it from catch
 * blocks after rethrowing IOException themselves.
 */
package com.weltavel.mpos.pax.d180;

import app.wire.CommonException;
import app.wire.KeyboardException;
import app.wire.PedException;
import app.wire.PrinterException;
import app.wire.LcdException;
import app.wire.StatusException;

public class ExceptionUtil {
	/**
	 * Every branch throws, so no value is ever returned. PrinterException maps to BASE_SYSTEM,
	 * LcdException to UI_MANAGER, KeyboardException to KEYBOARD_MANAGER, PedException to
	 * PED_MANAGER, CommonException to COMMON and StatusException to PROTOCOL.
	 */
	public static Exception convertException(Exception e)
			throws DeviceException {
		if (e instanceof PrinterException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_BASE_SYSTEM,
					((PrinterException) e).code,
					e.getMessage());
		} else if (e instanceof LcdException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_UI_MANAGER,
					((LcdException) e).errorCode,
					e.getMessage());
		}
		else 
		if (e instanceof KeyboardException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER,
					((KeyboardException) e).code,
					e.getMessage());
		}
		else 
		if (e instanceof PedException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_PED_MANAGER,
					((PedException) e).errorCode,
					e.getMessage());
		}
		else if (e instanceof CommonException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_COMMON,
					((CommonException) e).errorCode,
					e.getMessage());
		}
		else if (e instanceof StatusException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_PROTOCOL,
					((StatusException) e).errorCode,
					e.getMessage());
		}

		// Any unrecognised exception becomes type 1000 with code -1, carrying only its class name
		// as the message.
		throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX, -1,
											e.getClass().getName());
							
	}
	
}
