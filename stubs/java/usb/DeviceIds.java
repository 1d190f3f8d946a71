package usb;

import java.util.Arrays;

/**
 * Stand-in for the USB-serial library's device-id key (outside code, see README): one long per
 * vendor/product pair, ordered by vendor, then product, for sorted id tables.
 */
public final class DeviceIds {
    private DeviceIds() {}

    /** Both ids are 16-bit USB values; anything outside 0..65535 is refused. */
    public static long pack(int vendorId, int productId) {
        if ((vendorId & ~0xFFFF) != 0 || (productId & ~0xFFFF) != 0) {
            throw new IllegalArgumentException("Not a USB id pair: " + vendorId + ":" + productId);
        }
        return ((long) vendorId << 16) | productId;
    }

    /** The keys of vendor/product pairs given one after the other, ascending for binary search. */
    public static long[] sorted(int... pairs) {
        long[] keys = new long[pairs.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = pack(pairs[2 * i], pairs[2 * i + 1]);
        }
        Arrays.sort(keys);
        return keys;
    }
}
