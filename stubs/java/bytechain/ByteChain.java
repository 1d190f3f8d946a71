package bytechain;

import java.util.ArrayDeque;

/**
 * Stand-in for the USB-serial library's byte queue (outside code, see README): writers fill the
 * last segment and raise size; the reader takes everything at once.
 */
public final class ByteChain {
    private final ArrayDeque<ChainSegment> segments = new ArrayDeque<>();
    public long size;

    /** The last segment while it has room, otherwise a new empty one. */
    public ChainSegment writableSegment() {
        ChainSegment tail = segments.peekLast();
        if (tail == null || tail.limit == ChainSegment.SIZE) {
            tail = new ChainSegment();
            segments.addLast(tail);
        }
        return tail;
    }

    /** Removes and returns every byte, in the order written. */
    public byte[] readByteArray() {
        byte[] out = new byte[(int) size];
        int n = 0;
        for (ChainSegment segment : segments) {
            System.arraycopy(segment.data, 0, out, n, segment.limit);
            n += segment.limit;
        }
        segments.clear();
        size = 0;
        return out;
    }
}
