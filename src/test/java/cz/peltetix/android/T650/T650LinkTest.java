/*
 * Runs the app's link code against T650Meter. Fix12 must accept a well-formed 12-byte command
 * frame and refuse any one flipped bit or a wrong length. The block after the acknowledgement of
 * command 33 must pass the READ_ALL_CRC check. RadioT650.decodeBuffer must read that block and
 * refuse a wrong or short one while keeping its last values. reply is split into bytes 0 to 11,
 * the acknowledgement, and 12 to 63, the 52-byte block.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.T650Meter;

@RunWith(RobolectricTestRunner.class)
public class T650LinkTest {
    final Fix12 fix12 = new Fix12();

    /** The meter's reply to command 33: a 12-byte acknowledgement and the 52-byte block. */
    static byte[] reply(T650Meter meter) {
        // T650Meter answers this code-33 frame with no payload with its 12-byte acknowledgement
        // followed by the 52-byte block, 64 bytes in all.
        return meter.answer(Fix12.frame((byte) 33, (byte) 0, (byte) 0, (byte) 0, null));
    }

    @Test
    public void framesWithADamagedByteOrLengthAreRefused() {
        byte[] frame = Fix12.frame((byte) 20, (byte) 1, (byte) 2, (byte) 3, new byte[]{9, 8, 7, 6, 5});
        assertEquals(20, frame[3]);
        assertTrue(fix12.response(frame, 12));
        for (int i = 0; i < 12; i++) {
            byte[] damaged = frame.clone();
            // Flips the lowest bit of each byte in turn, checksum bytes included; each damaged
            // copy must be refused.
            damaged[i] ^= 0x01;
            assertFalse("byte " + i, fix12.response(damaged, 12));
        }
        assertFalse(fix12.response(Arrays.copyOf(frame, 11), 12));
        // The intact frame is refused when the length passed in is 11.
        assertFalse(fix12.response(frame, 11));
        // T650Meter answers nothing to a frame that is not exactly 12 bytes long.
        assertEquals(0, new T650Meter().answer(Arrays.copyOf(frame, 11)).length);
    }

    @Test
    public void theMetersBlockPassesItsCrcAndADamagedOneDoesNot() {
        T650Meter meter = new T650Meter();
        byte[] all = reply(meter);
        assertTrue(fix12.response(Arrays.copyOf(all, 12), 12));
        assertEquals(33, all[3]);
        byte[] block = Arrays.copyOfRange(all, 12, 64);
        assertTrue(fix12.checkCrc(block, RadioT650.READ_ALL_CRC));
        // Byte 20 lies in the part of the block T650Meter leaves zero, yet the check must still
        // catch the change.
        block[20] ^= 0x40;
        assertFalse(fix12.checkCrc(block, RadioT650.READ_ALL_CRC));
        assertFalse(fix12.checkCrc(Arrays.copyOf(block, 51), RadioT650.READ_ALL_CRC));
    }

    @Test
    public void decodeBufferReadsTheBlock() {
        T650Meter meter = new T650Meter();
        meter.pressurePa = -1234.5;
        meter.temperatureC = -7.25;
        meter.batteryMv = 2250;
        meter.status = 0x11;
        // 3000000000 exceeds Integer.MAX_VALUE, so T650Meter stores it as the int -1294967296.
        // Getting 3000000000 back needs an unsigned 32-bit read.
        meter.serial = 3000000000L;
        RadioT650 radio = new RadioT650(RuntimeEnvironment.getApplication());
        byte[] block = Arrays.copyOfRange(reply(meter), 12, 64);
        assertTrue(radio.decodeBuffer(block));
        assertEquals(-1234.5, radio.pressureValue(), 1e-9);
        assertEquals(-7.25, radio.temperatureValue(), 1e-9);
        assertEquals(0x11, radio.deviceStatus);
        assertEquals(3000000000L, radio.deviceSerial);
        assertFalse(radio.deviceLoBat);
        // The same 2250 mV reading must count as low only after battery type 1 is chosen.
        radio.setBatteryType(1);
        radio.decodeBuffer(block);
        assertTrue(radio.deviceLoBat);
        // 2250 mV shows as 2.25 V, and bytes 14 and 15, set to 1 and 0, show as FW 1.0.
        assertEquals("T650 SN 3000000000 FW 1.0  Battery 2.25 V", radio.deviceInfoStr());

        // With the first byte no longer 0x01, this block and a 40-byte one must both be refused,
        // leaving pressure at the last accepted -1234.5.
        block[0] = 0x02;
        meter.pressurePa = 99;
        assertFalse(radio.decodeBuffer(block));
        assertFalse(radio.decodeBuffer(Arrays.copyOf(block, 40)));
        assertEquals(-1234.5, radio.pressureValue(), 1e-9);
    }

    @Test
    public void flowShowsItsShareOfTheRequestedFlow() {
        RadioT650 radio = new RadioT650(RuntimeEnvironment.getApplication());
        radio.setFlowUnit(2);
        radio.setIsDirectKv(true);
        radio.setDirectKv(1.0);
        byte[] block = Arrays.copyOfRange(reply(new T650Meter()), 12, 64);
        radio.decodeBuffer(block);
        radio.calculateFlow();
        assertEquals("317", radio.flowValueStr());
        radio.setRequestedFlowValue(634);
        // 634 is twice the 317 shown, so the share reads 50 %.
        assertEquals("317 (50 %)", radio.flowValueStrExt());
    }
}
