/*
 * Carries one attached device's vendor id, product id, serial and port count.
 */
package cool.ceapa.fiscool.bridge

data class UsbDeviceInfo(
  val vid: Int,
  val pid: Int,
  val serial: String?,
  val portCount: Int,
)
