package de.quarinex.pos.geraete

/**
 * The first entry is the fallback in alsServeradresse, so keep it first and the list non-empty.
 */
val SERVERLISTE: List<Servereintrag> = listOf(
    Servereintrag(name = "Produktion", adresse = "https://app.kassenbetrieb.example"),
    Servereintrag(name = "Staging", adresse = "https://staging-app.kassenbetrieb.example"),
)

/** Die gespeicherte Adresse, falls sie in der Liste steht, sonst die des ersten Eintrags. */
fun alsServeradresse(gespeichert: String?): String =
    SERVERLISTE.firstOrNull { it.adresse == gespeichert }?.adresse ?: SERVERLISTE.first().adresse
