package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Stand-in driver for FTDI bridges (see README), speaking FTDI's vendor requests. */
public final class PrimarySerialDriver extends SerialDriver {
    private static final int OUT = 0x40;
    private static final int RESET = 0, MODEM_CTRL = 1, FLOW_CTRL = 2, BAUD_RATE = 3, DATA = 4;
    private static final int DATA_8N1 = 0x0008, DATA_BREAK = 1 << 14;
    /** Encoded eighths of the divisor, indexed by the remainder in eighths. */
    private static final int[] FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

    public PrimarySerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(connection, device.getInterface(0));
    }

    @Override
    public void configure() {
        int eighths = (24_000_000 + baudRate / 2) / baudRate;
        int divisor = (eighths >> 3) | (FRACTION[eighths & 7] << 14);
        if (baudRate >= 3_000_000) divisor = 0;
        else if (baudRate >= 2_000_000) divisor = 1;
        control(OUT, BAUD_RATE, divisor & 0xFFFF, divisor >> 16, null);
    }

    @Override
    public void configureFraming() {
        control(OUT, DATA, DATA_8N1 | (breakEnabled ? DATA_BREAK : 0), 0, null);
    }

    @Override
    public void configureFlow() {
        control(OUT, FLOW_CTRL, 0, 0, null);
    }

    @Override
    public void clearBuffers() {
        control(OUT, RESET, 1, 0, null);
        control(OUT, RESET, 2, 0, null);
    }

    @Override
    public void setDTR(boolean value) {
        dtrEnabled = value;
        control(OUT, MODEM_CTRL, value ? 0x0101 : 0x0100, 0, null);
    }

    @Override
    public void setRTS(boolean value) {
        rtsEnabled = value;
        control(OUT, MODEM_CTRL, value ? 0x0202 : 0x0200, 0, null);
    }

    @Override
    public void setBreak(boolean value) {
        breakEnabled = value;
        configureFraming();
    }
}
