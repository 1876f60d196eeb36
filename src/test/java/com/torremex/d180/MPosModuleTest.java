package com.torremex.d180;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.wire.ByteUtils;
import app.wire.Command;
import app.wire.PrinterConfig;
import app.wire.StandInTest;
import app.wire.TerminalStandIn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.weltavel.mpos.pax.d180.DeviceException;
import com.weltavel.mpos.pax.d180.ParsException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** The app's jobs as the JS side calls NativeModules.MPOS, after MainApplication and MainActivity have started. */
public class MPosModuleTest extends StandInTest {
    /**
     * Address used for the picked, bonded and found devices.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReactApplicationContext js;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        js = activity.getReactApplicationContext();
    }

    @Test
    public void start() {
        // Checks the application class, two string resources, the stored right-to-left flags, the
        // main component name, the MPOS module and the current activity.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(MainApplication.class, app.getClass());
        assertEquals("ALWAYS_SEND", app.getString(R.string.appCenterAnalytics_whenToEnableAnalytics));
        assertEquals("DO_NOT_ASK_JAVASCRIPT", app.getString(R.string.appCenterCrashes_whenToSendCrashes));
        SharedPreferences rtl = app.getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil",
                Context.MODE_PRIVATE);
        assertTrue(rtl.getBoolean("RCTI18nUtil_forceRTL", false));
        assertTrue(rtl.getBoolean("RCTI18nUtil_allowRTL", false));
        assertEquals("d180", activity.getMainComponentName());
        assertTrue(js.getNativeModule("MPOS") instanceof MPosModule);
        assertSame(activity, js.getCurrentActivity());
    }

    @Test
    public void pickDeviceStoresAndSavesTheBluetoothLink() throws ReflectiveOperationException {
        // pickDevice writes into the singleton config, so the old values are kept for the finally
        // block to put back.
        PrinterConfig config = PrinterConfig.getInstance(context);
        String linkType = config.linkType, macAddress = config.macAddress;
        try {
            js.callNativeMethod("MPOS", "pickDevice", MAC);
            assertEquals("bluetooth", config.linkType);
            assertEquals(MAC, config.macAddress);
            // what save() committed to the config's own preferences (their name and keys are hidden strings)
            Field prefs = PrinterConfig.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            assertTrue(((SharedPreferences) prefs.get(config)).getAll().containsValue(MAC));
        } finally {
            config.linkType = linkType;
            config.macAddress = macAddress;
            // save() runs again so the preferences no longer hold the test's address.
            config.save();
        }
    }

    @Test
    public void beepReachesTheTerminalOnce() {
        js.callNativeMethod("MPOS", "beep");
        // One beep from JS gives exactly one BASE_BEEP request.
        assertEquals(1, count(Command.BASE_BEEP));
    }

    @Test
    public void serialNumberResolvesTheTerminalsNumber() {
        terminal.serialNumber = "D180-4242";
        PromiseImpl promise = js.callNativeMethod("MPOS", "serialNumber");
        assertEquals(1, count(Command.BASE_READ_SN));
        assertEquals("D180-4242", promise.value);
    }

    @Test
    public void pingResolvesWhetherTheTerminalAnswers() {
        PromiseImpl promise = js.callNativeMethod("MPOS", "ping");
        assertEquals(1, count(Command.BASE_PING));
        assertEquals(Boolean.TRUE, promise.value);
        terminal.close();
        assertEquals(Boolean.FALSE, js.callNativeMethod("MPOS", "ping").value);
    }

    @Test
    public void injectKeysFillsEachSlotThenBeeps() {
        // Keys are given in hex; the TIK command also carries a KSN and a KCV.
        String dp = "00112233445566778899AABBCCDDEEFF", pin = "0123456789ABCDEF";
        String mac = "FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210", tik = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8";
        PromiseImpl promise = js.callNativeMethod("MPOS", "injectKeys",
                keys(dp, pin, mac, tik, "FFFF9876543210E00000", "0A1B2C"));
        assertEquals(promise.toString(), Boolean.TRUE, promise.value);
        List<Integer> slots = new ArrayList<>();
        for (byte[] command : terminal.exchanges()) {
            // The third byte of each exchange payload is the key slot; the keys go to slots 3, 1,
            // 2 and 4, in the order dp, pin, mac, tik.
            slots.add((int) command[2]);
        }
        assertEquals(Arrays.asList(3, 1, 2, 4), slots);
        assertArrayEquals(ByteUtils.hexToBytes(dp), terminal.keys.get(3));
        assertArrayEquals(ByteUtils.hexToBytes(pin), terminal.keys.get(1));
        assertArrayEquals(ByteUtils.hexToBytes(mac), terminal.keys.get(2));
        assertArrayEquals(ByteUtils.hexToBytes(tik), terminal.keys.get(4));
        ByteBuffer tikCommand = ByteBuffer.wrap(terminal.exchanges().get(3));
        // The TIK exchange starts with {4, 1, 4}. Then come the key, KSN and KCV, each as a
        // four-byte length and its bytes, read in turn by bytes().
        assertArrayEquals(new byte[] {4, 1, 4}, new byte[] {tikCommand.get(), tikCommand.get(), tikCommand.get()});
        assertArrayEquals(ByteUtils.hexToBytes(tik), bytes(tikCommand));
        assertArrayEquals(ByteUtils.hexToBytes("FFFF9876543210E00000"), bytes(tikCommand));
        assertArrayEquals(ByteUtils.hexToBytes("0A1B2C"), bytes(tikCommand));
        List<TerminalStandIn.Request> requests = terminal.requests();
        // After all keys are stored, the module ends with a beep.
        assertEquals(Command.BASE_BEEP, requests.get(requests.size() - 1).command);
    }

    @Test
    public void startPaymentSendsTheAmountAndEmitsTheCard() {
        terminal.pinBlock = "1122334455667788";
        terminal.ksn = "FFFF9876543210E00007";
        terminal.track = "6037991111111111=30011010000000000000";
        js.callNativeMethod("MPOS", "startPayment", "150000");
        // A payment takes exactly one exchange.
        assertEquals(1, terminal.exchanges().size());
        // The fields as transaction() returns them: processing code, the amount as passed, hasTip
        // "0", currency, four empty bill and top-up fields, and a manual flag of 0.
        assertEquals(Arrays.asList("000000", "150000", "0", "364", "", "", "", "", "0"), transaction());
        assertEquals(map("secureData", terminal.track, "pinBlk", "1122334455667788", "ksn", "FFFF9876543210E00007",
                "amount", "150000"), onlyEvent("startPayment"));
    }

    @Test
    public void startBalanceEmitsTheCard() {
        js.callNativeMethod("MPOS", "startBalance");
        // A balance inquiry sends no amount, and its event has no amount key.
        assertEquals(Arrays.asList("310000", "", "", "364", "", "", "", "", "0"), transaction());
        assertEquals(map("secureData", terminal.track, "pinBlk", terminal.pinBlock, "ksn", terminal.ksn),
                onlyEvent("startBalance"));
    }

    @Test
    public void startBillSendsTheBillAndGetBillTakesTheTerminals() {
        js.callNativeMethod("MPOS", "startBill", "9876543210123", "87654321", "30000");
        // The bill and payment ids fill the fifth and sixth fields.
        assertEquals(Arrays.asList("500000", "30000", "", "364", "9876543210123", "87654321", "", "", "0"),
                transaction());
        Map<String, Object> bill = map("secureData", terminal.track, "pinBlk", terminal.pinBlock, "ksn", terminal.ksn,
                "amount", "30000", "billId", "9876543210123", "payId", "87654321");
        assertEquals(bill, onlyEvent("startBill"));

        terminal.typedBillId = "5555555555555";
        terminal.typedPayId = "4444";
        terminal.typedAmount = "70000";
        js.callNativeMethod("MPOS", "getBill");
        assertEquals(Arrays.asList("500000", "", "", "364", "", "", "", "", "1"), transaction());
        bill.putAll(map("amount", "70000", "billId", "5555555555555", "payId", "4444"));
        // The getBill event is added as a second one; the first stays in the list.
        assertEquals(2, js.getEmittedEvents().size());
        assertEquals(bill, event(1, "startBill"));
    }

    @Test
    public void startTopUpSendsMobileAndAmountAndGetTopupTakesTheTerminals() {
        js.callNativeMethod("MPOS", "startTopUp", "50000", "MTN", "09121234567");
        // The mobile number and operator fill the seventh and eighth fields; the event keeps the
        // mobile number but not the operator.
        assertEquals(Arrays.asList("510000", "50000", "", "364", "", "", "09121234567", "MTN", "0"),
                transaction());
        Map<String, Object> topUp = map("secureData", terminal.track, "pinBlk", terminal.pinBlock, "ksn", terminal.ksn,
                "amount", "50000", "topUpMobileNo", "09121234567");
        assertEquals(topUp, onlyEvent("startTopUp"));

        terminal.typedAmount = "20000";
        terminal.typedMobileNo = "09350000001";
        js.callNativeMethod("MPOS", "getTopup");
        // getTopup mirrors getBill: empty fields, a manual flag of 1, and the amount and mobile
        // number typed on the terminal.
        assertEquals(Arrays.asList("510000", "", "", "364", "", "", "", "", "1"), transaction());
        topUp.putAll(map("amount", "20000", "topUpMobileNo", "09350000001"));
        assertEquals(2, js.getEmittedEvents().size());
        assertEquals(topUp, event(1, "startTopUp"));
    }

    @Test
    public void decodeSecureResponseResolvesTheMerchantText() {
        PromiseImpl promise = js.callNativeMethod("MPOS", "decodeSecureResponse", "SECURE-0042");
        ByteBuffer sent = ByteBuffer.wrap(terminal.exchanges().get(0));
        // The exchange starts with {4, 3}, then the response text with a four-byte length, a byte
        // 1 and the four-byte int 600000.
        assertArrayEquals(new byte[] {4, 3}, new byte[] {sent.get(), sent.get()});
        assertEquals("SECURE-0042", string(sent));
        assertEquals(1, sent.get());
        assertEquals(600000, sent.getInt());
        assertEquals("APPROVED SECURE-0042", promise.value);
    }

    @Test
    public void checkBTAsksToEnableAndTheResultIsEmitted() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        ShadowActivity shadowActivity = shadowOf(activity);
        adapter.setEnabled(true);
        // With Bluetooth on, checkBT resolves true and starts no activity.
        assertEquals(Boolean.TRUE, js.callNativeMethod("MPOS", "checkBT").value);
        assertNull(shadowActivity.getNextStartedActivityForResult());

        adapter.setEnabled(false);
        // With Bluetooth off, checkBT resolves false and asks for ACTION_REQUEST_ENABLE through a
        // started-for-result activity, whose outcome arrives later as an event.
        assertEquals(Boolean.FALSE, js.callNativeMethod("MPOS", "checkBT").value);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowActivity.receiveResult(request, Activity.RESULT_OK, null);
        // RESULT_OK gives a bluetooth event with enabled set to true.
        assertEquals(map("enabled", true), onlyEvent("bluetooth"));

        js.callNativeMethod("MPOS", "checkBT");
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, js.getEmittedEvents().size());
        // A cancelled request gives a second bluetooth event with a null payload.
        assertNull(event(1, "bluetooth"));

        // with no activity in the foreground the answer comes without a prompt
        controller.pause();
        assertEquals(Boolean.FALSE, js.callNativeMethod("MPOS", "checkBT").value);
        assertNull(shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void pairedDevicesListsTheBondedOnesOrNull() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // LinkedHashSet keeps the bonded order, and the list is expected to follow it.
        adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(device("D180 A", MAC),
                device("D180 B", "00:11:22:AA:BB:CD"))));
        WritableArray paired = (WritableArray) js.callNativeMethod("MPOS", "pairedDevices").value;
        assertEquals(Arrays.asList(map("name", "D180 A", "address", MAC),
                map("name", "D180 B", "address", "00:11:22:AA:BB:CD")), paired.toArrayList());

        adapter.setBondedDevices(Collections.emptySet());
        PromiseImpl none = js.callNativeMethod("MPOS", "pairedDevices");
        // No bonded devices resolves the promise with null, not with an empty array or a
        // rejection.
        assertTrue(none.resolved);
        assertNull(none.value);
    }

    @Test
    public void discoveryReportsItsStateAndEachDeviceFound() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        // Asking while Bluetooth is off rejects with the code "not enabled".
        assertEquals("not enabled", js.callNativeMethod("MPOS", "discoveryStatusBT").code);
        adapter.setEnabled(true);
        assertEquals(Boolean.FALSE, js.callNativeMethod("MPOS", "discoveryStatusBT").value);

        js.callNativeMethod("MPOS", "startDiscoveryBT");
        assertEquals(Boolean.TRUE, js.callNativeMethod("MPOS", "discoveryStatusBT").value);
        // Each found broadcast gives one bluetoothFinder event with the device's name and address.
        found(device("D180 A", MAC));
        found(device("D180 B", "00:11:22:AA:BB:CD"));
        assertEquals(2, js.getEmittedEvents().size());
        assertEquals(map("name", "D180 A", "address", MAC), event(0, "bluetoothFinder"));
        assertEquals(map("name", "D180 B", "address", "00:11:22:AA:BB:CD"), event(1, "bluetoothFinder"));

        js.callNativeMethod("MPOS", "stopDiscoveryBT");
        assertEquals(Boolean.FALSE, js.callNativeMethod("MPOS", "discoveryStatusBT").value);
        // After stopDiscoveryBT, a found broadcast adds no event.
        found(device("D180 C", "00:11:22:AA:BB:CE"));
        assertEquals(2, js.getEmittedEvents().size());
    }

    @Test
    public void anEmptyAmountGivesANullPaymentEvent() {
        // An empty amount sends nothing to the terminal and emits startPayment with a null
        // payload.
        js.callNativeMethod("MPOS", "startPayment", "");
        assertTrue(terminal.exchanges().isEmpty());
        assertNull(onlyEvent("startPayment"));
    }

    @Test
    public void aShortKeyRejectsAfterTheKeysBeforeIt() {
        PromiseImpl promise = js.callNativeMethod("MPOS", "injectKeys",
                keys("00112233445566778899AABBCCDDEEFF", "0123", null, null, null, null));
        // The dp key is stored in slot 3 first. The pin key "0123", only 2 bytes, then rejects
        // with PARS_ERR_INVALID_KEY_LEN, and no beep follows.
        assertEquals(Collections.singleton(3), terminal.keys.keySet());
        assertEquals(ParsException.PARS_ERR_INVALID_KEY_LEN, ((ParsException) promise.error).exceptionCode);
        assertEquals(0, count(Command.BASE_BEEP));
    }

    @Test
    public void aKeyTheTerminalRefusesRejects() {
        // Every exchange is answered with status byte 1 and the four-byte code -13.
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, ByteBuffer.allocate(5).put((byte) 1).putInt(-13).array());
        PromiseImpl promise = js.callNativeMethod("MPOS", "injectKeys",
                keys("00112233445566778899AABBCCDDEEFF", "0123456789ABCDEF", null, null, null, null));
        assertEquals(1, terminal.exchanges().size());
        // The first refused key stops the injection after a single exchange and rejects with
        // PARS_ERR_DATAKEY_NOT_EXIST.
        assertEquals(ParsException.PARS_ERR_DATAKEY_NOT_EXIST, ((ParsException) promise.error).exceptionCode);
        assertEquals(0, count(Command.BASE_BEEP));
    }

    @Test
    public void aStatus2AnswerRejectsDecodeSecureResponse() {
        // Every exchange is answered with status byte 2 and code -7.
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, ByteBuffer.allocate(5).put((byte) 2).putInt(-7).array());
        PromiseImpl promise = js.callNativeMethod("MPOS", "decodeSecureResponse", "SECURE-0042");
        assertEquals(1, terminal.exchanges().size());
        DeviceException error = (DeviceException) promise.error;
        // The rejection is a DeviceException that carries the status byte as its type and -7 as
        // its code.
        assertEquals(2, error.exceptionType);
        assertEquals(-7, error.exceptionCode);
    }

    private int count(Command command) {
        int count = 0;
        for (TerminalStandIn.Request request : terminal.requests()) {
            count += request.command == command ? 1 : 0;
        }
        return count;
    }

    /**
     * Puts the six keys under the names the tests pass to injectKeys; a null argument is stored as
     * a null value.
     */
    private static WritableMap keys(String dp, String pin, String mac, String tik, String ksn, String kcv) {
        WritableMap keys = Arguments.createMap();
        keys.putString("dpKey", dp);
        keys.putString("pinKey", pin);
        keys.putString("macKey", mac);
        keys.putString("tikKey", tik);
        keys.putString("ksnKey", ksn);
        keys.putString("kcvKey", kcv);
        return keys;
    }

    // The last transaction command (4 | 2 | ...), its trace number checked and left out: processingCode, amount,
    // hasTip, currency, billID, paymentID, mobileNo, operatorType, manualFlag
    private List<String> transaction() {
        List<byte[]> exchanges = terminal.exchanges();
        ByteBuffer in = ByteBuffer.wrap(exchanges.get(exchanges.size() - 1));
        assertArrayEquals(new byte[] {4, 2}, new byte[] {in.get(), in.get()});
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Before the sixth string the payload holds a byte that must be 1 and a four-byte int,
            // which is skipped.
            if (i == 5) {
                assertEquals(1, in.get());
                in.getInt();
            }
            fields.add(string(in));
        }
        // The fourth string is the trace number. It must be five or six digits and is removed so
        // that the rest can be compared with fixed values.
        assertTrue(fields.remove(3).matches("[0-9]{5,6}"));
        // The manual flag is the last byte, added as text so that it compares like the other
        // fields.
        fields.add(String.valueOf(in.get()));
        return fields;
    }

    private Map<String, Object> onlyEvent(String name) {
        // Asserts that exactly one event was emitted before reading it.
        assertEquals(1, js.getEmittedEvents().size());
        return event(0, name);
    }

    private Map<String, Object> event(int index, String name) {
        Object[] event = js.getEmittedEvents().get(index);
        assertEquals(name, event[0]);
        // A null payload stays null; otherwise the ReadableMap becomes a HashMap so that maps can
        // be compared with equals.
        return event[1] == null ? null : ((ReadableMap) event[1]).toHashMap();
    }

    /**
     * Builds a map from alternating key and value arguments.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Creates a shadowed device with the given address and sets its name.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to any registered receiver before the test
        // checks the events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(ByteBuffer in) {
        // ByteBuffer is big-endian by default, so the length is a four-byte big-endian int, and
        // the value is the bytes that follow it.
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    private static String string(ByteBuffer in) {
        // Decodes a length-prefixed value as UTF-8 text.
        return new String(bytes(in), StandardCharsets.UTF_8);
    }
}
