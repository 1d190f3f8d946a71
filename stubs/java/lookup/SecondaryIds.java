package lookup;

import usb.DeviceIds;

/** Stand-in for the USB-serial library's id table of the Silicon Labs CP210x bridges (see README). */
public final class SecondaryIds {
    /** Ascending keys from DeviceIds.pack, for binary search. */
    public static final long[] sortedValues = DeviceIds.sorted(
            0x10C4, 0xEA60, 0x10C4, 0xEA61, 0x10C4, 0xEA70, 0x10C4, 0xEA71);

    private SecondaryIds() {}
}
