package bytechain;

/** Stand-in for the USB-serial library's buffer segment (see README): bytes 0 to limit are used. */
public final class ChainSegment {
    public static final int SIZE = 8192;

    public final byte[] data = new byte[SIZE];
    public int limit;
}
