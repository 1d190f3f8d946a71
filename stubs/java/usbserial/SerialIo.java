package usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB-serial library's read worker (outside code, see README). Its request reads
 * the bulk IN endpoint into the port's read buffer; each chunk received goes to callback, and the
 * request is queued again until the port stops.
 */
public final class SerialIo extends Thread {
    public interface Callback {
        void onReceivedData(byte[] data);
    }

    public volatile Callback callback;
    public final InRequest request = new InRequest();

    private final UsbDeviceConnection connection;
    private ByteBuffer buffer;
    private int length;
    private volatile boolean running = true;

    SerialIo(UsbDeviceConnection connection, UsbEndpoint in) {
        super("UsbSerial-read");
        this.connection = connection;
        request.initialize(connection, in);
    }

    /**
     * The IN request. queue only hands the buffer to the worker, which queues the request and waits
     * for it, so the caller never blocks on the transfer.
     */
    public final class InRequest extends UsbRequest {
        @Override
        public boolean queue(ByteBuffer buffer, int length) {
            synchronized (SerialIo.this) {
                SerialIo.this.buffer = buffer;
                SerialIo.this.length = length;
                SerialIo.this.notifyAll();
            }
            return true;
        }

        boolean transfer() {
            return super.queue(buffer, length);
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                while (running && buffer == null) wait();
            }
        } catch (InterruptedException e) {
            return;
        }
        while (running && request.transfer()) {
            if (connection.requestWait() != request || !running) continue;
            byte[] data = new byte[buffer.position()];
            buffer.flip();
            buffer.get(data);
            buffer.clear();
            Callback receiver = callback;
            if (data.length > 0 && receiver != null) receiver.onReceivedData(data);
        }
    }

    void finish() {
        running = false;
        request.cancel();
        request.close();
        synchronized (this) {
            notifyAll();
        }
    }
}
