@file:JvmName("WebdatentrennungKt")

package de.quarinex.pos.geraete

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
