package checks;

/** Stand-in for the USB-serial library's range check (outside code, see README). */
public final class Bounds {
    private Bounds() {}

    /** Throws unless count bytes from offset lie within size. */
    public static void checkRange(long size, long offset, long count) {
        if (offset < 0 || count < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " count=" + count);
        }
    }
}
