package de.quarinex.pos.geraete

import de.quarinex.pos.zvt.leseZvtZiel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Ein **Profil** ist ein fertig eingestelltes Betriebskonto: Server-Adresse, Drucker, Ladegerät,
 * Belegweg und Zahlungsterminal. Die Kasse kennt **mehrere** Profile nebeneinander.
 *
 * @param kennung **eindeutige** Kennung des Profils.
 * @param name von Hand vergebene Bezeichnung.
 * @param serverUrl Adresse der Kasse, gegen die sich dieses Profil verbindet.
 * @param drucker Name des Druckers, „" = kein Drucker.
 * @param ladePin Buchse des Ladegeräts.
 * @param belegweg [BELEGWEG_DRUCKER] oder [BELEGWEG_QR].
 * @param terminal Ziel des Zahlungsterminals oder „" für keines.
 */
@Serializable
data class Profil(
  val kennung: String,
  val name: String,
  val serverUrl: String,
  val drucker: String = "",
  val ladePin: Int = VORGABE_LADEPIN,
  val belegweg: String = BELEGWEG_DRUCKER,
  val terminal: String = ""
) {
  /**
   * Only the name changes; kennung stays as it was, so the profile keeps the key it is stored and
   * selected under.
   */
  fun umbenannt(neuerName: String): Profil = copy(name = neuerName)
}

/** Belegwege eines Profils. */
const val BELEGWEG_DRUCKER = "drucker"
const val BELEGWEG_QR = "qr"

/**
 * ignoreUnknownKeys lets stored text with extra fields still decode instead of falling back to a
 * fresh state.
 */
private val JSON = Json { ignoreUnknownKeys = true }

/**
 * Macht aus einem freien Namen die Kennung, mit der das Profil abgespeichert wird. Ohne Leerzeichen,
 * ohne große Buchstaben, ohne Umlaute, und höchstens 64 Zeichen lang.
 */
fun alsKennung(name: String): String {
  // Example: "Café Süd!" becomes "cafe-sued". Other characters turn into '-', edge dashes are
  // trimmed and runs collapse to one.
  val bereinigt = name.lowercase()
    .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
    .replace("é", "e").replace("è", "e").replace("ê", "e").replace("á", "a").replace("à", "a").replace("â", "a")
    .map { zeichen -> if (zeichen in 'a'..'z' || zeichen in '0'..'9') zeichen else '-' }
    .joinToString("")
    .trim('-')
    .replace(Regex("-+"), "-")
    .take(64)
  // A blank name or one made only of symbols yields "betrieb".
  return bereinigt.ifEmpty { "betrieb" }
}

/** Ein neues Profil mit einer Kennung, die es unter den vorhandenen noch nicht gibt. Hängt sonst eine Zahl an. */
fun neuesProfil(name: String, vorhandene: List<Profil>): Profil {
  val basis = alsKennung(name)
  val belegt = vorhandene.map { it.kennung }.toSet()
  var kennung = basis
  var zähler = 2
  while (kennung in belegt) {
    // Cutting the base to 60 keeps "-" plus a counter up to 999 within 64 characters. Example:
    // "betrieb" taken gives "betrieb-2", then "betrieb-3".
    kennung = basis.take(60) + "-" + zähler
    zähler++
  }
  return Profil(kennung, name.ifBlank { "Betrieb" }, "https://kasse.example")
}

/** Als Text zur Ablage. */
fun alsText(stand: Profilstand): String = JSON.encodeToString(Profilstand.serializer(), stand)

/**
 * Liest den Profilstand wieder aus. `null`, beschädigter Text oder ein Stand ohne Profile ergeben einen
 * frischen Stand.
 */
fun alsProfilstand(text: String?): Profilstand {
  val lesbar = if (text.isNullOrBlank()) null else try { JSON.decodeFromString(Profilstand.serializer(), text) } catch (e: Exception) { null }
  // An empty profile list counts like unreadable text, and the stored aktiv is dropped with it.
  val profile = lesbar?.profile?.takeIf { it.isNotEmpty() } ?: return anfangsstand()
  return Profilstand(
    profile = profile.map { profil ->
      profil.copy(
        serverUrl = alsServeradresse(profil.serverUrl),
        belegweg = if (profil.belegweg == BELEGWEG_QR) BELEGWEG_QR else BELEGWEG_DRUCKER,
        // Nur ein lesbares Terminalziel bleibt stehen, sonst „".
        terminal = profil.terminal.takeIf { leseZvtZiel(it) != null }?.trim().orEmpty()
      )
    },
    aktiv = lesbar.aktiv
  )
}

/** Der Stand eines Gerätes, das noch niemand angemeldet hat: ein einziges Profil „Betrieb". */
fun anfangsstand(): Profilstand {
  val erstes = Profil(kennung = "betrieb", name = "Betrieb", serverUrl = "https://kasse.example")
  return Profilstand(profile = listOf(erstes), aktiv = erstes.kennung)
}

/**
 * Der Stand aus der **alten** Ablage (ein Drucker, ein Pin, eine Server-Adresse), der zu *einem* Profil
 * wird.
 */
fun ausAlterAblage(drucker: String, ladePin: Int, serverUrl: String): Profilstand {
  val erstes = Profil(
    kennung = "betrieb",
    name = "Betrieb",
    serverUrl = alsServeradresse(serverUrl),
    drucker = drucker,
    ladePin = ladePin
  )
  return Profilstand(profile = listOf(erstes), aktiv = erstes.kennung)
}
