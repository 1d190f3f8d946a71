/*
 * Turns either an RFCOMM socket or a BLE input/output stream pair into one byte pipe with timed
 * reads. A background reader thread copies each stream read into a new array and queues it. read()
 * drains those chunks and keeps a partly used chunk across calls, while write() goes straight to
 * the output stream. close() runs once, whether called by the reader on end of stream or error, by
 * a failed write, or by the caller, and tears down the socket or the GATT side depending on which
 * constructor was used.
 */
package cool.ceapa.fiscool.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper simplificat per BluetoothSocket RFCOMM o connexió BLE amb lectures amb timeout
 *
 * Utilitza un thread separat per llegir del socket i una cua per comunicació thread-safe
 */
public final class SmartBluetoothSocket {

    /**
     * Set only by the RFCOMM constructor; null means BLE mode, which close() and isOpen() use to
     * pick their path.
     */
    private BluetoothSocket btSocket;
    private BluetoothGatt bleGatt;
    private HandlerThread bleThread;

    private final InputStream inputStream;
    private final OutputStream outputStream;

    private final LinkedBlockingQueue<byte[]> rxQueue = new LinkedBlockingQueue<>();
    private final Thread readThread;
    private volatile boolean isClosed = false;

    /**
     * Chunk taken from the queue but not yet fully copied out, plus the index of its next unread
     * byte; only read() changes them.
     */
    private volatile byte[] currentChunk = null;
    private volatile int currentChunkPos = 0;

    public SmartBluetoothSocket(@NonNull BluetoothSocket socket) throws IOException {
        this.btSocket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        // Started last, after both streams are assigned, because the thread reads inputStream at
        // once.
        this.readThread = startReaderThread();
    }

    public SmartBluetoothSocket(@NonNull InputStream input,
                                 @NonNull OutputStream output,
                                 @NonNull BluetoothGatt gatt,
                                 @NonNull HandlerThread thread) {
        this.inputStream = input;
        this.outputStream = output;
        this.bleGatt = gatt;
        this.bleThread = thread;
        this.readThread = startReaderThread();
    }

    private Thread startReaderThread() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!isClosed) {
                // Only RFCOMM has this check; in BLE mode the loop ends only when the stream
                // returns -1, throws, or close() sets the flag.
                if (btSocket != null && !btSocket.isConnected()) {
                    break;
                }

                try {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        close();
                        break;
                    }

                    // The 1024-byte buffer is reused by the next read, so each read gets its own
                    // exact-size copy, e.g. 5 bytes read queues a 5-byte array.
                    byte[] data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, bytesRead);
                    rxQueue.offer(data);
                } catch (IOException e) {
                    // close() closes the stream this thread may be blocked on, so an exception
                    // after close is expected and is not logged.
                    if (!isClosed) {
                        Log.e("SmartBluetooth", "Read error: " + e.getMessage());
                        close();
                    }
                    break;
                }
            }
        });
        thread.start();
        return thread;
    }

    public synchronized void close() {
        if (isClosed) return;

        // The flag is set before teardown so the reader sees it when its blocked read fails, and a
        // repeated call returns at the check above.
        isClosed = true;

        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                Log.e("SmartBluetooth", "Error closing socket: " + e.getMessage());
            }
        } else {
            // BLE
            try { inputStream.close(); } catch (Exception ignored) {}
            try { outputStream.close(); } catch (Exception ignored) {}
            try {
                if (bleGatt != null) {
                    bleGatt.disconnect();
                }
                if (bleGatt != null) {
                    bleGatt.close();
                }
            } catch (Exception e) {
                Log.e("SmartBluetooth", "Error closing BLE GATT: " + e.getMessage());
            }
            if (bleThread != null) {
                bleThread.quitSafely();
            }
        }

        // The interrupt comes after the streams are closed.
        try { readThread.interrupt(); } catch (Exception ignored) {}
    }

    public synchronized boolean isOpen() {
        // For BLE this checks only that a GATT object exists, not its link state.
        return !isClosed && (btSocket != null && btSocket.isConnected() || bleGatt != null);
    }

    /**
     * Not synchronized on the socket, so a read waiting for data does not hold up a write or a
     * close from another thread. Bytes queued before a close are still returned; once they are
     * read, a closed socket throws.
     */
    public int read(@NonNull byte[] buffer, int timeout) throws IOException {
        // A closed socket still hands out buffered bytes; it throws only when the queue and the
        // current chunk are both empty.
        if (isClosed && rxQueue.isEmpty() && (currentChunk == null || currentChunkPos >= currentChunk.length)) {
            throw new IOException("Socket is closed");
        }

        int totalRead = 0;
        long deadline = System.currentTimeMillis() + timeout;

        while (totalRead < buffer.length) {
            // Example: with a 10-byte buffer and 4 bytes left in the current chunk, 4 are copied,
            // then a queued 8-byte chunk supplies 6 more, and 2 stay for the next call.
            if (currentChunk != null && currentChunkPos < currentChunk.length) {
                int toCopy = Math.min(currentChunk.length - currentChunkPos,
                                     buffer.length - totalRead);
                System.arraycopy(currentChunk, currentChunkPos, buffer, totalRead, toCopy);
                totalRead += toCopy;
                currentChunkPos += toCopy;

                if (totalRead == buffer.length) {
                    return totalRead;
                }
            }

            // Once any bytes are copied, or the time is up, the call stops waiting and takes only
            // chunks already queued.
            long timeLeft = totalRead > 0 ? 0 : (deadline - System.currentTimeMillis());

            if (timeLeft <= 0 && totalRead == 0 && rxQueue.isEmpty()) {
                return 0;
            }

            try {
                byte[] chunk = totalRead > 0
                        ? rxQueue.poll()
                        : rxQueue.poll(timeLeft, TimeUnit.MILLISECONDS);

                // Null means the timed wait expired with nothing, or nothing was queued after some
                // bytes were copied, so a partial or zero count is returned.
                if (chunk == null) {
                    return totalRead;
                }

                currentChunk = chunk;
                currentChunkPos = 0;

            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it after the
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Read interrupted");
            }
        }

        return totalRead;
    }

    /**
     * Shares the lock with close() so teardown cannot run during a write; a failed write closes
     * the whole socket before rethrowing.
     */
    public synchronized int write(@NonNull byte[] data) throws IOException {
        if (isClosed) throw new IOException("Socket is closed");
        try {
            outputStream.write(data);
            outputStream.flush();
            return data.length;
        } catch (IOException e) {
            Log.e("SmartBluetooth", "Write failed: " + e.getMessage());
            close();
            throw e;
        }
    }
}
