/*
 * Robolectric tests of SmartUsb and the ports it opens, run against fake USB devices that attach
 * registers in the shadow UsbManager, each with chosen ids, interfaces and permission.
 * RecordingConnection takes the place of controlTransfer on every UsbDeviceConnection, so each
 * test can compare the chip-specific control requests that open and the line setters send. The
 * data tests reach the device side of a port's connection through the connection helper, reading
 * what the port wrote and feeding it bytes to read. The shared request list is cleared before each
 * test, and again before any part that must not see open's own requests.
 */
package cool.ceapa.fiscool.bridge

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** Records each control request (type, request, value, index) that reaches the device. */
@Implements(UsbDeviceConnection::class)
class RecordingConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // The data buffer is ignored; only the four setup values are kept, in the order the
        // connection sends them.
        requests.add(listOf(type, request, value, index))
        // Answering with the full length means no driver ever sees a failed control request.
        return length
    }

    companion object {
        /**
         * Static and shared by every connection and test, which is why clear runs before each
         * test.
         */
        val requests: MutableList<List<Int>> = mutableListOf()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingConnection::class])
class SmartUsbTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(UsbManager::class.java)!!
    private val usb = SmartUsb(app)
    /**
     * Counter that gives each attached device its own bus path, so devices attached in one test
     * stay distinct.
     */
    private var devices = 0

    @Before
    fun clear() = RecordingConnection.requests.clear()

    /**
     * A fake interface with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02 of 64 bytes; cls
     * and sub set its class and subclass.
     */
    private fun iface(id: Int, cls: Int, sub: Int = 0) = UsbInterface(id, 0, null, cls, sub, 0).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    }

    private fun attach(vid: Int, pid: Int, vararg interfaces: UsbInterface, permission: Boolean = true): UsbDevice {
        // With no interfaces given, the device gets a single vendor-specific (0xFF) interface 0.
        val config = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(interfaces.ifEmpty { arrayOf(iface(0, 0xFF)) }) }
        val reader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN$vid"
        }
        val device = UsbDevice.Builder("/dev/bus/usb/001/${++devices}", vid, pid, 0, 0, 0, null, null, "1.0",
            arrayOf(config), null, false, false, false, false, false).build(reader)
        // The permission flag decides what the shadow manager answers for this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission)
        return device
    }

    /**
     * Reads SmartUsbPort's private field named connection by reflection, so renaming that field
     * breaks every test that uses this helper.
     */
    private fun connection(port: SmartUsbPort) =
        shadowOf(ReflectionHelpers.getField<UsbDeviceConnection>(port, "connection"))

    @Test
    fun listDevicesGivesOneEntryPerAttachedDevice() {
        // With nothing attached, the result is an empty list, not an error.
        assertEquals(emptyList<UsbDeviceInfo>(), usb.listDevices())
        attach(0x0403, 0x6001)
        attach(0x1A86, 0x7523)
        // Compared as sets, so the test does not depend on the order of the list.
        assertEquals(setOf(UsbDeviceInfo(0x0403, 0x6001, null, 1), UsbDeviceInfo(0x1A86, 0x7523, null, 1)),
            usb.listDevices().toSet())
    }

    @Test
    fun hasPermissionIsTheManagersAnswer() {
        attach(0x0403, 0x6001, permission = true)
        attach(0x10C4, 0xEA60, permission = false)
        assertTrue(usb.hasPermission(0x0403, 0x6001, null))
        assertFalse(usb.hasPermission(0x10C4, 0xEA60, null))
        // An id pair with no attached device throws instead of answering false.
        assertThrows(RuntimeException::class.java) { usb.hasPermission(0x1234, 0x5678, null) }
    }

    @Test
    fun openPicksTheDriverOfTheChipFamily() {
        // The first request each driver sends after claiming its interface tells the family apart.
        val cases = listOf(
            attach(0x0403, 0x6001) to listOf(0x40, 3, 0x4138, 0),
            attach(0x04D8, 0x000A, iface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_CLASS_VENDOR_SPEC))
                to listOf(0x40, 3, 0x4138, 0),
            attach(0x10C4, 0xEA60) to listOf(0x41, 0x00, 1, 0),
            attach(0x067B, 0x2303) to listOf(0x21, 0x20, 0, 0),
            attach(0x1A86, 0x7523) to listOf(0x40, 0xA1, 0, 0),
            attach(0x2341, 0x0043, iface(2, UsbConstants.USB_CLASS_COMM), iface(3, UsbConstants.USB_CLASS_CDC_DATA))
                to listOf(0x21, 0x20, 0, 2),
        )
        for ((device, first) in cases) {
            // Cleared for each case, so first() is this device's first request and not one left
            // over from an earlier case.
            RecordingConnection.requests.clear()
            usb.open(device.vendorId, device.productId, null, 0, 9600).close()
            // At 9600 baud the FTDI divisor is (24000000 + 4800) / 9600 = 2500 eighths; 2500 >> 3
            // = 312 (0x138), and remainder 4 maps through FRACTION to 1 at bit 14, which gives
            // 0x4138. The 04D8:000A device is expected to send the same request. The CDC device's
            // index 2 is the id of its communication interface.
            assertEquals("${device.vendorId}:${device.productId}", first, RecordingConnection.requests.first())
        }
    }

    @Test
    fun openRefusesWhatItCannotServe() {
        // Its only interface has class USB_CLASS_CDC_DATA minus one, which the test expects open
        // to refuse as unsupported.
        attach(0x04D8, 0x000A, iface(0, UsbConstants.USB_CLASS_CDC_DATA - 1))
        attach(0x0403, 0x6001, permission = false)
        val unsupported = assertThrows(RuntimeException::class.java) { usb.open(0x04D8, 0x000A, null, 0, 9600) }
        assertTrue(unsupported.message!!.endsWith("is not a supported USB-serial"))
        // This device has no permission, yet port 1 fails with IllegalArgumentException, so the
        // port index is checked before permission.
        assertThrows(IllegalArgumentException::class.java) { usb.open(0x0403, 0x6001, null, 1, 9600) }
        assertThrows(SecurityException::class.java) { usb.open(0x0403, 0x6001, null, 0, 9600) }
        assertTrue(assertThrows(RuntimeException::class.java) { usb.open(0x1234, 0x5678, null, 0, 9600) }
            .message!!.contains("not found"))
    }

    @Test(timeout = 20000)
    fun portMovesBytesBothWays() {
        attach(0x0403, 0x6001)
        val port = usb.open(0x0403, 0x6001, null, 0, 115200)
        val device = connection(port)

        // Seeded random data keeps any mismatch reproducible; 9002 bytes go out in all.
        val sent = "AT".toByteArray() + Random(1).nextBytes(9000)
        // Each write reports every byte as accepted, for the 2-byte call and the 9000-byte call
        // alike.
        assertEquals(2, port.write(sent.copyOf(2), 1000))
        assertEquals(9000, port.write(sent.copyOfRange(2, sent.size), 1000))
        val arrived = ByteArray(sent.size)
        // readFully blocks until all 9002 bytes have come out on the device side, so the
        // comparison covers both writes in order.
        DataInputStream(device.outgoingDataStream).readFully(arrived)
        assertArrayEquals(sent, arrived)

        // The device fills the queued 16384-byte request; read hands it over one chunk a call.
        val chunk = Random(2).nextBytes(16384)
        device.writeIncomingData(chunk)
        val buffer = ByteArray(10000)
        assertEquals(10000, port.read(buffer, 5000))
        assertArrayEquals(chunk.copyOf(10000), buffer)
        // The rest of the chunk: 16384 − 10000 = 6384 bytes.
        assertEquals(6384, port.read(buffer, 5000))
        assertArrayEquals(chunk.copyOfRange(10000, 16384), buffer.copyOf(6384))

        // Nothing more came: 0 once the (Robolectric) clock passes the timeout.
        val clock = thread { Thread.sleep(200); SystemClock.sleep(1000) }
        // The clock thread first waits 200 ms of real time, so read is already waiting when the
        // clock jumps 1000 ms, past the 500 ms timeout.
        assertEquals(0, port.read(buffer, 500))
        // Joined so that the clock thread has finished before the port closes.
        clock.join()
        port.close()
    }

    @Test(timeout = 20000)
    fun linesReachTheDeviceAndCloseEndsThePort() {
        attach(0x0403, 0x6001)
        val port = usb.open(0x0403, 0x6001, null, 0, 9600)
        // Cleared after open, so only the requests from the line calls are compared.
        RecordingConnection.requests.clear()
        port.setDTR(false)
        port.setRTS(true)
        port.setBreak(true)
        port.nudgeRtsPulse()
        // On FTDI, DTR off is 0x0100 and RTS on is 0x0202. Break rewrites the data request as
        // 0x0008 | 1 << 14 = 0x4008. nudgeRtsPulse is expected to send RTS on and then RTS off.
        assertEquals(listOf(listOf(0x40, 1, 0x0100, 0), listOf(0x40, 1, 0x0202, 0), listOf(0x40, 4, 0x4008, 0),
            listOf(0x40, 1, 0x0202, 0), listOf(0x40, 1, 0x0200, 0)), RecordingConnection.requests)

        // A read waiting for data holds up neither a write nor close.
        val reading = thread(isDaemon = true) { runCatching { port.read(ByteArray(1), 60_000) } }
        // Spins until the reader is parked in a timed wait inside read, so write and close run
        // while a read is really pending.
        while (reading.state != Thread.State.TIMED_WAITING) Thread.yield()
        val writing = FutureTask { port.write(ByteArray(1), 10); port.close() }.also { Thread(it).start() }
        // Throws TimeoutException if write or close stays blocked behind the pending read for 5
        // seconds.
        writing.get(5, TimeUnit.SECONDS)
        // The reader is interrupted only after close; runCatching swallows whatever read then
        // throws.
        reading.interrupt()
        assertFalse(port.isOpen)
        // close must also end the worker threads, whose names start with UsbSerial-.
        assertFalse(Thread.getAllStackTraces().keys.any { it.name.startsWith("UsbSerial-") && it.isAlive })
        assertEquals("Port closed", assertThrows(IOException::class.java) { port.read(ByteArray(1), 10) }.message)
        assertEquals("Port closed", assertThrows(IOException::class.java) { port.write(ByteArray(1), 10) }.message)
    }
}
