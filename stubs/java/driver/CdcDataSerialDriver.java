package driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in driver for CDC ACM devices (see README): the data interface carries the bytes, and the
 * standard class requests go to the communication interface.
 */
public class CdcDataSerialDriver extends SerialDriver {
    private static final int OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22, SEND_BREAK = 0x23;

    private final int controlIndex;

    public CdcDataSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this(connection, find(device, UsbConstants.USB_CLASS_CDC_DATA), find(device, UsbConstants.USB_CLASS_COMM));
    }

    /** For chips that take the CDC class requests on their one interface. */
    protected CdcDataSerialDriver(UsbDeviceConnection connection, UsbInterface data, UsbInterface control) {
        super(connection, data);
        controlIndex = control != null ? control.getId() : 0;
    }

    private static UsbInterface find(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) return device.getInterface(i);
        }
        return null;
    }

    /** Line coding: baud rate (little endian), 1 stop bit, no parity, 8 data bits. */
    @Override
    public void configure() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        control(OUT, SET_LINE_CODING, 0, controlIndex, coding);
    }

    /** The line coding sent by configure already says 8 data bits, no parity, one stop bit. */
    @Override
    public void configureFraming() {}

    /** CDC ACM has no flow control request; the device runs without it. */
    @Override
    public void configureFlow() {}

    /** CDC ACM has no purge request; the read buffer starts empty. */
    @Override
    public void clearBuffers() {}

    @Override
    public void setDTR(boolean value) {
        dtrEnabled = value;
        sendLineState();
    }

    @Override
    public void setRTS(boolean value) {
        rtsEnabled = value;
        sendLineState();
    }

    private void sendLineState() {
        control(OUT, SET_CONTROL_LINE_STATE, (dtrEnabled ? 1 : 0) | (rtsEnabled ? 2 : 0), controlIndex, null);
    }

    @Override
    public void setBreak(boolean value) {
        breakEnabled = value;
        control(OUT, SEND_BREAK, value ? 0xFFFF : 0, controlIndex, null);
    }
}
