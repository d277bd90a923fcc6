package de.quarinex.pos.geraete

const val KEIN_EINGEBAUTER_DRUCKER = "dieses Gerät hat keinen eingebauten Drucker"

/**
 * alsDruckziel reads this value as Druckziel.Eingebaut. If the setting is blank and there is no
 * built-in printer, it stays blank and alsDruckziel later throws.
 */
const val ZIEL_EINGEBAUT = "intern:"

/**
 * Übersetzt den Zustandscode des eingebauten Druckers in eine Meldung;
 * null heißt, der Drucker ist bereit.
 *
 * „Firmware nicht fertig aktualisiert“ ist kein Drucker-Defekt und bekommt
 * darum eine eigene Meldung.
 */
fun zustandsbefund(code: Int): String? = when (code) {
    // Both 1 and 8 count as ready, so no message is returned.
    1, 8 -> null
    2 ->
        "der eingebaute Drucker startet gerade — bitte in ein paar Sekunden erneut drucken"
    3 ->
        "der eingebaute Drucker antwortet nicht — bitte das Gerät neu starten; hilft das nicht, " +
            "den Support verständigen"
    4 ->
        "im eingebauten Drucker ist kein Papier — bitte eine neue Rolle einlegen und erneut drucken"
    5 ->
        "der eingebaute Drucker ist zu heiß — bitte kurz abkühlen lassen und erneut drucken"
    6 ->
        "die Druckerklappe ist offen — bitte schließen und erneut drucken"
    7 ->
        "der Abschneider des Druckers klemmt — bitte die Klappe öffnen, das Papier richten und " +
            "erneut drucken"
    9 ->
        "der Drucker findet die Schwarzmarke auf dem Papier nicht — bitte die Papierrolle prüfen"
    505 ->
        KEIN_EINGEBAUTER_DRUCKER
    507 ->
        "die Firmware des Druckers wurde nicht fertig aktualisiert — bitte den Support verständigen"
    else ->
        "der eingebaute Drucker meldet den unbekannten Zustand $code — bitte den Support verständigen"
}

/**
 * Das Ziel, das tatsächlich genutzt wird.
 *
 * Ist die Einstellung leer und hat das Gerät einen eingebauten Drucker, ist
 * dieser das Ziel. Ein gespeichertes Ziel dagegen bleibt unberührt.
 */
fun wirksamerDrucker(eingestellt: String, hatEingebauten: Boolean): String =
    if (eingestellt.isBlank() && hatEingebauten) ZIEL_EINGEBAUT else eingestellt
