package de.quarinex.pos.geraete

import kotlinx.serialization.Serializable

/**
 * Mehr Betriebe in einer Oberfläche: je Betrieb ein Profil, dazu die Kennung des aktiven.
 */
@Serializable
data class Profilstand(val profile: List<Profil>, val aktiv: String) {

    /** Das aktive Profil. Fällt auf das erste zurück, falls die Kennung nicht mehr vorkommt. */
    fun aktivesProfil(): Profil = profile.firstOrNull { it.kennung == aktiv } ?: profile.first()

    /**
     * Der Stand ohne [kennung]. Der letzte Betrieb bleibt stehen: ohne Profil gäbe es keinen
     * Server — die Kasse wäre nicht mehr bedienbar. Fällt die aktive Kennung weg, wird das
     * erste verbleibende Profil aktiv.
     */
    fun ohne(kennung: String): Profilstand {
        // Checked on the count before removal, so with a single profile even an unknown kennung
        // throws IllegalArgumentException.
        require(profile.size > 1) { "Der letzte Betrieb laesst sich nicht entfernen — die Kasse haette dann keinen Server und liesse sich nicht mehr bedienen." }
        // An unknown kennung removes nothing, and every profile sharing the kennung is dropped.
        val rest = profile.filterNot { it.kennung == kennung }
        return Profilstand(rest, if (aktiv == kennung) rest.first().kennung else aktiv)
    }
}
