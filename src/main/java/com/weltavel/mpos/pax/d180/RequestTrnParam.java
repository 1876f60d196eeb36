/*
 * Holds one terminal transaction request as public fields. A caller either uses the seven-argument
 * constructor or creates an empty instance and calls one fill method, for goods, balance, bill
 * payment or top-up. Each fill method writes only its own fields and leaves the rest as they were,
 * so a reused instance can carry values over from an earlier request. The operator constants are
 * decoded once, when the class loads.
 */
package com.weltavel.mpos.pax.d180;

public class RequestTrnParam {

    public byte language;
    /**
     * On a new instance this is 0, which equals MANUAL_FLAG_DEACTIVE, until the bill-payment or
     * top-up method sets it.
     */
    public byte manualFlag;
    /**
     * Only the top-up method sets this; on a new instance it is 0, which equals
     * RECEIPT_MOBILE_DISABLE.
     */
    public byte enableReceiptMobile;
    public String processingCode;
    public String amount;
    public String hasTip;
    public String traceNO;
    public String currency;
    public int timeOutMs;
    public String billID;
    public String paymentID;
    public String mobileNo;
    public String operatorType;

    public static final byte MANUAL_FLAG_ACTIVE = 0x01;
    public static final byte MANUAL_FLAG_DEACTIVE = 0x00;

    public static final byte RECEIPT_MOBILE_DISABLE = (byte) 0x00;
    public static final byte RECEIPT_MOBILE_ENABLE = (byte) 0x01;

    /**
     * Each value comes from decode during class initialization and is interned, so equal strings
     * share one instance.
     */
    public static final String Taliya = decode("j2");
    public static final String MTN = decode("j4");
    public static final String MCI = decode("j7");
    public static final String RighTel = decode("j5");

    // Operator names are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the character position: position 0 uses 90, position 1 uses 6,
            // and position 5 starts over with 90, so a two-character input uses only 90 and 6.
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 86;
                    break;
            }
            // XOR with the same key undoes itself, so this turns the stored form back into plain
            // text; the cast narrows the int result back to a char.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * This is an ordinary instance method, not a constructor, so it overwrites only these seven
     * fields and leaves billID, manualFlag and the others untouched.
     */
    public void RequestTrnParamGoods(String processingCode, String amount, String hasTip,
                                     String traceNO, String currency, byte language,
                                     int timeOutMs) {
        this.processingCode = processingCode;
        this.amount = amount;
        this.hasTip = hasTip;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOutMs;
        this.language = language;
    }

    /**
     * Sets no amount or tip, so on a reused instance those fields keep their earlier values.
     */
    public void RequestTrnParamBalance(String processingCode,
                                       String traceNO, String currency, byte language,
                                       int timeOutMs) {
        this.processingCode = processingCode;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOutMs;
        this.language = language;
    }

    public void RequestTrnParamBillPayment(String processingCode, String billID,
                                           String paymentID, String amount, String traceNO,
                                           String currency, byte manualFlag, byte language,
                                           int timeOutMs) {
        this.processingCode = processingCode;
        this.amount = amount;
        this.billID = billID;
        this.paymentID = paymentID;
        this.manualFlag = manualFlag;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOutMs;
        this.language = language;
    }


    public void RequestTrnParamTopUp(String processingCode, String amount, String mobileNo,
                                     String operatorType, String traceNO, String currency,
                                     byte manualFlag, byte enableReceiptMobile, byte language,
                                     int timeOutMs) {
        this.processingCode = processingCode;
        this.amount = amount;
        this.mobileNo = mobileNo;
        this.operatorType = operatorType;
        this.traceNO = traceNO;
        this.manualFlag = manualFlag;
        this.enableReceiptMobile = enableReceiptMobile;
        this.currency = currency;
        this.timeOutMs = timeOutMs;
        this.language = language;
    }

    public RequestTrnParam() {
    }

    /**
     * Sets the same fields as RequestTrnParamGoods.
     */
    public RequestTrnParam(String processingCode, String amount,
                           String hasTip,
                           String traceNO, String currency, byte language,
                           int timeOutMs) {
        this.processingCode = processingCode;
        this.amount = amount;
        this.hasTip = hasTip;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOutMs;
        this.language = language;
    }
}
