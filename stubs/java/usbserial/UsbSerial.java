package usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;

import buffers.IoBuffers;
import bytechain.ByteChain;

/**
 * Stand-in for the USB-serial library's port (outside code, see README). It claims the driver's
 * interface, reads its bulk IN endpoint through the worker and sends what is appended to the write
 * buffer on its bulk OUT endpoint, in order.
 */
public abstract class UsbSerial {
    public static final int READ_BUFFER_SIZE = 16384;

    protected final UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public SerialIo worker;
    public final IoBuffers buffers =
            new IoBuffers(ByteBuffer.allocate(READ_BUFFER_SIZE), new IoBuffers(new ByteChain(), null));
    public boolean readStarted;
    public boolean writeStarted;

    private UsbEndpoint outEndpoint;
    private Thread writer;
    private volatile boolean running;

    protected UsbSerial(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /** Claims the interface, finds its bulk endpoints and starts the reader and the writer. */
    protected boolean start() {
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) return false;
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else outEndpoint = endpoint;
        }
        if (in == null || outEndpoint == null) {
            connection.releaseInterface(usbInterface);
            return false;
        }
        running = true;
        worker = new SerialIo(connection, in);
        worker.start();
        readStarted = true;
        writer = new Thread(this::writeLoop, "UsbSerial-write");
        writer.start();
        writeStarted = true;
        return true;
    }

    private void writeLoop() {
        IoBuffers out = buffers.writeBuffer;
        while (true) {
            byte[] data;
            synchronized (out) {
                ByteChain pending = (ByteChain) out.content;
                try {
                    while (running && pending.size == 0) out.wait();
                } catch (InterruptedException e) {
                    return;
                }
                if (!running) return;
                data = pending.readByteArray();
            }
            connection.bulkTransfer(outEndpoint, data, data.length, 0);
        }
    }

    /** Ends both workers and releases the interface. */
    public void stop() {
        running = false;
        if (readStarted) {
            worker.finish();
            join(worker);
            readStarted = false;
        }
        if (writeStarted) {
            synchronized (buffers.writeBuffer) {
                buffers.writeBuffer.notifyAll();
            }
            join(writer);
            writeStarted = false;
        }
        connection.releaseInterface(usbInterface);
    }

    private static void join(Thread thread) {
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public abstract void setDTR(boolean value);

    public abstract void setRTS(boolean value);

    public abstract void setBreak(boolean value);
}
