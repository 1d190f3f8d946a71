package driver;

import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in driver for WCH CH340/CH341 bridges (see README), speaking their vendor requests on
 * interface 0, which the caller sets in usbInterface.
 */
public final class InterfaceZeroSerialDriver extends SerialDriver {
    private static final int OUT = 0x40;
    private static final int WRITE_REG = 0x9A, SERIAL_INIT = 0xA1, MODEM_CTRL = 0xA4;
    private static final int REG_BAUD = 0x1312, REG_LCR = 0x2518, REG_BREAK_LCR = 0x1805;
    /** Receiver and transmitter on, 8 data bits, no parity, one stop bit. */
    private static final int LCR_8N1 = 0xC3;
    private static final int LCR_ENABLE_TX = 0x40, NBREAK = 0x01;
    private static final int BIT_DTR = 0x20, BIT_RTS = 0x40;

    public InterfaceZeroSerialDriver(UsbDeviceConnection connection) {
        super(connection, null);
    }

    @Override
    public boolean open() {
        if (!super.open()) return false;
        control(OUT, SERIAL_INIT, 0, 0, null);
        return true;
    }

    @Override
    public void configure() {
        long factor = 1_532_620_800L / baudRate;
        int divisor = 3;
        while (factor > 0xFFF0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        factor = 0x10000 - factor;
        control(OUT, WRITE_REG, REG_BAUD, (int) (factor & 0xFF00) | divisor | 0x80, null);
    }

    @Override
    public void configureFraming() {
        control(OUT, WRITE_REG, REG_LCR, LCR_8N1, null);
    }

    /** Flow control stays with the modem lines, which the chip leaves to the host. */
    @Override
    public void configureFlow() {
        flowControlEnabled = false;
        sendModemLines();
    }

    /** The chip has no purge request: a fresh serial init empties its buffers. */
    @Override
    public void clearBuffers() {
        control(OUT, SERIAL_INIT, 0, 0, null);
    }

    @Override
    public void setDTR(boolean value) {
        dtrEnabled = value;
        sendModemLines();
    }

    @Override
    public void setRTS(boolean value) {
        rtsEnabled = value;
        sendModemLines();
    }

    /** The chip takes the modem lines inverted, DTR and RTS in one request. */
    private void sendModemLines() {
        control(OUT, MODEM_CTRL, ~((dtrEnabled ? BIT_DTR : 0) | (rtsEnabled ? BIT_RTS : 0)) & 0xFFFF, 0, null);
    }

    /** Break holds the TX line low: the not-break bit and the transmitter are cleared together. */
    @Override
    public void setBreak(boolean value) {
        breakEnabled = value;
        int lcr = value ? LCR_8N1 & ~LCR_ENABLE_TX : LCR_8N1;
        control(OUT, WRITE_REG, REG_BREAK_LCR, (lcr << 8) | (value ? 0 : NBREAK), null);
    }
}
