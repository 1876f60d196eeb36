package com.weltavel.mpos.pax.d180;

import app.wire.Command;
import app.wire.StandInTest;
import app.wire.TerminalStandIn;

import org.junit.Test;

import java.net.BindException;

import static org.junit.Assert.*;

public class DeviceBasicTest extends StandInTest {

    @Test
    public void reading() throws Exception {
        byte[] version = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] info = new byte[30];
        info[0] = 'D';
        info[29] = 9;
        byte[] random = {9, 8, 7, 6, 5, 4, 3, 2};
        terminal.answer(Command.BASE_READ_VER_INFO, 0, version);
        terminal.answer(Command.BASE_READ_TERM_INFO, 0, info);
        terminal.answer(Command.BASE_BATTERY_CHECK, 0, new byte[]{87});
        terminal.answer(Command.BASE_GET_RANDOM, 0, random);
        terminal.serialNumber = "SN-4711";
        terminal.exSerialNumber = "EXSN-4711";
        terminal.swVersion = "2.3.4";
        terminal.swReleaseDate = "2027-01-15";
        DeviceBasic basic = DeviceBasic.getInstance(context);
        assertArrayEquals(version, basic.readVerInfo());
        assertArrayEquals(info, basic.getTermInfo());
        assertEquals("SN-4711", basic.readSN());
        assertEquals("EXSN-4711", basic.exReadSN());
        assertEquals(87, basic.batteryCheck());
        assertArrayEquals(random, basic.pciGetRandom());
        assertEquals("2.3.4", basic.getSwVersion());
        assertEquals("2027-01-15", basic.getSwReleaseDate());
        for (Command command : new Command[]{Command.BASE_READ_VER_INFO, Command.BASE_READ_TERM_INFO, Command.BASE_READ_SN,
                Command.BASE_READ_EXSN, Command.BASE_BATTERY_CHECK, Command.BASE_GET_RANDOM}) {
            assertEquals(0, sent(command).length);
        }
        // The two wrapper exchanges are class 6, with type 1 for getSwVersion and type 2 for
        // getSwReleaseDate, in call order.
        assertArrayEquals(new byte[]{6, 1}, terminal.exchanges().get(0));
        assertArrayEquals(new byte[]{6, 2}, terminal.exchanges().get(1));
    }

    @Test
    public void control() throws Exception {
        DeviceBasic basic = DeviceBasic.getInstance(context);
        basic.beep();
        basic.beepF((byte) 2, 300);
        basic.sleep();
        basic.reboot();
        assertTrue(basic.ping());
        assertEquals(0, sent(Command.BASE_BEEP).length);
        // beepF sends its byte and then 300 as two big-endian bytes: 300 = 1 * 256 + 44, which
        // gives 2, 1, 44.
        assertArrayEquals(new byte[]{2, 1, 44}, sent(Command.BASE_BEEF));
        assertEquals(0, sent(Command.BASE_SLEEP).length);
        assertEquals(0, sent(Command.BASE_REBOOT).length);
        assertEquals(0, sent(Command.BASE_PING).length);
        // a terminal started anew on the same port: only a link opened afresh reaches it
        basic.closeConnection();
        int port = terminal.getPort();
        terminal.close();
        terminal = null;
        // Retries the bind every 10 ms and fails the test on the 100th refused bind.
        for (int tries = 1; terminal == null; tries++) {
            try {
                terminal = new TerminalStandIn(port);
            } catch (BindException e) {
                // the closed one has not let go of its port yet
                assertTrue(tries < 100);
                Thread.sleep(10);
            }
        }
        assertTrue(basic.ping());
        terminal.close();
        assertFalse(basic.ping());
    }
}
