package lookup;

import usb.DeviceIds;

/** Stand-in for the USB-serial library's id table of the Prolific PL2303 bridges (see README). */
public final class TertiaryIds {
    /** Ascending keys from DeviceIds.pack, for binary search. */
    public static final long[] sortedValues = DeviceIds.sorted(
            0x067B, 0x2303, 0x067B, 0x23A3, 0x067B, 0x23B3, 0x067B, 0x23C3, 0x067B, 0x23D3);

    private TertiaryIds() {}
}
