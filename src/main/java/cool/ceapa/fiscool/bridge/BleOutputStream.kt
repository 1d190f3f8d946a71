/*
 * Turns blocking OutputStream writes into a series of single-chunk GATT characteristic writes. The
 * series is gated by a lock-guarded in-flight flag that the GATT callback clears through
 * confirmTransmit. close() sets a volatile flag and wakes any waiting writer, so the writer fails
 * instead of waiting for ever.
 */
package cool.ceapa.fiscool.bridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.io.IOException
import java.io.OutputStream

/**
 * [java.io.OutputStream] over a BLE write characteristic.
 *
 * Each write is cut into chunks of [SmartBluetooth.BLE_WRITE_MTU] bytes. Only one GATT write may
 * be in flight, so a chunk is sent only after [confirmTransmit] (called from
 * onCharacteristicWrite) reports that the previous one went out. [flush] waits for the last one.
 */
class BleOutputStream(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic,
) : OutputStream() {

    private val lock = Object()
    private var inFlight = false
    @Volatile
    private var closed = false

    fun confirmTransmit() {
        synchronized(lock) {
            inFlight = false
            lock.notifyAll()
        }
    }

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun write(b: ByteArray, off: Int, len: Int) {
        var pos = off
        while (pos < off + len) {
            // With a chunk size of 19, len 40 from off 0 goes out as [0,19), [19,38), [38,40).
            val end = minOf(pos + SmartBluetooth.BLE_WRITE_MTU, off + len)
            awaitIdle()
            // The flag is raised before writeCharacteristic, so a confirmation arriving on another
            // thread before that call returns is not overwritten and lost.
            synchronized(lock) { inFlight = true }
            characteristic.value = b.copyOfRange(pos, end)
            // A refused write never reaches onCharacteristicWrite, so the flag is cleared here or
            // the next write would wait for ever.
            if (!gatt.writeCharacteristic(characteristic)) {
                confirmTransmit()
                throw IOException("BLE write failed")
            }
            pos = end
        }
    }

    override fun flush() = awaitIdle()

    override fun close() {
        closed = true
        confirmTransmit()
    }

    private fun awaitIdle() {
        synchronized(lock) {
            // The wait has no timeout; only confirmTransmit or close ends it. Once closed, every
            // write and flush throws, even when idle.
            while (inFlight && !closed) lock.wait()
            if (closed) throw IOException("Stream closed")
        }
    }
}
