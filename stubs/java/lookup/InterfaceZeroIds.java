package lookup;

import usb.DeviceIds;

/** Stand-in for the USB-serial library's id table of the WCH CH340 and CH341 bridges (see README). */
public final class InterfaceZeroIds {
    /** Ascending keys from DeviceIds.pack, for binary search. */
    public static final long[] sortedValues = DeviceIds.sorted(
            0x1A86, 0x5523, 0x1A86, 0x7522, 0x1A86, 0x7523, 0x4348, 0x5523);

    private InterfaceZeroIds() {}
}
