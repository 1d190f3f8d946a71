/*
 * Reads the UsbDevice under EXTRA_DEVICE with the class-checked getParcelableExtra of API 33; null
 * when the extra is absent.
 */
package I;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Typed intent extras, Android 13 and later. */
public final class IntentExtras {
    private IntentExtras() {}

    public static UsbDevice getUsbDevice(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }
}
