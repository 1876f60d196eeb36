package com.torremex.d180;

import android.app.Application;

import app.wire.PrinterConfig;
import app.wire.TerminalStandIn;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app and does what the JS side does with NativeModules.MPOS: mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + app.getClass().getName() + " and " + activity.getClass().getName());
        try (TerminalStandIn standIn = new TerminalStandIn(0)) {
            PrinterConfig.getInstance(app).port = standIn.getPort();
            ReactContext js = activity.getReactApplicationContext();
            // The event list is taken before any call is made and is read only after all of them.
            List<Object[]> events = js.getEmittedEvents();
            System.out.println("ping: " + js.callNativeMethod("MPOS", "ping"));
            System.out.println("serialNumber: " + js.callNativeMethod("MPOS", "serialNumber"));
            js.callNativeMethod("MPOS", "startPayment", "150000");
            js.callNativeMethod("MPOS", "startBalance");
            for (Object[] event : events) {
                System.out.println("event " + event[0] + ": " + event[1]);
            }
            // The first event is taken as the payment's: get(0) throws if nothing was emitted,
            // while a null map passes null on to decodeSecureResponse.
            ReadableMap payment = (ReadableMap) events.get(0)[1];
            String secureData = payment == null ? null : payment.getString("secureData");
            System.out.println("decodeSecureResponse: " + js.callNativeMethod("MPOS", "decodeSecureResponse", secureData));
        }
    }
}
