package com.weltavel.mpos.pax.d180;

import app.wire.Command;
import app.wire.PrinterConfig;
import app.wire.StandInTest;
import app.wire.TerminalProtocol;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.Assert.*;

public class TrnManagerTest extends StandInTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    // the wrapper layout: Integer 4 bytes, Byte 1 byte, String its 4-byte length and bytes, byte[] as is
    static byte[] bytes(Object... parts) {
        // Integers go out big-endian, as ByteBuffer writes them, and strings use the platform
        // charset; any other type must be a Byte or the cast throws. For example, "X" gives 0, 0,
        // 0, 1, 'X' and "" gives four zero bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) part).array());
            } else if (part instanceof String) {
                byte[] text = ((String) part).getBytes();
                out.writeBytes(bytes(text.length, text));
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                out.write((Byte) part);
            }
        }
        return out.toByteArray();
    }

    private byte[] lastExchange() {
        List<byte[]> exchanges = terminal.exchanges();
        return exchanges.get(exchanges.size() - 1);
    }

    @Test
    public void injectSessionKeyBothForms() throws Exception {
        TrnManager trn = TrnManager.getInstance(context);
        byte[] key = ByteBuffer.allocate(16).putLong(0x0011223344556677L).putLong(0x8899AABBCCDDEEFFL).array();
        trn.injectSessionKey((byte) 2, KEY);
        // Class 4, type 1, key type 2, then the key as a length 16 followed by the bytes of KEY
        // read as hex.
        assertArrayEquals(bytes((byte) 4, (byte) 1, (byte) 2, 16, key), lastExchange());
        trn.injectSessionKey((byte) 4, "0123456789ABCDEF", "FFFF9876543210E00001", "A1B2C3");
        // The three-part form sends each hex string with its own length: 16 digits give 8 bytes,
        // the 20-digit KSN gives 10 and A1B2C3 gives 3.
        assertArrayEquals(bytes((byte) 4, (byte) 1, (byte) 4, 8, new byte[]{1, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB,
                (byte) 0xCD, (byte) 0xEF}, 10, new byte[]{-1, -1, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0, 1},
                3, new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3}), lastExchange());
        assertArrayEquals(key, terminal.keys.get(2));
        assertArrayEquals(new byte[]{1, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, terminal.keys.get(4));
    }

    @Test
    public void getTransactionForEachProcessingCode() throws Exception {
        TrnManager trn = TrnManager.getInstance(context);
        terminal.ksn = "KSN1";
        terminal.pinBlock = "PIN1";
        terminal.track = "TRACK1";
        terminal.maskPan = "6037**12";
        RequestTrnParam goods = new RequestTrnParam();
        goods.RequestTrnParamGoods(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE, "150000", "500", "77", "364", (byte) 2, 30000);
        GetMposResponse response = trn.getTransaction(goods);
        // After type 2 come the processing code, amount, tip, two strings, a byte, the 30000
        // timeout, four party strings and two trailing flag bytes; a goods sale fills only the
        // first group.
        assertArrayEquals(bytes((byte) 4, (byte) 2, "000000", "150000", "500", "77", "364", (byte) 2, 30000, "", "", "", "",
                (byte) 0, (byte) 0), lastExchange());
        assertEquals("KSN1 PIN1 TRACK1 6037**12 500 150000", String.join(" ", response.ksn, response.pinBlk, response.data,
                response.maskPan, response.tip, response.amount));
        assertEquals(6, response.date.length());
        assertEquals(6, response.time.length());

        RequestTrnParam balance = new RequestTrnParam();
        balance.RequestTrnParamBalance(TrnManager.PROCESSING_CODE_BALANCE, "78", "364", (byte) 1, 30000);
        response = trn.getTransaction(balance);
        assertArrayEquals(bytes((byte) 4, (byte) 2, "310000", "", "", "78", "364", (byte) 1, 30000, "", "", "", "",
                (byte) 0, (byte) 0), lastExchange());
        assertEquals("KSN1 PIN1 TRACK1 6037**12", String.join(" ", response.ksn, response.pinBlk, response.data, response.maskPan));
        assertNull(response.amount);

        RequestTrnParam bill = new RequestTrnParam();
        bill.RequestTrnParamBillPayment(TrnManager.PROCESSING_CODE_BILL, "9876543210", "5550", "42000", "79", "364",
                RequestTrnParam.MANUAL_FLAG_DEACTIVE, (byte) 1, 30000);
        response = trn.getTransaction(bill);
        // Bill payment sends 500000 and puts the bill and payment ids in the first two party
        // strings.
        assertArrayEquals(bytes((byte) 4, (byte) 2, "500000", "42000", "", "79", "364", (byte) 1, 30000, "9876543210",
                "5550", "", "", (byte) 0, (byte) 0), lastExchange());
        assertEquals("9876543210 5550 42000", String.join(" ", response.billID, response.payId, response.amount));

        RequestTrnParam topUp = new RequestTrnParam();
        topUp.RequestTrnParamTopUp(TrnManager.PROCESSING_CODE_TOPUP, "20000", "09121234567", RequestTrnParam.MTN, "80", "364",
                RequestTrnParam.MANUAL_FLAG_DEACTIVE, RequestTrnParam.RECEIPT_MOBILE_ENABLE, (byte) 1, 30000);
        response = trn.getTransaction(topUp);
        // Top-up sends 510000, puts the mobile number and the operator in the last two party
        // strings, and sends RECEIPT_MOBILE_ENABLE as the final byte 1.
        assertArrayEquals(bytes((byte) 4, (byte) 2, "510000", "20000", "", "80", "364", (byte) 1, 30000, "", "",
                "09121234567", RequestTrnParam.MTN, (byte) 0, (byte) 1), lastExchange());
        assertEquals("20000 09121234567", response.amount + " " + response.topUpMobileNo);

        // manual: the terminal's keypad gives the bill and its amount, none is checked on the phone
        terminal.typedBillId = "1111";
        terminal.typedPayId = "2222";
        terminal.typedAmount = "3333";
        // With MANUAL_FLAG_ACTIVE, null ids and an empty amount are accepted, although
        // requestChecksBeforeSending shows the same empty amount refused without the flag.
        bill.RequestTrnParamBillPayment(TrnManager.PROCESSING_CODE_BILL, null, null, "", "81", "364",
                RequestTrnParam.MANUAL_FLAG_ACTIVE, (byte) 1, 30000);
        response = trn.getTransaction(bill);
        assertEquals(1, lastExchange()[lastExchange().length - 2]);
        assertEquals("1111 2222 3333", String.join(" ", response.billID, response.payId, response.amount));
    }

    @Test
    public void giveResponse() throws Exception {
        String text = TrnManager.getInstance(context).giveResponse(new ResponseTrnParam("HOST-DATA", (byte) 2, 5000));
        assertArrayEquals(bytes((byte) 4, (byte) 3, "HOST-DATA", (byte) 2, 5000), lastExchange());
        assertEquals("APPROVED HOST-DATA", text);
    }

    private void assertRefused(int code, org.junit.function.ThrowingRunnable call) {
        assertEquals(code, assertThrows(ParsException.class, call).exceptionCode);
    }

    @Test
    public void requestChecksBeforeSending() {
        TrnManager trn = TrnManager.getInstance(context);
        // 999 ms is refused for both calls, while 1000 passes on to the amount checks below.
        RequestTrnParam goods = new RequestTrnParam(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE, "1000", "0", "1", "364", (byte) 1, 999);
        assertRefused(ParsException.PARS_ERR_INVALID_TIMEOUT, () -> trn.getTransaction(goods));
        assertRefused(ParsException.PARS_ERR_INVALID_TIMEOUT, () -> trn.giveResponse(new ResponseTrnParam("X", (byte) 1, 999)));
        goods.timeOutMs = 1000;
        for (String amount : new String[]{null, "", "12a", "-5"}) {
            goods.amount = amount;
            assertRefused(ParsException.PARS_ERR_INVALID_AMOUNT, () -> trn.getTransaction(goods));
        }
        RequestTrnParam bill = new RequestTrnParam();
        bill.RequestTrnParamBillPayment(TrnManager.PROCESSING_CODE_BILL, "1", "2", "", "1", "364", (byte) 0, (byte) 1, 1000);
        assertRefused(ParsException.PARS_ERR_INVALID_AMOUNT, () -> trn.getTransaction(bill));
        RequestTrnParam topUp = new RequestTrnParam();
        topUp.RequestTrnParamTopUp(TrnManager.PROCESSING_CODE_TOPUP, " 100", "0912", "", "1", "364", (byte) 0, (byte) 0, (byte) 1, 1000);
        assertRefused(ParsException.PARS_ERR_INVALID_AMOUNT, () -> trn.getTransaction(topUp));
        // The one-key form refuses types 0 and 4, and the three-part form refuses type 1.
        // injectSessionKeyBothForms shows type 2 passing in the first form and type 4 in the
        // second.
        assertRefused(ParsException.PARS_ERR_INVALID_KEY_TYPE, () -> trn.injectSessionKey((byte) 0, KEY));
        assertRefused(ParsException.PARS_ERR_INVALID_KEY_TYPE, () -> trn.injectSessionKey((byte) 4, KEY));
        assertRefused(ParsException.PARS_ERR_INVALID_KEY_TYPE, () -> trn.injectSessionKey((byte) 1, KEY, "FFFF9876543210E00001", "00"));
        // Null, empty, 18 and 30 hex digits (9 and 15 bytes) are refused in both forms.
        for (String key : new String[]{null, "", "0011223344556677AA", KEY.substring(2)}) {
            assertRefused(ParsException.PARS_ERR_INVALID_KEY_LEN, () -> trn.injectSessionKey((byte) 1, key));
            assertRefused(ParsException.PARS_ERR_INVALID_KEY_LEN, () -> trn.injectSessionKey((byte) 4, key, "FFFF9876543210E00001", "00"));
        }
        assertTrue(terminal.requests().isEmpty());
    }

    @Test
    public void timeoutRaisedForTheExchangeOnly() throws Exception {
        PrinterConfig config = PrinterConfig.getInstance(context);
        int timeout = config.timeout;
        TrnManager trn = TrnManager.getInstance(context);
        RequestTrnParam balance = new RequestTrnParam();
        balance.RequestTrnParamBalance(TrnManager.PROCESSING_CODE_BALANCE, "1", "364", (byte) 1, 30000);
        // The result or exception comes back through this array; join makes it visible to the test
        // thread.
        Object[] outcome = new Object[1];
        Thread caller = new Thread(() -> {
            try {
                outcome[0] = trn.getTransaction(balance);
            } catch (Exception e) {
                outcome[0] = e;
            }
        });
        // the link is held, so the call waits inside the exchange with its timeout raised
        synchronized (TerminalProtocol.getInstance(context)) {
            caller.start();
            // Spins until the caller is blocked on the monitor or has ended; if it ended, the
            // check on the raised timeout decides the outcome.
            while (caller.isAlive() && caller.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // While the exchange waits, the configured timeout is the old value plus the request's
            // 30000 ms.
            assertEquals(timeout + 30000, config.timeout);
        }
        caller.join();
        assertTrue(outcome[0] instanceof GetMposResponse);
        assertEquals(timeout, config.timeout);
        // Status 1 with info -7 ends the next call in a timeout refusal, and the timeout is
        // restored after it just as after a success.
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, new byte[]{1, -1, -1, -1, -7});
        assertRefused(ParsException.PARS_ERR_TIMEOUT, () -> trn.getTransaction(balance));
        assertEquals(timeout, config.timeout);
    }
}
