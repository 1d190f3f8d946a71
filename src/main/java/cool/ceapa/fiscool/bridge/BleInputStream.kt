package cool.ceapa.fiscool.bridge

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.LinkedList

/**
 * Thread-safe buffer that turns data pushed through [appendData] into an
 * [java.io.InputStream].
 *
 * Usage pattern:
 *  1. A producer calls [appendData] with each incoming chunk of bytes.
 *  2. A consumer calls [read] / [read(ByteArray, Int, Int)], which blocks
 *     until data is available, the stream is closed or the thread is interrupted.
 */
class BleInputStream : InputStream() {

    private val buffer: LinkedList<Byte> = LinkedList()

    /** Set when [close] is called. */
    @Volatile
    private var exception: IOException? = null

    // -------------------------------------------------------------------------
    // Producer API
    // -------------------------------------------------------------------------

    fun appendData(data: ByteArray?) {
        if (data == null || data.isEmpty()) return
        synchronized(buffer) {
            for (b in data) buffer.add(b)
            (buffer as Object).notifyAll()
        }
    }

    // -------------------------------------------------------------------------
    // Consumer API
    // -------------------------------------------------------------------------

    override fun available(): Int = synchronized(buffer) { buffer.size }

    override fun close() {
        // Set before notifying so woken readers see it on their next check.
        exception = IOException("Stream closed")
        synchronized(buffer) { (buffer as Object).notifyAll() }
    }

    override fun read(): Int { synchronized(buffer) {
        while (true) {
            // Once closed, reads throw even if unread bytes remain in the buffer.
            exception?.let { throw it }
            // Masking maps a signed byte to 0..255 as InputStream requires, so byte -1 returns 255
            // and is never mistaken for end of stream.
            if (buffer.isNotEmpty()) return buffer.remove().toInt() and 0xFF
            // Poll in short intervals so a close() is noticed promptly. An interrupt ends the read
            // and stays set on the thread.
            try {
                (buffer as Object).wait(50L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
        }
    } }

    override fun read(b: ByteArray, off: Int, len: Int): Int { synchronized(buffer) {
        while (true) {
            exception?.let { throw it }
            if (buffer.isNotEmpty()) {
                // Returns only what is already buffered, without waiting to fill len: 3 bytes
                // buffered with len 10 returns 3.
                val count = minOf(buffer.size, len)
                for (i in 0 until count) b[off + i] = buffer.remove()
                return count
            }
            try {
                (buffer as Object).wait(50L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
        }
    } }
}
