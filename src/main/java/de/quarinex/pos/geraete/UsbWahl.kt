package de.quarinex.pos.geraete

const val KLASSE_DRUCKER = 7

/**
 * Wählt den anzusteuernden Drucker. Ist er festgelegt, zählt genau dieses Gerät –
 * fehlt es, endet die Suche ohne Fund; sonst gilt das erste Gerät mit einer
 * Schnittstelle der Druckerklasse.
 */
fun waehleUsbDrucker(angeschlossen: List<UsbGeraetezeile>, vid: Int?, pid: Int?): UsbGeraetezeile? {
	// The filter runs first, so a device fixed by vid and pid still has to offer a printer-class
	// interface.
	val drucker = angeschlossen.filter { KLASSE_DRUCKER in it.schnittstellenklassen }
	// Both ids must be set to pin a device. If either is null, the first printer found is used.
	return if (vid != null && pid != null) drucker.firstOrNull { it.vid == vid && it.pid == pid }
	else drucker.firstOrNull()
}

fun alsUsbFund(g: UsbGeraetezeile): Druckerzeile = Druckerzeile(
	bezeichnung = "%s   USB %04x:%04x".format(g.name, g.vid, g.pid),
	ziel = "usb:%04x:%04x".format(g.vid, g.pid),
)
