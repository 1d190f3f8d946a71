/*
 * Opens a byte-stream connection to a Bluetooth device by MAC address, using either classic RFCOMM
 * serial sockets or a BLE GATT link, and lists bonded devices. open checks the adapter and
 * address, cancels discovery, then chooses openClassic, openBle or both based on the reported
 * device type, and each returns a SmartBluetoothSocket. openBle runs an asynchronous GATT callback
 * state machine on its own HandlerThread. It blocks the caller on a latch until that machine
 * reaches the ready state or records an error. Both open paths block the calling thread, the BLE
 * one for up to 30 seconds.
 */
package cool.ceapa.fiscool.bridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds only the default adapter and the context, so each open call builds an independent
 * connection with its own socket, GATT object or thread.
 */
class SmartBluetooth(private val context: Context) {
    companion object {
        private const val TAG = "SmartBluetooth"
        /**
         * These characteristic UUIDs are matched inside any service whose UUID starts with
         * BLE_SERVICE_PREFIX. Incoming data arrives by notification on the read characteristic and
         * outgoing chunks go to the write characteristic. The power characteristic reports a
         * one-byte status, and the device name is written to the wake characteristic.
         */
        private val BLE_READ_UUID = UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4")
        private val BLE_WRITE_UUID = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0")
        private val BLE_POWER_UUID = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd")
        private val BLE_WAKE_UUID = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0")
        /**
         * Compared with startsWith against UUID.toString(), which yields lowercase hex, so this
         * prefix has to stay lowercase to match.
         */
        private const val BLE_SERVICE_PREFIX = "d839fc3c-84dd-4c36-9126-"
        internal const val BLE_WRITE_MTU = 19
    }

    /**
     * Null on hardware without Bluetooth, and both listDevices and open check for that before use.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * The standard Serial Port Profile UUID, used by the secure and the insecure RFCOMM attempts.
     */
    private val SPP_UUID  = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Opens a BLE GATT connection to the given device, discovers Datecs BLE
     * services, handles pinpad wake-up if needed, and returns a
     * [SmartBluetoothSocket] backed by the BLE GATT characteristics.
     */
    private fun openBle(device: BluetoothDevice): SmartBluetoothSocket {
        Log.i(TAG, "Attempting BLE GATT connection to ${device.address}...")

        // Either becomeReady or fail counts this down, and only the first countDown releases the
        // waiting caller. The values in bleError, bleIn and bleOut are written on the BLE thread
        // and read by the caller only after await returns, which orders those writes before the
        // reads.
        val latch = CountDownLatch(1)
        var bleError: IOException? = null
        var bleIn: BleInputStream? = null
        var bleOut: BleOutputStream? = null

        // Dedicated background thread for the BLE connection handler.
        val bleThread = HandlerThread("SmartBLE-${device.address}").also { it.start() }
        // Delivers the GATT callbacks on API 26+ and runs the delayed readiness after a wake-up
        // write.
        val handler = Handler(bleThread.looper)

        val callback = object : BluetoothGattCallback() {
            // Example with a power characteristic and the device already on: discovery sets 1, the
            // read descriptor write sets 2, the power descriptor write sets 3, a power read of
            // 0x31 sets 4 and becomeReady sets 6. Without a power characteristic the path goes
            // straight from 1 to 6.
            var state = 0 // 0=init, 1=read_notify, 2=pwr_notify, 3=pwr_read, 4=pwr_known, 5=wake_wait, 6=ready
            var readChar: BluetoothGattCharacteristic? = null
            var writeChar: BluetoothGattCharacteristic? = null
            var powerChar: BluetoothGattCharacteristic? = null
            var wakeChar: BluetoothGattCharacteristic? = null
            // Set when the initial power read returns 0x30. It is acted on only when a later power
            // notification of 0x31 arrives while state is 4.
            var wakeUpRequired = false

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.i(TAG, "BLE onConnectionStateChange: status=$status newState=$newState")
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "BLE connected, discovering services...")
                    gatt.discoverServices()
                } else {
                    // No write confirmation comes once the link is down, so a waiting write is
                    // released with an error.
                    bleOut?.close()
                    // A state above 0 means discovery succeeded, which selects the message. Once
                    // the socket has been returned, fail only stores an error, because bleError is
                    // read only right after the latch wait.
                    fail(if (state > 0) "BLE disconnected (status=$status)" else "BLE connection failed (status=$status)")
                }
            }

            @SuppressLint("MissingPermission")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                // Data notified before becomeReady is dropped, because bleIn is still null until
                // then.
                if (characteristic == readChar) {
                    bleIn?.appendData(characteristic.value)
                    return
                }
                if (characteristic == powerChar) {
                    @Suppress("DEPRECATION")
                    val status = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0
                    )!!
                    Log.i(TAG, "BLE power changed: 0x${Integer.toHexString(status)}")
                    // This only acts in state 4, after the initial read. If a wake-up is pending
                    // and a wake characteristic exists, it writes the device name, falling back to
                    // a fixed name when the name is null or not permitted, and waits in state 5.
                    // Otherwise the link becomes ready.
                    if (status == 0x31 && state == 4) {
                        if (wakeUpRequired && wakeChar != null) {
                            val name = try { gatt.device.name ?: "FisCool" } catch (_: SecurityException) { "FisCool" }
                            Log.i(TAG, "BLE waking up device: $name")
                            @Suppress("DEPRECATION")
                            wakeChar!!.setValue(name)
                            gatt.writeCharacteristic(wakeChar!!)
                            state = 5
                            wakeUpRequired = false
                        } else {
                            becomeReady(gatt)
                        }
                    }
                }
            }

            @SuppressLint("MissingPermission")
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("BLE service discovery failed (status=$status)")
                    return
                }
                Log.i(TAG, "BLE services discovered")
                // Characteristics are collected across every matching service, so a later match
                // overwrites an earlier one with the same UUID.
                for (svc in gatt.services) {
                    if (svc.uuid.toString().startsWith(BLE_SERVICE_PREFIX)) {
                        Log.i(TAG, "Found Datecs BLE service: ${svc.uuid}")
                        for (ch in svc.characteristics) {
                            when (ch.uuid) {
                                BLE_READ_UUID -> readChar = ch
                                BLE_WRITE_UUID -> writeChar = ch
                                BLE_POWER_UUID -> powerChar = ch
                                BLE_WAKE_UUID -> wakeChar = ch
                            }
                        }
                    }
                }
                // Power and wake are optional, but reading and writing cannot work without these
                // two.
                if (readChar == null || writeChar == null) {
                    fail("Required BLE characteristics not found (read=${readChar != null}, write=${writeChar != null})")
                    return
                }
                state = 1
                gatt.setCharacteristicNotification(readChar!!, true)
                // The first descriptor is taken as the one that switches notifications on.
                val readDesc = readChar!!.descriptors.firstOrNull()
                if (readDesc != null) {
                    @Suppress("DEPRECATION")
                    readDesc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(readDesc)
                } else {
                    fail("Read characteristic has no descriptors for notification")
                }
            }

            @SuppressLint("MissingPermission")
            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("BLE descriptor write failed (status=$status)")
                    return
                }
                // Both descriptor writes end in this callback, so state tells them apart. Each
                // GATT request starts only after the previous one completes, because the stack
                // handles one outstanding operation at a time.
                when (state) {
                    1 -> {
                        Log.i(TAG, "BLE read notifications enabled")
                        // With no power characteristic, or one with no descriptor, the link
                        // becomes ready without checking power.
                        powerChar?.let { pc ->
                            state = 2
                            gatt.setCharacteristicNotification(pc, true)
                            val pwDesc = pc.descriptors.firstOrNull()
                            if (pwDesc != null) {
                                @Suppress("DEPRECATION")
                                pwDesc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                gatt.writeDescriptor(pwDesc)
                            } else {
                                becomeReady(gatt)
                            }
                        } ?: becomeReady(gatt)
                    }
                    2 -> {
                        Log.i(TAG, "BLE power notifications enabled, reading power state...")
                        state = 3
                        // powerChar is non-null here because state 2 is only set inside the let
                        // block above.
                        gatt.readCharacteristic(powerChar!!)
                    }
                }
            }

            @SuppressLint("MissingPermission")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // A failed read leaves state at 3 until the timeout or a disconnect. Any
                // successful value sets state 4, so a later 0x31 notification can still finish
                // setup.
                if (characteristic == powerChar && status == BluetoothGatt.GATT_SUCCESS) {
                    @Suppress("DEPRECATION")
                    val intStatus = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0
                    )!!
                    Log.i(TAG, "BLE power status: 0x${Integer.toHexString(intStatus)}")
                    state = 4
                    if (intStatus == 0x31) {
                        becomeReady(gatt)
                    } else if (intStatus == 0x30) {
                        Log.i(TAG, "BLE pinpad is OFF, wake-up required")
                        wakeUpRequired = true
                    }
                }
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                if (characteristic == wakeChar && state == 5) {
                    Log.i(TAG, "BLE wake-up written, waiting for device to start...")
                    // The 2200 ms delay gives the woken device time to start before readiness is
                    // signalled. The delayed call runs on the BLE handler thread.
                    handler.postDelayed({ becomeReady(gatt) }, 2200)
                } else if (characteristic == writeChar) {
                    // Signal the writing thread that the write completed
                    // so it can send the next chunk.
                    bleOut?.confirmTransmit()
                }
            }

            private fun becomeReady(gatt: BluetoothGatt) {
                state = 6
                bleIn = BleInputStream()
                // writeChar cannot be null here, because becomeReady is reachable only after the
                // check following discovery.
                bleOut = BleOutputStream(gatt, writeChar!!)
                Log.i(TAG, "BLE connection ready")
                latch.countDown()
            }

            private fun fail(msg: String) {
                bleError = IOException(msg)
                latch.countDown()
            }
        }

        // API 26+ accepts the Handler directly; older versions post
        // connectGatt onto the BLE thread.
        val gatt: BluetoothGatt?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt = device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK,
                handler,
            )
        } else {
            // Below API 26, connectGatt runs on the BLE thread and the caller waits up to 5
            // seconds. If the call has not finished by then, result stays null and the null check
            // below throws.
            var result: BluetoothGatt? = null
            val connLatch = CountDownLatch(1)
            handler.post {
                @Suppress("DEPRECATION")
                result = device.connectGatt(context, false, callback)
                connLatch.countDown()
            }
            connLatch.await(5, TimeUnit.SECONDS)
            gatt = result
        }

        if (gatt == null) {
            bleThread.quitSafely()
            throw IOException("Failed to initiate BLE GATT connection")
        }

        // This single 30-second limit covers discovery, notification setup, the power read and the
        // 2.2 s wake delay.
        if (!latch.await(30, TimeUnit.SECONDS)) {
            gatt.disconnect()
            gatt.close()
            bleThread.quitSafely()
            throw IOException("BLE connection timed out (30s)")
        }

        // Check for error stored by callback
        if (bleError != null) {
            gatt.disconnect()
            gatt.close()
            bleThread.quitSafely()
            throw bleError!!
        }

        Log.i(TAG, "BLE GATT connected to ${device.address}")
        // The socket takes over the GATT object and the thread. On the failure paths above, this
        // method closes them itself.
        return SmartBluetoothSocket(
            bleIn!!,
            bleOut!!,
            gatt,
            bleThread,
        )
    }

    /**
     * Opens a classic RFCOMM (SPP) connection to the given device.
     * Tries a secure SPP socket first, then an insecure one, then a
     * reflection-based socket on channel 1.
     */
    @Throws(IOException::class)
    private fun openClassic(device: BluetoothDevice): SmartBluetoothSocket {
        Log.i(TAG, "Attempting classic connection to ${device.address}...")
        // One variable is reused across all three attempts, and each failed socket is closed
        // before the next attempt so no half-open socket remains.
        var socket: BluetoothSocket? = null

        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            Log.i(TAG, "Connected to ${device.address} using standard SPP")
        } catch (e: Exception) {
            Log.w(TAG, "Standard connection failed: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}

            try {
                Log.i(TAG, "Attempting insecure connection...")
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
                Log.i(TAG, "Connected to ${device.address} using insecure SPP")
            } catch (e2: Exception) {
                Log.w(TAG, "Insecure connection failed: ${e2.message}")
                try { socket?.close() } catch (_: Exception) {}

                try {
                    Log.i(TAG, "Attempting fallback connection (reflection)...")
                    // Looks up the public-by-reflection createRfcommSocket(int) on the device
                    // class and calls it with channel 1, which skips the SDP lookup by UUID.
                    val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    socket = method.invoke(device, 1) as BluetoothSocket
                    socket.connect()
                    Log.i(TAG, "Connected to ${device.address} using fallback")
                } catch (e3: Exception) {
                    Log.e(TAG, "Fallback connection failed: ${e3.message}")
                    try { socket?.close() } catch (_: Exception) {}
                    // Only the last attempt's message ends up in the thrown exception. The first
                    // two are logged only.
                    throw IOException("Classic connection failed: ${e3.message}")
                }
            }
        }
        // Reaching here means one connect call returned without throwing, so socket is set.
        return SmartBluetoothSocket(socket!!)
    }

    /**
     * Lists all paired Bluetooth devices.
     * @return list of device info (name + MAC address).
     */
    @SuppressLint("MissingPermission")
    fun listDevices(): List<BluetoothDeviceInfo> {
        // A missing adapter, a disabled adapter and a denied permission all give an empty list
        // rather than an exception.
        if (adapter == null) {
            Log.e(TAG, "Bluetooth adapter not available")
            return emptyList()
        }

        if (!adapter.isEnabled) {
            Log.w(TAG, "Bluetooth is disabled")
            return emptyList()
        }

        val deviceSet: Set<BluetoothDevice> = try {
            adapter.bondedDevices
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied listing devices: ${e.message}")
            emptySet()
        }

        Log.i(TAG, "Found ${deviceSet.size} paired devices")
        return deviceSet.map { device ->
            val name = try { device.name ?: "Unknown" } catch (_: SecurityException) { "Unknown" }
            BluetoothDeviceInfo(name = name, address = device.address)
        }
    }

    /**
     * Opens a Bluetooth connection to the device at [address]. Automatically
     * detects BLE-only vs classic device type and uses the appropriate
     * transport. If classic fails, tries BLE as a fallback.
     */
    @SuppressLint("MissingPermission")
    fun open(address: String): SmartBluetoothSocket {
        if (adapter == null || !adapter.isEnabled) {
            throw IOException("Bluetooth is not available or enabled")
        }

        val device = try {
            // getRemoteDevice rejects malformed MAC strings with IllegalArgumentException, which
            // is rethrown here as IOException.
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid Bluetooth address: $address")
        }

        // Detect device type
        val deviceType = try { device.type } catch (_: SecurityException) { BluetoothDevice.DEVICE_TYPE_UNKNOWN }
        Log.i(TAG, "Device $address type=$deviceType (CLASSIC=1, LE=2, DUAL=3, UNKNOWN=0)")

        // Log and check bond state
        try {
            // The bond state and UUIDs are only logged, and connecting goes ahead even when the
            // device is not bonded.
            val bondState = device.bondState
            val isBonded = bondState == BluetoothDevice.BOND_BONDED
            if (!isBonded) {
                Log.w(TAG, "Device is NOT PAIRED (Bonded). Connection will likely fail.")
            } else {
                Log.i(TAG, "Device is paired.")
            }

            val uuids = device.uuids
            if (uuids != null) {
                for (u in uuids) {
                    Log.i(TAG, "Device UUID: ${u.uuid}")
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Could not check bond state or UUIDs: ${e.message}")
        }

        // Cancel discovery before connecting
        try {
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
                // Pauses 200 ms after cancelling discovery before connecting. An interruption just
                // ends the pause early.
                try { Thread.sleep(200) } catch (_: InterruptedException) {}
            }
        } catch (_: SecurityException) {}

        // Choose transport based on device type
        return when (deviceType) {
            // BLE-only devices never try classic, so errors from openBle reach the caller
            // directly.
            BluetoothDevice.DEVICE_TYPE_LE -> {
                Log.i(TAG, "Device is BLE-only, using GATT connection")
                openBle(device)
            }
            BluetoothDevice.DEVICE_TYPE_DUAL -> {
                // Dual-mode device: try classic first, then BLE
                Log.i(TAG, "Device is DUAL, trying classic first then BLE")
                // For dual-mode devices a BLE failure propagates as is, and the classic error is
                // only logged.
                try {
                    openClassic(device)
                } catch (e: Exception) {
                    Log.w(TAG, "Classic failed for DUAL device (${e.message}), trying BLE...")
                    openBle(device)
                }
            }
            else -> {
                // Classic, unknown or other type — try classic, then BLE as fallback
                try {
                    openClassic(device)
                } catch (e: Exception) {
                    Log.w(TAG, "Classic failed (${e.message}), trying BLE as fallback...")
                    try {
                        openBle(device)
                    } catch (e2: Exception) {
                        Log.e(TAG, "BLE also failed: ${e2.message}")
                        // Rethrows the classic error rather than the BLE one, so the caller sees
                        // why the preferred transport failed.
                        throw e
                    }
                }
            }
        }
    }
}
