package buffers;

/**
 * Stand-in for the USB-serial library's buffer pair (outside code, see README). A port's buffers
 * hold the read ByteBuffer as content and, as writeBuffer, the write buffers, whose content is the
 * ByteChain that the writer sends; writers lock and notify that object.
 */
public final class IoBuffers {
    public final Object content;
    public final IoBuffers writeBuffer;

    public IoBuffers(Object content, IoBuffers writeBuffer) {
        this.content = content;
        this.writeBuffer = writeBuffer;
    }
}
