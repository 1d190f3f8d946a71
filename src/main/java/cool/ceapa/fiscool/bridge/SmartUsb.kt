/*
 * Finds attached USB devices through Android's UsbManager and opens one as a serial port. open
 * picks a driver by looking up the packed vendor/product key in several sorted id tables in a
 * fixed order, and falls back to any CDC data interface. It then runs the driver's setup calls and
 * wraps the connection and driver in a SmartUsbPort. Permission must already be granted;
 * hasPermission can check this first.
 */
package cool.ceapa.fiscool.bridge

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import driver.CdcDataSerialDriver
import driver.InterfaceZeroSerialDriver
import driver.PrimarySerialDriver
import driver.SecondarySerialDriver
import driver.SerialDriver
import driver.TertiarySerialDriver
import lookup.InterfaceZeroIds
import app.lookup.LookupTable
import lookup.SecondaryIds
import lookup.TertiaryIds
import usb.DeviceIds

class SmartUsb(private val context: Context) {

    /**
     * Matches on vendor and product id only, so serial is ignored and the first match wins; it
     * throws rather than returning false when no device matches.
     */
    fun hasPermission(vid: Int, pid: Int, serial: String?): Boolean {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val dev = usb.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
            ?: throw RuntimeException("USB device not found (disconnected or not plugged in)")
        return usb.hasPermission(dev)
    }
  fun listDevices(): List<UsbDeviceInfo> {
    val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
      ?: throw RuntimeException("USB_SERVICE is not available on this device")

    val deviceMap = usb.deviceList ?: emptyMap()
    Log.i("SmartUsb", "Scanning ${deviceMap.size} USB devices...")

    val out = mutableListOf<UsbDeviceInfo>()
    for (dev in deviceMap.values) {
      // Serial is always null and port count always 1, in line with open accepting only portIndex
      // 0.
      out.add(UsbDeviceInfo(dev.vendorId, dev.productId, null, 1))
      Log.i("SmartUsb", "USB dev VID=0x${dev.vendorId.toString(16)}, PID=0x${dev.productId.toString(16)}")
    }

    Log.i("SmartUsb", "USB scan complete: ${out.size} device(s)")
    return out
  }

  fun open(
    vid: Int,
    pid: Int,
    serial: String?,
    portIndex: Int,
    baudRate: Int,
  ): SmartUsbPort {
    // Only portIndex 0 is supported on Android.
    if (portIndex != 0) {
      throw IllegalArgumentException("This implementation supports a single port per device on Android (got p$portIndex)")
    }

    val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // With two identical devices attached, the first one in deviceList is opened, since serial is
    // not compared.
    val dev = usb.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
      ?: throw RuntimeException("USB Device $vid:$pid not found")

    if (!usb.hasPermission(dev)) {
      throw SecurityException("No permission for USB device $vid:$pid")
    }

    // From here on, conn must be closed on each failure path, as the null-driver and failed-open
    // branches below do.
    val conn = usb.openDevice(dev) ?: throw RuntimeException("Failed to open USB device connection")

    // 1) Look the device up in sorted id tables by its packed vendor/product key
    val key = DeviceIds.pack(dev.vendorId, dev.productId)
    // binarySearch needs sortedValues in ascending order; an index of zero or more means the key
    // is present.
    val inPrimaryTable = LookupTable.sortedValues.binarySearch(key) >= 0

    // Device 0x04D8:0x000A with a vendor-specific interface also uses the primary driver
    val hasVendorInterface = (
        dev.vendorId == 0x04D8 && dev.productId == 0x000A &&
            (0 until dev.interfaceCount).any { idx ->
          val itf = dev.getInterface(idx)
          // The subclass is also compared against the vendor-specific class constant, and the
          // protocol must be 0.
          itf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
            itf.interfaceSubclass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
            itf.interfaceProtocol == 0x00
        }
        )

    // The first matching branch wins, so a key listed in several tables gets the earliest driver.
    val driver: SerialDriver? = when {
      // 2) Tables are checked in order of precedence
      inPrimaryTable || hasVendorInterface -> PrimarySerialDriver(dev, conn)

      SecondaryIds.sortedValues.binarySearch(key) >= 0 -> SecondarySerialDriver(dev, conn)

      TertiaryIds.sortedValues.binarySearch(key) >= 0 -> TertiarySerialDriver(dev, conn)

      // Built from the connection alone and bound to interface 0, with every line and read/write
      // flag set to false.
      InterfaceZeroIds.sortedValues.binarySearch(key) >= 0 -> InterfaceZeroSerialDriver(conn).also {
        it.dtrEnabled = false
        it.rtsEnabled = false
        it.breakEnabled = false
        it.flowControlEnabled = false
        it.readStarted = false
        it.writeStarted = false
        it.usbInterface = dev.getInterface(0)
      }

      else -> {
        // 3) Fallback: any interface of the CDC data class 0x0A
        var hasCdcData = false
        for (i in 0 until dev.interfaceCount) {
          if (dev.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
            hasCdcData = true
            break
          }
        }
        if (hasCdcData) CdcDataSerialDriver(dev, conn) else null
      }
    }

    if (driver == null) {
      try { conn.close() } catch (e: Exception) {}
      throw RuntimeException("Device ${dev.vendorId}:${dev.productId} is not a supported USB-serial")
    }

    if (!driver.open()) {
      try { conn.close() } catch (e: Exception) {}
      throw RuntimeException("Failed to open serial interface")
    }

    // Minimal port settings
    driver.setBaud(baudRate)
    driver.configure()
    driver.configureFraming()
    driver.configureFlow()
    driver.clearBuffers()

    Log.i("SmartUsb", "Minimal CDC init (DTR=ON, RTS=OFF)")
    driver.setDtr(true)
    driver.setRts(false)
    // Blocks the calling thread for 700 ms after setting DTR and RTS, before the port is returned.
    SystemClock.sleep(700)

    // The returned port holds both the open connection and the driver.
    val out = SmartUsbPort(conn, driver)
    Log.i("SmartUsb", "CDC init complete (DTR=ON, RTS=OFF) @ $baudRate")

    return out
  }
}
