/*
 * Wraps a USB serial device as a port with timed reads and queued writes. The constructor installs
 * a callback on the serial read worker that copies each received block into a queue of at most
 * 1024 chunks, then queues the first read request. read() drains that queue against a deadline and
 * keeps any bytes that did not fit in the caller's buffer for the next call. write() appends bytes
 * straight into the serial object's chained write buffer under that buffer's lock and wakes the
 * writer, returning before the bytes are sent; the control-line helpers swallow every failure.
 */
package cool.ceapa.fiscool.bridge;

import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import buffers.IoBuffers;

import bytechain.ByteChain;
import bytechain.ChainSegment;

import checks.Bounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import usbserial.SerialIo;
import usbserial.UsbSerial;

/**
 * Wrapper per al port sèrie USB (felHR85)
 *
 * Utilitza un callback per rebre dades i les emmagatzema en una cua blocking
 */
public final class SmartUsbPort {

    private final UsbDeviceConnection connection;
    private final UsbSerial serial;

    // Identificador únic de connexió per tracking
    private final String connectionId;

    // Cua thread-safe per rebre dades
    private final LinkedBlockingQueue<byte[]> rxQueue;
    /**
     * Tail of a chunk that did not fit the caller's buffer; the next read serves it first.
     */
    private volatile byte[] leftover = null;
    private volatile boolean isClosed = false;

    public SmartUsbPort(@NonNull UsbDeviceConnection connection,
                         @NonNull UsbSerial serial) {
        this.connection = connection;
        this.serial = serial;
        // Open time plus identity hash tell apart the log lines of different connections.
        this.connectionId = "USB-" + System.currentTimeMillis() + "-" + hashCode();
        // When 1024 chunks are waiting, offer() returns false and the new chunk is not queued.
        this.rxQueue = new LinkedBlockingQueue<>(1024);

        Log.i("SmartUsbPort", "[" + connectionId + "] Connection opened (felHR85)");

        // Register the receive callback on the read worker
        SerialIo worker = serial.worker;
        // Without a worker nothing is registered, so the queue stays empty and every read waits
        // out its timeout.
        if (worker != null) {
            worker.callback = data -> {
                if (data != null && data.length > 0) {
                    // Offer to queue (non-blocking)
                    byte[] copy = Arrays.copyOf(data, data.length);
                    rxQueue.offer(copy);

                    // DEBUG: Log bytes received
                    StringBuilder hexLog = new StringBuilder();
                    for (byte b : data) {
                        if (hexLog.length() > 0) hexLog.append(" ");
                        hexLog.append(String.format("0x%02X", b));
                    }
                    Log.i("SmartUsbPort", "[" + connectionId + "] RX: " + data.length + " bytes: " + hexLog.toString());
                }
            };

            // Start reading: queue the first request into the read buffer
            IoBuffers buffers = serial.buffers;
            ByteBuffer readBuffer;
            // The read buffer is fetched under the lock of the shared buffer holder.
            synchronized (buffers) {
                readBuffer = (ByteBuffer) buffers.content;
            }
            worker.request.queue(readBuffer, UsbSerial.READ_BUFFER_SIZE);
        }
    }

    public synchronized void close() {
        if (isClosed) return;
        try {
            serial.stop();
        } catch (Exception e) {
            Log.e("SmartUsbPort", "[" + connectionId + "] Error closing serial: " + e.getMessage(), e);
        }
        try {
            connection.close();
        } catch (Exception e) {
            Log.e("SmartUsbPort", "[" + connectionId + "] Error closing connection: " + e.getMessage(), e);
        }
        // Each teardown step is logged on failure and the next still runs; the port is marked
        // closed either way.
        isClosed = true;
        Log.i("SmartUsbPort", "[" + connectionId + "] Connection closed");
    }

    public synchronized boolean isOpen() {
        return !isClosed;
    }

    // Not synchronized on the port, so a read waiting for data does not hold up a write or a close
    // from another thread.
    public int read(@NonNull byte[] buffer, int timeoutMs) throws IOException, InterruptedException {
        // Unlike the Bluetooth socket, a closed port throws even if data is still queued.
        if (isClosed) throw new IOException("Port closed");

        int filled = 0;
        long deadline = SystemClock.uptimeMillis() + timeoutMs;

        // Leftover bytes alone answer the call without waiting, e.g. 7 left and a 4-byte buffer
        // returns 4 and keeps 3.
        if (leftover != null) {
            int take = Math.min(buffer.length, leftover.length);
            System.arraycopy(leftover, 0, buffer, 0, take);
            filled += take;
            if (take < leftover.length) {
                leftover = Arrays.copyOfRange(leftover, take, leftover.length);
            } else {
                leftover = null;
            }
            if (filled > 0) return filled;
        }

        while (filled < buffer.length) {
            long remaining = deadline - SystemClock.uptimeMillis();
            // uptimeMillis is monotonic, so wall-clock changes do not stretch or cut the wait.
            if (remaining <= 0) break;

            byte[] chunk = rxQueue.poll(remaining, TimeUnit.MILLISECONDS);
            // A null chunk means the timed poll ran out; the loop then sees no time left and
            // exits.
            if (chunk == null) continue;

            int take = Math.min(buffer.length - filled, chunk.length);
            System.arraycopy(chunk, 0, buffer, filled, take);
            filled += take;

            if (take < chunk.length) {
                leftover = Arrays.copyOfRange(chunk, take, chunk.length);
            }

            // The loop stops after the first chunk, so a call returns at most one chunk's bytes
            // instead of filling the buffer.
            if (filled > 0) break;
        }

        // DEBUG: Log timeout if we received nothing
        if (filled == 0) {
            // Zero here means the timeout passed, not end of stream.
            Log.i("SmartUsbPort", "[" + connectionId + "] RX: 0 bytes (timeout after " + timeoutMs + "ms)");
        }

        return filled;
    }

    public synchronized int write(@NonNull byte[] data, int timeoutMs) throws IOException {
        if (isClosed) throw new IOException("Port closed");

        // DEBUG: Log bytes to be sent
        Log.i("SmartUsbPort", "[" + connectionId + "] TX: " + data.length + " bytes");

        // Append the bytes to the serial write buffer and wake its writer thread
        IoBuffers writeBuffer = serial.buffers.writeBuffer;
        synchronized (writeBuffer) {
            if (data.length != 0) {
                // Each pass fills the current writable segment up to ChainSegment.SIZE and moves
                // its limit, e.g. a segment with limit L takes min(remaining, SIZE - L) bytes.
                ByteChain pending = (ByteChain) writeBuffer.content;
                int length = data.length;
                Bounds.checkRange(length, 0, length);
                int offset = 0;
                while (offset < length) {
                    ChainSegment segment = pending.writableSegment();
                    int count = Math.min(length - offset, ChainSegment.SIZE - segment.limit);
                    System.arraycopy(data, offset, segment.data, segment.limit, count);
                    offset += count;
                    segment.limit += count;
                }
                // The chain's total size grows only after every byte has been placed.
                pending.size += length;
                // notify() needs the monitor held by this block, and wakes a thread waiting on
                // this buffer.
                writeBuffer.notify();
            }
        }
        return data.length;
    }

    public void setDTR(boolean value) {
        // Failures are swallowed, so the caller gets no sign that the line did not change.
        try { serial.setDTR(value); } catch (Throwable ignore) {}
    }

    public void setRTS(boolean value) {
        try { serial.setRTS(value); } catch (Throwable ignore) {}
    }

    public void setBreak(boolean value) {
        try { serial.setBreak(value); } catch (Throwable ignore) {}
    }

    public void nudgeRtsPulse() {
        try {
            serial.setRTS(true);
            // RTS stays high for about 120 ms, blocking the calling thread, and SystemClock.sleep
            // does not stop early when the thread is interrupted.
            SystemClock.sleep(120);
            serial.setRTS(false);
        } catch (Throwable ignore) {}
    }
}
