package de.quarinex.pos.geraete

/** Was mit den Site-Daten der WebView geschehen soll, je nach aktivem Betrieb.
 *  Ab API 28 gilt [Verzeichnis]: jeder Betrieb bekommt ein eigenes
 *  Web-Datenverzeichnis. Ältere Android-Versionen kennen diese Trennung nicht;
 *  dort bleiben die Daten beim selben Betrieb erhalten ([Behalten]) und werden
 *  bei einem Wechsel geleert ([Leeren]). */
sealed interface Webdatentrennung {
	/**
	 * Behalten and Leeren carry no data. Only Verzeichnis needs the business id.
	 */
	object Behalten : Webdatentrennung
	data class Verzeichnis(val suffix: String) : Webdatentrennung
	object Leeren : Webdatentrennung
}

const val SCHLUESSEL_LETZTER_WEBBETRIEB = "letzterWebBetrieb"
const val API_DATENVERZEICHNIS_JE_BETRIEB = 28

fun webdatentrennung(sdk: Int, aktiverBetrieb: String, letzterBetrieb: String?): Webdatentrennung =
	when {
		// The suffix is the active business id unchanged, so each business keeps its own
		// directory.
		sdk >= API_DATENVERZEICHNIS_JE_BETRIEB -> Webdatentrennung.Verzeichnis(aktiverBetrieb)
		// A null letzterBetrieb never equals the active one, so a first start clears the data.
		letzterBetrieb == aktiverBetrieb -> Webdatentrennung.Behalten
		else -> Webdatentrennung.Leeren
	}
