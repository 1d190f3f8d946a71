package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in driver for Prolific PL2303 bridges (see README): the CDC class requests set the line on
 * interface 0, and Prolific's vendor writes turn flow control off and purge the buffers.
 */
public final class TertiarySerialDriver extends CdcDataSerialDriver {
    private static final int VENDOR_OUT = 0x40, VENDOR_WRITE = 0x01;

    public TertiarySerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(connection, device.getInterface(0), device.getInterface(0));
    }

    @Override
    public void configureFlow() {
        control(VENDOR_OUT, VENDOR_WRITE, 0, 0, null);
    }

    @Override
    public void clearBuffers() {
        control(VENDOR_OUT, VENDOR_WRITE, 8, 0, null);
        control(VENDOR_OUT, VENDOR_WRITE, 9, 0, null);
    }
}
