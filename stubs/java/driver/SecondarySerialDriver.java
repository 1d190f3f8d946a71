package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Stand-in driver for Silicon Labs CP210x bridges (see README), speaking their vendor requests. */
public final class SecondarySerialDriver extends SerialDriver {
    private static final int OUT = 0x41;
    private static final int IFC_ENABLE = 0x00, LINE_CTL = 0x03, BREAK = 0x05, MHS = 0x07;
    private static final int PURGE = 0x12, FLOW = 0x13, BAUDRATE = 0x1E;
    /** Handshake words: DTR and RTS driven by MHS, no CTS or XON/XOFF. */
    private static final byte[] NO_FLOW = {1, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public SecondarySerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(connection, device.getInterface(0));
    }

    private int index() {
        return usbInterface.getId();
    }

    @Override
    public boolean open() {
        if (!super.open()) return false;
        control(OUT, IFC_ENABLE, 1, index(), null);
        return true;
    }

    @Override
    public void configure() {
        byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        control(OUT, BAUDRATE, 0, index(), rate);
    }

    @Override
    public void configureFraming() {
        control(OUT, LINE_CTL, 0x0800, index(), null);
    }

    @Override
    public void configureFlow() {
        control(OUT, FLOW, 0, index(), NO_FLOW);
    }

    @Override
    public void clearBuffers() {
        control(OUT, PURGE, 0x0F, index(), null);
    }

    @Override
    public void setDTR(boolean value) {
        dtrEnabled = value;
        control(OUT, MHS, value ? 0x0101 : 0x0100, index(), null);
    }

    @Override
    public void setRTS(boolean value) {
        rtsEnabled = value;
        control(OUT, MHS, value ? 0x0202 : 0x0200, index(), null);
    }

    @Override
    public void setBreak(boolean value) {
        breakEnabled = value;
        control(OUT, BREAK, value ? 1 : 0, index(), null);
    }
}
