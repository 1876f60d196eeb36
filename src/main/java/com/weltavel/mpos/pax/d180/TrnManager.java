/*
 * Builds binary command frames for key injection, card transactions and merchant-response prompts,
 * sends them to the device through DeviceCommands.exchangeData under one command class, and
 * unpacks the status and length-prefixed strings of each answer. Each public method checks its
 * inputs, starts a frame with command, appends fields with put and putInt, then calls exchange.
 * exchange raises the shared PrinterConfig timeout for the call and puts it back afterwards. One
 * instance is kept in a static field.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.wire.ByteUtils;
import app.wire.DeviceCommands;
import app.wire.PrinterConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Sent with exchangeData(COMMAND_CLASS, command). Numbers are 4-byte big-endian; a string is its 4-byte big-endian
 * length then its bytes (null sent as empty); keys, KSN and KCV are sent as the bytes of their hex.
 *   inject key:    1 | keyType(1) | key                         keyType 1 PIN, 2 MAC, 3 data
 *                  1 | keyType(1)=4 | tik | ksn | kcv
 *   transaction:   2 | processingCode | amount | hasTip | traceNO | currency | language(1) | timeOutMs(4)
 *                  | billID | paymentID | mobileNo | operatorType | manualFlag(1) | enableReceiptMobile(1)
 *   give response: 3 | inputData | language(1) | timeOutMs(4)
 * Answer: status(1) (0 ok, 1 ParsException(info), 2 DeviceException(2, info)) | info(4) | data
 *   transaction:   ksn | date | time | pinBlk | data | maskPan | tip | amount | billID | payId | mobileNo   (strings)
 *   give response: merchant text (string)
 */
public class TrnManager {
    /**
     * Passed to exchangeData for every frame; the command type bytes below become the first byte
     * of the frame itself.
     */
    private static final byte COMMAND_CLASS = 4;
    private static final byte COMMAND_TYPE_INJECT_KEY = 1;
    private static final byte COMMAND_TYPE_TRANSACTION = 2;
    private static final byte COMMAND_TYPE_GIVE_RESPONSE = 3;
    /**
     * getTransaction compares the request's code with these to decide whether the amount is
     * checked and which answer strings reach the response.
     */
    public static final String PROCESSING_CODE_GOODS_AND_SERVICE = "000000";
    public static final String PROCESSING_CODE_BALANCE = "310000";
    public static final String PROCESSING_CODE_BILL = "500000";
    public static final String PROCESSING_CODE_TOPUP = "510000";
    private static TrnManager instance;
    private DeviceCommands base;
    Context context;

    private TrnManager(Context appContext) {
        this.base = DeviceCommands.getInstance(appContext);
        this.context = appContext;
    }

    /**
     * A new instance is created only while DeviceException.guard is 0. Otherwise the existing
     * instance is returned, which is null if none was created before.
     */
    public static TrnManager getInstance(Context appContext) {
        if (DeviceException.guard == 0) {
            if (instance == null) {
                instance = new TrnManager(appContext);
            }
            return instance;
        }
        return instance;
    }

    /**
     * The frame is 1, keyType, then the key as a length-prefixed field. A 32-character hex key
     * gives 16 bytes, sent as 00 00 00 10 and those bytes. Passing 0 and 0 to exchange adds no
     * timeout and reads no answer strings.
     */
    public void injectSessionKey(byte keyType, String key) throws IOException, ParsException, DeviceException {
        if (keyType < 1 || keyType > 3) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_KEY_TYPE);
        }
        ByteArrayOutputStream command = command(COMMAND_TYPE_INJECT_KEY, keyType);
        put(command, key(key));
        exchange(command, 0, 0);
    }

    /**
     * Only the tik goes through the 16/32/48-character check in key. The KSN and KCV are converted
     * as given, and a null one becomes a zero-length field.
     */
    public void injectSessionKey(byte keyType, String tik, String ksn, String kcv) throws IOException, ParsException, DeviceException {
        if (keyType != 4) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_KEY_TYPE);
        }
        ByteArrayOutputStream command = command(COMMAND_TYPE_INJECT_KEY, keyType);
        put(command, key(tik));
        put(command, ByteUtils.hexToBytes(ksn == null ? "" : ksn));
        put(command, ByteUtils.hexToBytes(kcv == null ? "" : kcv));
        exchange(command, 0, 0);
    }

    public GetMposResponse getTransaction(RequestTrnParam param) throws IOException, ParsException, DeviceException {
        String code = param.processingCode;
        // Rejected before any frame is built, so a bad timeout never reaches the device.
        if (param.timeOutMs < 1000) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_TIMEOUT);
        }
        // The amount must be digits only for goods and services, and for bill and top-up only when
        // manualFlag is MANUAL_FLAG_DEACTIVE. For example "1250" passes and "12.50" or null
        // throws. Balance and any other code skip the check.
        if ((PROCESSING_CODE_GOODS_AND_SERVICE.equals(code) || (param.manualFlag == RequestTrnParam.MANUAL_FLAG_DEACTIVE
                && (PROCESSING_CODE_BILL.equals(code) || PROCESSING_CODE_TOPUP.equals(code))))
                && (param.amount == null || !param.amount.matches("[0-9]+"))) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_AMOUNT);
        }
        ByteArrayOutputStream command = command(COMMAND_TYPE_TRANSACTION);
        put(command, code);
        put(command, param.amount);
        put(command, param.hasTip);
        put(command, param.traceNO);
        put(command, param.currency);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so language and the two
        // flags below take one byte each.
        command.write(param.language);
        putInt(command, param.timeOutMs);
        put(command, param.billID);
        put(command, param.paymentID);
        put(command, param.mobileNo);
        put(command, param.operatorType);
        command.write(param.manualFlag);
        command.write(param.enableReceiptMobile);
        // The reply wait grows by the transaction timeout, and all 11 answer strings are read
        // whatever the code.
        String[] answer = exchange(command, param.timeOutMs, 11);
        GetMposResponse response = new GetMposResponse();
        // Answer order is 0 ksn, 1 date, 2 time, 3 pinBlk, 4 data, 5 maskPan, 6 tip, 7 amount, 8
        // billID, 9 payId, 10 mobileNo. Balance takes the first six. Bill adds billID, payId and
        // amount in that order. Top-up adds amount and mobileNo. The final branch adds tip and
        // amount.
        if (PROCESSING_CODE_BALANCE.equals(code)) {
            response.ResponseBalance(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5]);
        } else if (PROCESSING_CODE_BILL.equals(code)) {
            response.ResponseBill(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5], answer[8], answer[9], answer[7]);
        } else if (PROCESSING_CODE_TOPUP.equals(code)) {
            response.ResponseTopUP(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5], answer[7], answer[10]);
        } else {
            response.ResponseGOODSAndSERVICE(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5], answer[6], answer[7]);
        }
        return response;
    }

    public String giveResponse(ResponseTrnParam param) throws IOException, ParsException, DeviceException {
        if (param.timeOutMs < 1000) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_TIMEOUT);
        }
        ByteArrayOutputStream command = command(COMMAND_TYPE_GIVE_RESPONSE);
        put(command, param.inputData);
        command.write(param.language);
        putInt(command, param.timeOutMs);
        // The answer holds one string, the merchant text, so only element 0 exists.
        return exchange(command, param.timeOutMs, 1)[0];
    }

    // sends the command with the reply timeout raised by timeOutMs and returns the answer's first count strings
    private String[] exchange(ByteArrayOutputStream command, int timeOutMs, int count) throws IOException, ParsException, DeviceException {
        // The timeout lives on the shared PrinterConfig. It is saved here and restored in finally,
        // even when the exchange throws. For example, 5000 with timeOutMs 30000 is 35000 during
        // the call and 5000 after it.
        PrinterConfig printer = PrinterConfig.getInstance(this.context);
        int saveTimeout = printer.timeout;
        printer.timeout += timeOutMs;
        try {
            byte[] response = this.base.exchangeData(COMMAND_CLASS, command.toByteArray());
            // The reply is status at offset 0 and a 4-byte info at offset 1, so strings start at
            // offset 5. Any status other than 1 or 2 is read as success.
            byte statusCode = response[0];
            int infoInt = ByteUtils.readInt(response, 1);
            if (statusCode == 1) {
                throw new ParsException(infoInt);
            }
            if (statusCode == 2) {
                // statusCode is always 2 on this path.
                throw new DeviceException(statusCode, infoInt);
            }
            String[] strings = new String[count];
            // Each string is a 4-byte length and then its bytes. With lengths 3 and 2, the first
            // string is bytes 9 to 11 and pos moves to 12 for the next length. When count is 0 an
            // empty array is returned.
            for (int i = 0, pos = 5; i < count; i++) {
                int length = ByteUtils.readInt(response, pos);
                // new String without a charset decodes with the platform default. A length that
                // runs past the reply makes this constructor throw an index exception, which is
                // caught by the generic catch below.
                strings[i] = new String(response, pos + 4, length);
                pos += 4 + length;
            }
            return strings;
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return null;
        } finally {
            printer.timeout = saveTimeout;
        }
    }

    /**
     * A null hex, or a length other than 16, 32 or 48 characters (8, 16 or 24 bytes), raises
     * PARS_ERR_INVALID_KEY_LEN before anything is sent.
     */
    private static byte[] key(String hex) throws ParsException {
        if (hex == null || hex.length() != 16 && hex.length() != 32 && hex.length() != 48) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_KEY_LEN);
        }
        return ByteUtils.hexToBytes(hex);
    }

    /**
     * The given bytes open the frame. For example command(1, keyType) starts with 01 and the key
     * type.
     */
    private static ByteArrayOutputStream command(byte... head) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(head, 0, head.length);
        return command;
    }

    /**
     * Always appends exactly four bytes, big-endian per the protocol header. For example 30000
     * becomes 00 00 75 30.
     */
    private static void putInt(ByteArrayOutputStream command, int value) {
        byte[] number = new byte[4];
        ByteUtils.writeInt(value, number, 0);
        command.write(number, 0, 4);
    }

    private static void put(ByteArrayOutputStream command, byte[] bytes) {
        putInt(command, bytes.length);
        command.write(bytes, 0, bytes.length);
    }

    /**
     * A null text becomes a zero-length field, four zero bytes. getBytes uses the platform default
     * charset.
     */
    private static void put(ByteArrayOutputStream command, String text) {
        put(command, text == null ? new byte[0] : text.getBytes());
    }
}
