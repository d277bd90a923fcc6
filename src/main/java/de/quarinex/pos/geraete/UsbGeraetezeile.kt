/*
 * One attached USB device; waehleUsbDrucker filters these by interface class and vid/pid.
 */
package de.quarinex.pos.geraete

data class UsbGeraetezeile(
	val vid: Int,
	val pid: Int,
	val schnittstellenklassen: List<Int>,
	val name: String,
)
