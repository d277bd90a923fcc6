package de.quarinex.pos.geraete

import de.quarinex.pos.gehoertZurKasse
import de.quarinex.pos.startAdresse

/**
 * Adresse, die das Kundendisplay zeigt: die Startadresse mit `?ansicht=kunde`.
 */
fun kundendisplayAdresse(serverUrl: String?): String =
    startAdresse(serverUrl) + "?ansicht=kunde"

/**
 * Seiten, die nur auf den Hauptbildschirm gehören und das Kundendisplay
 * ausschließen.
 */
val BEDIENERSEITEN = listOf("/login", "/change-password")

/**
 * Das Kundendisplay darf nur gezeigt werden, wenn die Adresse zur Kasse gehört
 * und keine Bedienerseite ist.
 */
fun darfKundendisplayZeigen(adresse: String?, serverUrl: String): Boolean =
    adresse != null &&
        gehoertZurKasse(adresse, serverUrl) &&
        BEDIENERSEITEN.none { adresse.contains(it, ignoreCase = true) }

/**
 * Wählt unter den Nebenschirmen mit gültiger Größe den mit der kleinsten
 * Kennung; ohne solchen Schirm null.
 */
fun waehleKundenschirm(schirme: List<Schirm>): Schirm? =
    schirme
        .filter { !it.istHauptschirm && it.breite > 0 && it.hoehe > 0 }
        .minByOrNull { it.kennung }
