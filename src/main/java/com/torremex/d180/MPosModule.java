/*
 * Exposes a card terminal and the phone's Bluetooth adapter to React Native JavaScript as the
 * native module "MPOS". The constructor fetches the device, transaction, config, display and
 * keypad managers and the default Bluetooth adapter once, and every bridge method then works on
 * these shared fields. Query calls answer through a Promise. The transaction flows (payment,
 * balance, bill, top-up) answer only through device events named after the flow, with a map on
 * success and null on any failure. Enabling Bluetooth is reported by the "bluetooth" event, and
 * discovery results stream as "bluetoothFinder" events from a receiver that startDiscoveryBT
 * registers and stopDiscoveryBT removes.
 */
package com.torremex.d180;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import app.wire.PrinterConfig;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.weltavel.mpos.pax.d180.DeviceBasic;
import com.weltavel.mpos.pax.d180.DeviceDisplay;
import com.weltavel.mpos.pax.d180.DeviceException;
import com.weltavel.mpos.pax.d180.DeviceKeypad;
import com.weltavel.mpos.pax.d180.GetMposResponse;
import com.weltavel.mpos.pax.d180.ParsException;
import com.weltavel.mpos.pax.d180.RequestTrnParam;
import com.weltavel.mpos.pax.d180.ResponseTrnParam;
import com.weltavel.mpos.pax.d180.TrnManager;

import java.io.IOException;
import java.util.Random;
import java.util.Set;

public class MPosModule extends ReactContextBaseJavaModule{
  private ReactContext context;
  /**
   * These manager fields are set once in initDevice, and every later device call goes through
   * them.
   */
  private DeviceBasic bsMgr;
  private TrnManager trMgr;
  private PrinterConfig cfgMgr;
  private DeviceDisplay dpMgr;
  private DeviceKeypad kpMgr;
  /**
   * Passed unchanged as the language byte of every transaction request built here, and nothing in
   * this class changes it.
   */
  private byte language = 1;
  /**
   * Passed to both top-up request builders, and nothing here changes it from 0.
   */
  private byte topUpSecMobileNoFlag = 0;
  private BluetoothAdapter btAdapter;
  /**
   * Handles only REQUEST_BT_ENABLE, the code checkBT uses for its enable prompt, and ignores
   * results for any other request code. RESULT_OK emits "bluetooth" with enabled=true. Any other
   * result, such as the user declining, emits "bluetooth" with no payload, so JS has to read a
   * null payload as "still disabled".
   */
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
      final Activity act = getCurrentActivity();
      switch (requestCode){
        case REQUEST_BT_ENABLE:
          if (resultCode == Activity.RESULT_OK) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("enabled", true);
            sendEvent(context, "bluetooth", params);
          } else {
            sendEvent(context, "bluetooth", null);
          }
          break;
      }
    }
  };
  private final int REQUEST_BT_ENABLE = 1;
  private final int REQUEST_BT_DISCOVER = 2;
  /**
   * The listener is registered first so that enable-prompt results are caught for the whole life
   * of the module. The managers and the adapter are fetched here once and reused by every call.
   */
  public MPosModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(mActivityEventListener);
    this.context = reactContext;
    this.initDevice(reactContext);
    this.initBT();
  }
  @Override
  public String getName() {
    return "MPOS";
  }
  /**
   * Stores the objects returned by each class's getInstance for the given context, and all later
   * device work goes through these fields.
   */
  private void initDevice(Context ctx){
    this.bsMgr =  DeviceBasic.getInstance(ctx);
    this.trMgr =  TrnManager.getInstance(ctx);
    this.cfgMgr = PrinterConfig.getInstance(ctx);
    this.dpMgr = DeviceDisplay.getInstance(ctx);
    this.kpMgr = DeviceKeypad.getInstance(ctx);
  }
  private void initBT(){
    this.btAdapter = BluetoothAdapter.getDefaultAdapter();
  }
  @ReactMethod
  public void pickDevice(String mac) {
    Log.d("mpos", "pickDevice: " + mac);
    this.cfgMgr.linkType="bluetooth";
    this.cfgMgr.macAddress=mac;
    this.cfgMgr.save();
  }
  @ReactMethod
  public void beep(){
    try {
      Log.d("mpos", "beep called");
      this.bsMgr.beep();
    } catch (DeviceException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  @ReactMethod
  public void serialNumber(Promise promise) {
    try {
      String sn = this.bsMgr.readSN();
      promise.resolve(sn);
    } catch (IOException e) {
      promise.reject(e);
    } catch (DeviceException e) {
      promise.reject(e);
    }
  }
  @ReactMethod
  public void injectKeys(ReadableMap keys, Promise promise) {
    try {
      this.trMgr.injectSessionKey((byte) 3, keys.getString("dpKey"));
      this.trMgr.injectSessionKey((byte) 1, keys.getString("pinKey"));
      this.trMgr.injectSessionKey((byte) 2, keys.getString("macKey"));
      this.trMgr.injectSessionKey((byte) 4, keys.getString("tikKey"), keys.getString("ksnKey"), keys.getString("kcvKey"));
      // The promise is resolved before the beep, and beep catches its own errors, so a failed beep
      // cannot change the outcome JS sees.
      promise.resolve(true);
      this.beep();
    } catch (IOException e) {
      promise.reject(e);
    } catch (ParsException e) {
      promise.reject(e);
    } catch (DeviceException e) {
      promise.reject(e);
    }
  }
  /**
   * Emits through the JS-side device event emitter. A null map sends the event with no payload,
   * which the transaction flows use to signal failure.
   */
  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         @Nullable WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }
  @ReactMethod
  public void ping(Promise promise) {
      try {
          Boolean ping = this.bsMgr.ping();
          promise.resolve(ping);
      } catch (IOException e) {
          promise.reject("");
          e.printStackTrace();
      } catch (DeviceException e) {
          promise.reject("");
          e.printStackTrace();
      }
  }
  @ReactMethod
  public void startPayment(String amount) {
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      // nextInt(900000) gives 0 to 899999, so traceNO falls between 70000 and 969999; a draw of
      // 123 becomes the string "70123". Each request draws a fresh value, and earlier values are
      // not kept.
      int traceNO = random.nextInt(900000) + 70000;
      RequestTrnParam requestTrnParam = new RequestTrnParam();
      requestTrnParam.RequestTrnParamGoods(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE, amount, "0", traceNO + "", "364", language, 600000);
      try {
          GetMposResponse getMposResponse = this.trMgr.getTransaction(requestTrnParam);
          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          // The amount sent to JS is the one in the device response, not the argument passed in.
          params.putString("amount", getMposResponse.amount);
          Log.d("mpos-native", getMposResponse.data);
          sendEvent(context, "startPayment", params);
      } catch (IOException e) {
          sendEvent(context, "startPayment", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startPayment", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startPayment", null);
          e.printStackTrace();
      }

  }
  @ReactMethod
  public void startBalance() {
      Log.d("mpos-native", "startBalance called");
      RequestTrnParam requestTrnParam;
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      int traceNO = random.nextInt(900000) + 70000;
      requestTrnParam = new RequestTrnParam();

      requestTrnParam.RequestTrnParamBalance(TrnManager.PROCESSING_CODE_BALANCE, traceNO + "", "364", language, 600000);

      GetMposResponse getMposResponse;
      try {
          getMposResponse = trMgr.getTransaction(requestTrnParam);
          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          Log.d("mpos-native", "balance: " + getMposResponse.data);
          sendEvent(context, "startBalance", params);
      } catch (IOException e) {
          sendEvent(context, "startBalance", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startBalance", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startBalance", null);
          e.printStackTrace();
      }
  }
  @ReactMethod
  private void startBill(String billId, String payId, String amount) {
      RequestTrnParam requestTrnParam;
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      int traceNO = random.nextInt(900000) + 70000;

      requestTrnParam = new RequestTrnParam();
      requestTrnParam.RequestTrnParamBillPayment(TrnManager.PROCESSING_CODE_BILL, billId, payId, amount,
              traceNO + "", "364", RequestTrnParam.MANUAL_FLAG_DEACTIVE, language, 60000);

      GetMposResponse getMposResponse;
      try {
          getMposResponse = trMgr.getTransaction(requestTrnParam);

          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          params.putString("amount", getMposResponse.amount);
          params.putString("billId", getMposResponse.billID);
          params.putString("payId", getMposResponse.payId);
          Log.d("mpos-native", getMposResponse.data);
          sendEvent(context, "startBill", params);
      } catch (IOException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      }
  }
  @ReactMethod
  private void getBill() {
      RequestTrnParam requestTrnParam;
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      int traceNO = random.nextInt(900000) + 70000;
      requestTrnParam = new RequestTrnParam();
      requestTrnParam.RequestTrnParamBillPayment(TrnManager.PROCESSING_CODE_BILL, null, null, null,
              traceNO + "", "364", RequestTrnParam.MANUAL_FLAG_ACTIVE, language, 600000);

      // These logs show the processing code and trace number that the builder call above stored on
      // the request.
      Log.w("requestTrnParam_proce", requestTrnParam.processingCode);
      Log.w("requestTrnParam_traceNO", requestTrnParam.traceNO);

      GetMposResponse getMposResponse;
      try {
          getMposResponse = trMgr.getTransaction(requestTrnParam);

          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          params.putString("amount", getMposResponse.amount);
          params.putString("billId", getMposResponse.billID);
          params.putString("payId", getMposResponse.payId);
          Log.d("mpos-native", getMposResponse.data);
          sendEvent(context, "startBill", params);
      } catch (IOException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startBill", null);
          e.printStackTrace();
      }
  }
  @ReactMethod
  private void startTopUp(String amount, String topUpCode, String mobileNo) {
      RequestTrnParam requestTrnParam;
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      int traceNO = random.nextInt(900000) + 70000;
      requestTrnParam = new RequestTrnParam();
      requestTrnParam.RequestTrnParamTopUp(TrnManager.PROCESSING_CODE_TOPUP, amount, mobileNo, topUpCode,
              traceNO + "", "364", RequestTrnParam.MANUAL_FLAG_DEACTIVE, this.topUpSecMobileNoFlag, language, 600000);

      GetMposResponse getMposResponse;
      try {
          getMposResponse = trMgr.getTransaction(requestTrnParam);

          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          params.putString("amount", getMposResponse.amount);
          params.putString("topUpMobileNo", getMposResponse.topUpMobileNo);
          Log.d("mpos-native", getMposResponse.data);
          sendEvent(context, "startTopUp", params);
      } catch (IOException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      }
  }
  @ReactMethod
  private void getTopup() {
      RequestTrnParam requestTrnParam;
      Random random = new Random();
      int refNO = random.nextInt(900000) + 100000;
      int traceNO = random.nextInt(900000) + 70000;
      requestTrnParam = new RequestTrnParam();
      requestTrnParam.RequestTrnParamTopUp(TrnManager.PROCESSING_CODE_TOPUP, null, null, null,
              traceNO + "", "364", RequestTrnParam.MANUAL_FLAG_ACTIVE, this.topUpSecMobileNoFlag, language, 600000);

      Log.w("requestTrnParam_proce", requestTrnParam.processingCode);
      Log.w("requestTrnParam_traceNO", requestTrnParam.traceNO);

      GetMposResponse getMposResponse;
      try {
          getMposResponse = trMgr.getTransaction(requestTrnParam);

          WritableMap params = Arguments.createMap();
          params.putString("secureData", getMposResponse.data);
          params.putString("pinBlk", getMposResponse.pinBlk);
          params.putString("ksn", getMposResponse.ksn);
          params.putString("amount", getMposResponse.amount);
          params.putString("topUpMobileNo", getMposResponse.topUpMobileNo);
          Log.d("mpos-native", getMposResponse.data);
          sendEvent(context, "startTopUp", params);
      } catch (IOException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      } catch (ParsException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      } catch (DeviceException e) {
          sendEvent(context, "startTopUp", null);
          e.printStackTrace();
      }
  }
  @ReactMethod
  public void decodeSecureResponse(String secureData, Promise promise) {
    try {
      ResponseTrnParam responseTrnParam = new ResponseTrnParam(secureData,
              (byte) 1, 600000);
      String merchantResponse = this.trMgr.giveResponse(responseTrnParam);
      promise.resolve(merchantResponse);
    } catch (IOException e) {
      promise.reject(e);
      e.printStackTrace();
    } catch (ParsException e) {
      promise.reject(e);
      e.printStackTrace();
    } catch (DeviceException e) {
      promise.reject(e);
      e.printStackTrace();
    }
  }
  @ReactMethod
  public void checkBT(Promise promise) {
    Log.d("mpos-native", "checkBT called in android");
    Activity currentActivity = getCurrentActivity();
    // The promise resolves false right away, before the user answers the enable prompt. The real
    // outcome arrives later as a "bluetooth" event from onActivityResult. getCurrentActivity() is
    // null when no activity is in the foreground, and then no prompt is shown.
    if (!btAdapter.isEnabled()) {
      promise.resolve(false);
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      if (currentActivity != null) {
        currentActivity.startActivityForResult(enableBtIntent, REQUEST_BT_ENABLE);
      }
    } else {
      promise.resolve(true);
    }
  }
  @ReactMethod
  public void pairedDevices (Promise promise) {
    Set<BluetoothDevice> pairedDevices = this.btAdapter.getBondedDevices();
    WritableArray paired = Arguments.createArray();
    if (pairedDevices.size() > 0) {
      for (BluetoothDevice device : pairedDevices) {
        WritableMap deviceMap = Arguments.createMap();
        deviceMap.putString("name", device.getName());
        deviceMap.putString("address", device.getAddress());
        paired.pushMap(deviceMap);
      }
      promise.resolve(paired);
    } else {
      promise.resolve(null);
    }
  }
  @ReactMethod
  public void discoveryStatusBT(Promise promise){
    Log.d("mpos-native", "discoveryStatusBT called in android");

    if (!btAdapter.isEnabled()) {
      promise.reject("not enabled");
    } else {
      promise.resolve(btAdapter.isDiscovering());
    }
  }
  @ReactMethod
  public void startDiscoveryBT(){
    Log.d("mpos-native", "startDiscoveryBT called in android");
    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }
    Log.d("mpos-native", "discoveryBT starting...");
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // A receiver left registered by an earlier call is dropped first, so each device is emitted once.
    stopDiscoveryBT();
    this.context.registerReceiver(mReceiver, filter);
    btAdapter.startDiscovery();
  }
  @ReactMethod
  public void stopDiscoveryBT(){
    Log.d("mpos-native", "stopDiscoveryBT called in android");
    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }
    try {
      this.context.unregisterReceiver(mReceiver);
    }catch (IllegalArgumentException e){

    }

  }
  /**
   * Emits one "bluetoothFinder" event per ACTION_FOUND broadcast, carrying the device's name and
   * address, and only logs other actions. MPosModule.this.context is used because the onReceive
   * parameter named context hides the module field and is not a ReactContext.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.d("mpos-native", "receiver got intent: " + action);
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i("mpos-native", device.getName() + "\n" + device.getAddress());
        WritableMap deviceMap = Arguments.createMap();
        deviceMap.putString("name", device.getName());
        deviceMap.putString("address", device.getAddress());
        Log.d("mpos-native", "BT finder" + device.getName());
        sendEvent(MPosModule.this.context, "bluetoothFinder", deviceMap);
      }
    }
  };
}
