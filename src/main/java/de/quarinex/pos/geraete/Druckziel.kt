package de.quarinex.pos.geraete

import de.quarinex.pos.bruecke.GeraetFehlt

/** Wohin ein Bon geht: an den eingebauten Drucker, an einen USB-Drucker oder an einen Netzdrucker. */
sealed interface Druckziel {
    object Eingebaut : Druckziel
    /** Ohne [vid] und [pid] gilt der erste angeschlossene Drucker. */
    data class Usb(val vid: Int?, val pid: Int?) : Druckziel
    data class Netz(val ziel: Druckerziel) : Druckziel
}

private const val PRAEFIX_NETZ = "net"
private const val PRAEFIX_USB = "usb"
private const val PRAEFIX_EINGEBAUT = "intern"

/**
 * Wandelt die Einstellung in ein Ziel. Leere Einstellung ist ein Fehler und
 * keine stille Vorgabe.
 */
fun alsDruckziel(roh: String?): Druckziel {
    // Null and whitespace-only input both end up empty here, so they raise the error instead of
    // picking a default.
    val wert = roh?.trim().orEmpty()
    if (wert.isEmpty()) {
        throw GeraetFehlt("kein Drucker konfiguriert")
    }

    // Eingebaut zuerst: „intern“ ist kein USB-Gerät und kein Host:Port.
    if (wert == PRAEFIX_EINGEBAUT || wert.startsWith("$PRAEFIX_EINGEBAUT:")) {
        // "intern" and "intern:" leave nothing behind; anything after the colon, such as
        // "intern:x", is rejected.
        val rest = wert.removePrefix(PRAEFIX_EINGEBAUT).removePrefix(":")
        if (rest.isNotBlank()) {
            throw GeraetFehlt(
                "„$wert“ ist keine lesbare Angabe — der eingebaute Drucker heißt " +
                    "schlicht „$PRAEFIX_EINGEBAUT:“",
            )
        }
        return Druckziel.Eingebaut
    }

    // „usb“ allein oder „usb:“ meint den angeschlossenen Drucker, „usb:hersteller:modell“ einen bestimmten.
    if (wert == PRAEFIX_USB || wert.startsWith("$PRAEFIX_USB:")) {
        val rest = wert.removePrefix(PRAEFIX_USB).removePrefix(":")
        if (rest.isBlank()) {
            return Druckziel.Usb(vid = null, pid = null)
        }
        // "usb:04b8:0202" splits into exactly two parts; one part or a third colon is rejected.
        val teile = rest.split(":")
        if (teile.size != 2) {
            throw GeraetFehlt(
                "„$wert“ ist keine lesbare USB-Angabe — erwartet wird „$PRAEFIX_USB:“ für den " +
                    "angeschlossenen Drucker oder „$PRAEFIX_USB:hersteller:modell“",
            )
        }
        val vid = alsKennzahl(teile[0]) ?: throw GeraetFehlt(usbUnlesbar(wert, teile[0]))
        val pid = alsKennzahl(teile[1]) ?: throw GeraetFehlt(usbUnlesbar(wert, teile[1]))
        return Druckziel.Usb(vid, pid)
    }

    // Anything without the "usb" or "intern" prefix goes to network parsing, including
    // "usbdrucker".
    return Druckziel.Netz(alsDruckerziel(wert))
}

/**
 * Liest einen Netzdrucker: „net:adresse:9100“ oder „adresse:9100“. Der Port steht hinter dem
 * letzten Doppelpunkt, so bleibt auch eine IPv6-Adresse lesbar.
 */
fun alsDruckerziel(text: String): Druckerziel {
    val rest = text.trim().removePrefix("$PRAEFIX_NETZ:")
    val host = rest.substringBeforeLast(":", "")
    val port = rest.substringAfterLast(":", "").toIntOrNull()
    if (host.isBlank() || port == null || port !in 1..65535) {
        throw GeraetFehlt(
            "„$text“ ist keine lesbare Druckeradresse — erwartet wird „$PRAEFIX_NETZ:adresse:9100“",
        )
    }
    return Druckerziel(host, port)
}

/**
 * Menschenlesbare Zielangabe für Statusmeldungen.
 */
fun alsAnzeige(ziel: Druckziel): String = when (ziel) {
    is Druckziel.Eingebaut -> "dem eingebauten Drucker"
    is Druckziel.Usb -> {
        // Ohne Herstellerkennung gibt es keine Zahlen anzuzeigen.
        val vid = ziel.vid ?: return "dem angeschlossenen USB-Drucker"
        // A vendor ID without a product ID never comes from alsDruckziel; the product ID would
        // show as 0000.
        val pid = ziel.pid ?: 0
        "dem USB-Drucker %04x:%04x".format(vid, pid)
    }
    is Druckziel.Netz -> "${ziel.ziel.host}:${ziel.ziel.port}"
}

/** Eine lesbare Kennung von Hand. Der häufige Reflex „0x04b8" darf nicht weh tun. */
private fun alsKennzahl(text: String): Int? {
    val roh = text.removePrefix("0x").removePrefix("0X")
    if (roh.isEmpty()) return null
    // This check keeps out the signs "+" and "-", which toIntOrNull(16) would accept. For example,
    // "0x04b8" becomes 1208.
    if (!roh.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
    return roh.toIntOrNull(16)
}

private fun usbUnlesbar(text: String, teil: String): String =
    "in „$text“ ist „$teil“ keine USB-Kennung — erwartet werden vier Hexadezimalstellen, " +
        "etwa 04b8"
