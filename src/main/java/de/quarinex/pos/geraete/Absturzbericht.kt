package de.quarinex.pos.geraete

import java.io.PrintWriter
import java.io.StringWriter

/** Dateiname, unter dem der letzte Absturz abgelegt wird. */
const val ABSTURZ_DATEI = "letzter-absturz.txt"

/** Obergrenze für die Länge des Berichts. */
private const val HOECHSTENS_ZEICHEN = 6000

/**
 * Der Absturzbericht als Text: Kopfzeile mit Fassung, Gerät, Android und Faden,
 * darunter die Stapelspur samt verursachter Ausnahmen; zu lange Berichte werden gekürzt.
 */
fun alsAbsturzbericht(fehler: Throwable, fassung: String, geraet: String, android: String,
                      faden: String): String {
    // printStackTrace also writes the cause chain, so nested exceptions appear in the report.
    val bericht = StringWriter().also { fehler.printStackTrace(PrintWriter(it)) }.toString()
    val volltext = "Quarinex POS $fassung · $geraet · Android $android · Faden $faden\n\n" + bericht
    // The cut keeps the header, and the marker is appended beyond the 6000-character limit.
    return if (volltext.length > HOECHSTENS_ZEICHEN) volltext.take(HOECHSTENS_ZEICHEN) + "\n… gekürzt"
    else volltext
}
