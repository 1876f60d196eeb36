package com.weltavel.mpos.pax.d180;

import app.wire.DeviceException2;
import app.wire.DeviceException3;
import app.wire.PedException;
import app.wire.PrinterException;
import app.wire.ResultException2;
import app.wire.StatusException;

public class ExceptionUtil {
	public static Exception convertException(Exception e)
			throws DeviceException {
		if (e instanceof PrinterException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_BASE_SYSTEM,
					((PrinterException) e).code,
					e.getMessage());
		} else if (e instanceof ResultException2) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_UI_MANAGER,
					((ResultException2) e).errorCode,
					e.getMessage());
		}
		else 
		if (e instanceof DeviceException3) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER,
					((DeviceException3) e).code,
					e.getMessage());
		}
		else 
		if (e instanceof PedException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_PED_MANAGER,
					((PedException) e).errorCode,
					e.getMessage());
		}
		else if (e instanceof DeviceException2) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_COMMON,
					((DeviceException2) e).errorCode,
					e.getMessage());
		}
		else if (e instanceof StatusException) {
			throw new DeviceException(
					ExcptionTypes.EXCEPTION_TYPE_PAX_PROTOCOL,
					((StatusException) e).errorCode,
					e.getMessage());
		}

		throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX, -1,
											e.getClass().getName());
							
	}
	
}
