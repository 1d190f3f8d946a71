package cool.ceapa.fiscool.bridge

/**
 * Name and address of a Bluetooth device.
 */
data class BluetoothDeviceInfo(val name: String, val address: String)
