/*
 * Robolectric tests of SmartBluetooth's paired-device list and of opening links over classic
 * RFCOMM and BLE. FakeDevice replaces socket creation so the first attempts can be made to fail,
 * and it captures the GATT's looper. device() installs an interceptor that stores the code's
 * callback in cb and puts Spy in its place. The test plays the peripheral by calling cb from its
 * own thread, while open and write block on threads started by async. Queues with timeouts carry
 * GATTs and held-back writes between threads, so a hang fails instead of blocking.
 */
package cool.ceapa.fiscool.bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmartBluetoothTest.FakeDevice::class])
class SmartBluetoothTest {
    /** Hands out a fresh shadow socket per attempt (the first [failing] refuse to connect) and records the GATT transport. */
    @Implements(BluetoothDevice::class)
    class FakeDevice : ShadowBluetoothDevice() {
        /**
         * Kind of each socket created, in order, with its UUID or channel.
         */
        val made = mutableListOf<String>()
        val sockets = mutableListOf<BluetoothSocket>()
        /**
         * How many of the first sockets refuse: with 2, secure and insecure fail and channel 1
         * connects.
         */
        var failing = 0
        var transport = -1
        /**
         * Looper of the Handler passed to connectGatt; the BLE test advances its clock to release
         * posted delays.
         */
        lateinit var looper: Looper

        private fun socket(how: String) = Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            // sockets.size is this attempt's index, so the errors read refused 0, refused 1,
            // refused 2.
            if (sockets.size < failing) {
                it.close()
                shadowOf(it).setConnectException(IOException("refused ${sockets.size}"))
            }
            made += how
            sockets += it
        }

        @Implementation override fun createRfcommSocketToServiceRecord(u: UUID) = socket("secure $u")
        @Implementation protected fun createInsecureRfcommSocketToServiceRecord(u: UUID) = socket("insecure $u")
        @Implementation protected fun createRfcommSocket(channel: Int) = socket("channel $channel")

        @Implementation
        override fun connectGatt(c: Context?, a: Boolean, cb: BluetoothGattCallback?, t: Int, p: Int, h: Handler): BluetoothGatt? {
            // transport stays -1 until a GATT connection is made; the BLE test expects
            // TRANSPORT_LE.
            transport = t
            looper = h.looper
            // Delegating lets the shadow build the GATT and run the interceptor set in device().
            return super.connectGatt(c, a, cb, t, p, h)
        }
    }

    /**
     * Sits between the shadow GATT, which answers at once on the caller's thread, and the code's callback. It holds back
     * characteristic writes until the test confirms them, and drops the shadow's answer to the code's own disconnect(),
     * which on Android never arrives because close() follows at once.
     */
    inner class Spy : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) {
            // Every new state is recorded, but only CONNECTED is forwarded; a drop the code should
            // see is sent to cb directly.
            events += n
            if (n == STATE_CONNECTED) cb.onConnectionStateChange(g, s, n)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = cb.onServicesDiscovered(g, s)
        /**
         * Records whose descriptor was written, which gives the READ then POWER order the BLE test
         * checks.
         */
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) { events += d.characteristic.uuid; cb.onDescriptorWrite(g, d, s) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) = cb.onCharacteristicRead(g, c, s)
        /**
         * Queued instead of forwarded, so each write stays in flight until the test calls
         * cb.onCharacteristicWrite.
         */
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) = writes.put(c to c.value)
    }

    private val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true) }
    private val events = mutableListOf<Any>()
    private val writes = LinkedBlockingQueue<Pair<BluetoothGattCharacteristic, ByteArray>>()
    private val gatts = LinkedBlockingQueue<BluetoothGatt>()
    /**
     * The first GATT the interceptor made, awaited for up to five seconds because open may still
     * be running on another thread.
     */
    private val gatt by lazy { gatts.poll(5, SECONDS)!! }
    /**
     * The code's own callback, captured before Spy replaces it; the test calls it to play the
     * peripheral.
     */
    private lateinit var cb: BluetoothGattCallback

    private val readCh = ch(READ, PROPERTY_NOTIFY)
    private val writeCh = ch(WRITE, PROPERTY_WRITE)
    private val powerCh = ch(POWER, PROPERTY_READ or PROPERTY_NOTIFY)
    private val wakeCh = ch(WAKE, PROPERTY_WRITE)

    /**
     * Every characteristic carries a CCCD descriptor, so the code can turn on its notifications.
     */
    private fun ch(u: UUID, props: Int) = BluetoothGattCharacteristic(u, props, 0).apply { addDescriptor(BluetoothGattDescriptor(CCCD, 0)) }
    private fun svc(id: String, vararg c: BluetoothGattCharacteristic) = BluetoothGattService(UUID.fromString(id), 0).apply { c.forEach { addCharacteristic(it) } }
    /**
     * The default service holds all four; later cases drop some to find what the code requires.
     */
    private fun datecs(vararg c: BluetoothGattCharacteristic = arrayOf(readCh, writeCh, powerCh, wakeCh)) = svc(PREFIX + "0123456789ab", *c)
    private fun remote(addr: String) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)
    private fun bt() = SmartBluetooth(RuntimeEnvironment.getApplication())
    /**
     * Runs f on a new thread; get with a timeout returns its result or wraps its exception in
     * ExecutionException.
     */
    private fun <T> async(f: () -> T) = FutureTask(f).also { Thread(it).start() }
    /**
     * Sets the value and delivers it as a notification through the code's callback, after waiting
     * for the GATT.
     */
    private fun changed(c: BluetoothGattCharacteristic, vararg b: Byte) = gatt.let { c.value = b; cb.onCharacteristicChanged(it, c, b) }

    /** A device of [type]; its GATT connects and offers [services], or, with none, fails to connect. */
    private fun device(addr: String, type: Int, vararg services: BluetoothGattService) =
        Shadow.extract<FakeDevice>(remote(addr)).apply {
            setType(type)
            setName("Pinpad-7")
            setGattConnectionInterceptor { g ->
                val s = shadowOf(g)
                cb = s.gattCallback
                s.setGattCallback(Spy())
                services.forEach(s::addDiscoverableService)
                // Status 133 with DISCONNECTED goes straight to the code, so open sees a failed
                // connection; otherwise connect() goes through Spy, which forwards CONNECTED.
                if (services.isEmpty()) cb.onConnectionStateChange(g, 133, STATE_DISCONNECTED) else g.connect()
                // Queued after the outcome was delivered, so whoever takes gatt sees a GATT whose
                // connection has already been settled.
                gatts.put(g)
            }
        }

    @Test
    fun listsPairedDevicesAndNothingWithoutAnAdapter() {
        device(A1, DEVICE_TYPE_CLASSIC)
        // A null name and a device that throws SecurityException are both listed as Unknown with
        // their address.
        device(A2, DEVICE_TYPE_LE).setName(null)
        device(A3, DEVICE_TYPE_LE).setShouldThrowSecurityExceptions(true)
        adapter.setBondedDevices(setOf(remote(A1), remote(A2), remote(A3)))
        val unknown = setOf(A2, A3).map { BluetoothDeviceInfo("Unknown", it) }
        assertEquals(unknown.toSet() + BluetoothDeviceInfo("Pinpad-7", A1), bt().listDevices().toSet())
        // A disabled adapter, and then an unsupported one, give an empty list rather than an
        // error.
        adapter.setEnabled(false)
        assertEquals(emptyList<BluetoothDeviceInfo>(), bt().listDevices())
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(emptyList<BluetoothDeviceInfo>(), bt().listDevices())
    }

    @Test(timeout = 10_000)
    fun classicOpenFallsBackToChannelOneAndMovesBytesBothWays() {
        // failing = 2: secure and insecure refuse, so channel 1, sockets[2], is the link.
        val d = device(A1, DEVICE_TYPE_CLASSIC).apply { failing = 2 }
        val s = bt().open(A1)
        assertEquals(listOf("secure $SPP", "insecure $SPP", "channel 1"), d.made)
        val link = shadowOf(d.sockets[2])
        // A read waiting for data holds up no write; the peer's answer then ends it.
        val buf = ByteArray(8)
        var got = 0
        val reading = thread(isDaemon = true) { got = s.read(buf, 60_000) }
        // Waits until the reader is parked in its timed wait, so the write below overlaps a
        // pending read.
        while (reading.state != Thread.State.TIMED_WAITING) Thread.yield()
        assertEquals(3, async { s.write(byteArrayOf(1, 2, 3)) }.get(5, SECONDS))
        assertArrayEquals(byteArrayOf(1, 2, 3), link.outputStreamSink.readNBytes(3))
        link.inputStreamFeeder.run { write(byteArrayOf(4, 5)); flush() }
        reading.join()
        assertEquals(2, got)
        assertArrayEquals(byteArrayOf(4, 5), buf.copyOf(2))
        // No data within 50 ms: read returns 0 instead of throwing.
        assertEquals(0, s.read(buf, 50))
        // The peer sends and hangs up: the socket closes, yet the byte is read at once, and only then does read throw.
        link.inputStreamFeeder.run { write(byteArrayOf(6)); close() }
        // The peer closing shows as isOpen turning false, yet a read with timeout 0 still returns
        // the byte already received.
        while (s.isOpen) Thread.sleep(10)
        assertEquals(1, s.read(buf, 0))
        assertEquals(6, buf[0].toInt())
        s.close()
        assertFalse(s.isOpen)
        assertThrows(IOException::class.java) { s.read(buf, 10) }
        assertThrows(IOException::class.java) { s.write(buf) }
    }

    @Test(timeout = 20_000)
    fun bleOpenWakesSleepingPinpadThenMovesDataInConfirmedChunks() {
        val d = device(A2, DEVICE_TYPE_LE, datecs())
        powerCh.value = byteArrayOf(0x30)
        val opening = async { bt().open(A2) }
        // Power starts at 0x30; after this notification of 0x31 the code writes the device name to
        // the wake characteristic.
        changed(powerCh, 0x31)
        // Connected, then notifications enabled on READ and then POWER, in that order.
        assertEquals(listOf<Any>(STATE_CONNECTED, READ, POWER), events)
        assertEquals(BluetoothDevice.TRANSPORT_LE, d.transport)
        val (woken, name) = writes.poll(5, SECONDS)!!
        assertEquals(wakeCh to "Pinpad-7", woken to String(name))
        cb.onCharacteristicWrite(gatt, wakeCh, 0)
        // The wake delay is posted on the BLE looper, whose clock moves only when the test moves it.
        shadowOf(d.looper).idleFor(Duration.ofMillis(2199))
        // After 2199 ms open still waits; one more millisecond, 2200 in all after the confirmed
        // wake write, lets it return.
        assertFalse(opening.isDone)
        shadowOf(d.looper).idleFor(Duration.ofMillis(1))
        val s = opening.get(5, SECONDS)
        assertTrue(s.isOpen)

        changed(readCh, 7, 8, 9)
        val buf = ByteArray(8)
        assertEquals(3, s.read(buf, 5000))
        assertArrayEquals(byteArrayOf(7, 8, 9), buf.copyOf(3))

        val data = ByteArray(40) { it.toByte() }
        val writing = async { s.write(data) }
        // Chunks of 19 bytes: 40 bytes go out as 0..19, 19..38 and 38..40, each only after the one
        // before is confirmed.
        for (r in listOf(0 until 19, 19 until 38, 38 until 40)) {
            val (c, v) = writes.poll(5, SECONDS)!!
            assertEquals(writeCh, c)
            assertArrayEquals(data.sliceArray(r), v)
            // Nothing more is sent within 50 ms while the chunk is unconfirmed.
            assertNull(writes.poll(50, MILLISECONDS))
            assertFalse(writing.isDone)
            cb.onCharacteristicWrite(gatt, writeCh, 0)
        }
        // write returns the byte count only after the last chunk is confirmed.
        assertEquals(40, writing.get(5, SECONDS))
        // The link drops while a chunk waits for its confirmation: the write fails and the socket closes.
        val cut = async { s.write(data) }
        writes.poll(5, SECONDS)!!
        // The drop reaches the code with status 8 while the first chunk is unconfirmed.
        cb.onConnectionStateChange(gatt, 8, STATE_DISCONNECTED)
        assertTrue(assertThrows(ExecutionException::class.java) { cut.get(5, SECONDS) }.cause is IOException)
        assertFalse(s.isOpen)
        s.close()
        // close disconnects; Spy records the shadow's DISCONNECTED answer without forwarding it,
        // and the GATT ends closed.
        assertEquals(STATE_DISCONNECTED, events.last())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test(timeout = 10_000)
    fun bleIsReadyAtOnceWhenPinpadIsOn() {
        device(A2, DEVICE_TYPE_LE, datecs())
        powerCh.value = byteArrayOf(0x31)
        bt().open(A2).close()
        // The pinpad reports 0x31 from the start, so no wake write is made.
        assertTrue(writes.isEmpty())
    }

    @Test
    fun openRejectsMissingAdapterAndMalformedAddress() {
        assertEquals("Invalid Bluetooth address: 00:11", assertThrows(IOException::class.java) { bt().open("00:11") }.message)
        adapter.setEnabled(false)
        assertThrows(IOException::class.java) { bt().open(A1) }
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertThrows(IOException::class.java) { bt().open(A1) }
    }

    @Test(timeout = 10_000)
    fun bleWithoutReadOrWriteInADatecsServiceFailsAndReleasesTheGatt() {
        // One service of the datecs kind lacks the write characteristic; the other has both, but
        // under a different service UUID.
        val cases = mapOf(A2 to datecs(readCh, powerCh), A3 to svc("0000180a-0000-1000-8000-00805f9b34fb", readCh, writeCh))
        for ((addr, service) in cases) {
            device(addr, DEVICE_TYPE_LE, service)
            val e = assertThrows(IOException::class.java) { bt().open(addr) }
            assertTrue(e.message, e.message!!.startsWith("Required BLE characteristics not found"))
            // The GATT was queued before open failed, so poll needs no wait; it must be closed.
            assertTrue(shadowOf(gatts.poll()).isClosed)
        }
    }

    @Test(timeout = 10_000)
    fun dualDeviceIsReachedOverBleWhenClassicFails() {
        // A dual device whose three classic attempts all refuse; BLE then opens with only read and
        // write present.
        val d = device(A3, DEVICE_TYPE_DUAL, datecs(readCh, writeCh)).apply { failing = 3 }
        val s = bt().open(A3)
        assertEquals(3, d.made.size)
        changed(readCh, 42)
        assertEquals(1, s.read(ByteArray(4), 5000))
        s.close()
    }

    @Test(timeout = 10_000)
    fun classicDeviceReportsTheClassicErrorWhenBleFallbackFailsToo() {
        // All classic attempts refuse, and device() without services fails the GATT with status
        // 133.
        device(A1, DEVICE_TYPE_CLASSIC).apply { failing = 3 }
        val e = assertThrows(IOException::class.java) { bt().open(A1) }
        // The reported error is the classic one, from the third attempt, not the BLE one.
        assertEquals("Classic connection failed: refused 2", e.message)
        assertTrue(shadowOf(gatt).isClosed)
    }

    /**
     * Addresses are reused across tests with different device types. SPP is the UUID of the secure
     * and insecure socket attempts, and CCCD is the descriptor every test characteristic carries.
     */
    companion object {
        const val A1 = "00:11:22:33:44:01"
        const val A2 = "00:11:22:33:44:02"
        const val A3 = "00:11:22:33:44:03"
        const val PREFIX = "d839fc3c-84dd-4c36-9126-"
        const val SPP = "00001101-0000-1000-8000-00805f9b34fb"
        val READ: UUID = UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4")
        val WRITE: UUID = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0")
        val POWER: UUID = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd")
        val WAKE: UUID = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
