package driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import usbserial.UsbSerial;

/**
 * Stand-in for the USB-serial library's chip driver (outside code, see README): each subclass sets
 * the line with its chip family's own control requests.
 */
public abstract class SerialDriver extends UsbSerial {
    protected static final int TIMEOUT_MS = 1000;

    public boolean dtrEnabled;
    public boolean rtsEnabled;
    public boolean breakEnabled;
    public boolean flowControlEnabled;
    protected int baudRate = 9600;

    protected SerialDriver(UsbDeviceConnection connection, UsbInterface usbInterface) {
        super(connection, usbInterface);
    }

    /** Claims the interface and starts the workers; false when the device can't serve as a port. */
    public boolean open() {
        return start();
    }

    public void setBaud(int baudRate) {
        this.baudRate = baudRate;
    }

    /** Sends the baud rate. */
    public abstract void configure();

    /** 8 data bits, no parity, one stop bit. */
    public abstract void configureFraming();

    /** No flow control. */
    public abstract void configureFlow();

    /** Purges both directions of the chip's buffers. */
    public abstract void clearBuffers();

    public void setDtr(boolean value) {
        setDTR(value);
    }

    public void setRts(boolean value) {
        setRTS(value);
    }

    protected int control(int requestType, int request, int value, int index, byte[] data) {
        return connection.controlTransfer(requestType, request, value, index, data,
                data == null ? 0 : data.length, TIMEOUT_MS);
    }
}
