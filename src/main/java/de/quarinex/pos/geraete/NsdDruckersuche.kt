package de.quarinex.pos.geraete

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import de.quarinex.pos.bruecke.Druckerfund
import de.quarinex.pos.bruecke.Druckerfunde

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Findet Drucker im LAN per mDNS/DNS-SD über [NsdManager]. Für jede der [DIENSTARTEN] läuft eine Discovery; nach
 * einem festen Scan-Fenster werden alle Discoveries gestoppt und die gefundenen Dienste nacheinander aufgelöst
 * ([nacheinanderAufgeloest]), da parallele Auflösungen nicht erlaubt sind.
 */
class NsdDruckersuche(private val nsd: NsdManager) {

    /** Blockiert bis zum Ende des Scan-Fensters und der Auflösungen. */
    fun suche(): Druckerfunde {
        // onServiceFound runs on NsdManager's callback threads while this thread sleeps, so the
        // queue must be thread-safe.
        val gefunden = ConcurrentLinkedQueue<NsdServiceInfo>()
        val listener = ArrayList<NsdManager.DiscoveryListener>()
        for (dienstart in DIENSTARTEN) {
            // Each service type gets its own listener, because NsdManager rejects a listener that
            // is already in use.
            val l = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) { gefunden.add(info) }
                override fun onDiscoveryStarted(dienstart: String) {}
                override fun onDiscoveryStopped(dienstart: String) {}
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onStartDiscoveryFailed(dienstart: String, fehler: Int) {}
                override fun onStopDiscoveryFailed(dienstart: String, fehler: Int) {}
            }
            listener.add(l)
            try {
                nsd.discoverServices(dienstart, NsdManager.PROTOCOL_DNS_SD, l)
            } catch (e: Exception) {
                listener.remove(l) // ohne laufende Discovery gibt es nichts zu stoppen
            }
        }

        // Fixed 3000 ms scan window; services reported later are not collected.
        val ausgeschlafen = schlafeAb(3000L)
        // Fehler beim Stoppen einzelner Discoveries sind unschädlich.
        for (l in listener) {
            try {
                // Stopping happens before the interrupt check, so no discovery keeps running after
                // an interrupted sleep.
                nsd.stopServiceDiscovery(l)
            } catch (e: Exception) {
            }
        }
        // When interrupted, nothing is resolved and the result is empty; the interrupt flag stays
        // set for the caller.
        if (!ausgeschlafen) return alsDruckerfunde(emptyList())

        // Dienste mit gleichem Namen und Typ werden zusammengefasst.
        val aufgeloest = nacheinanderAufgeloest(
            elemente = gefunden.toList(),
            kategorie = { info -> (info.serviceName ?: "") to info.serviceType },
        ) { info, fertig ->
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, fehler: Int) =
                    fertig(alsAufloesung(fehler))

                override fun onServiceResolved(info: NsdServiceInfo) {
                    // A missing host becomes an empty string, so the service is still listed.
                    val host = info.host?.hostAddress ?: ""
                    fertig(Aufloesung.Fund(Dienstfund(info.serviceName ?: "", host, info.port)))
                }
            })
        }
        return alsDruckerfunde(aufgeloest)
    }

    /**
     * Schläft [ms] Millisekunden; meldet, ob der Schlaf bis zum Ende durchlief (true) oder unterbrochen wurde
     * (false, mit wiederhergestelltem Unterbrechungs-Flag).
     */
    private fun schlafeAb(ms: Long): Boolean = try {
        Thread.sleep(ms); true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt(); false
    }
}

/** Die DNS-SD-Dienstarten von Druckern, die rohe Bytes über TCP annehmen (Port 9100). */
val DIENSTARTEN = listOf("_pdl-datastream._tcp")

/** Längstes Warten auf eine einzelne Auflösung. */
private const val AUFLOESEN_MS = 3_000L

/** So oft wird eine Auflösung wiederholt, solange NsdManager „besetzt“ meldet. */
private const val BESETZT_VERSUCHE = 5

private const val BESETZT_PAUSE_MS = 200L

/**
 * Löst [elemente] nacheinander auf: [loese] startet eine Auflösung und meldet ihr Ende über
 * `fertig`. Elemente derselben [kategorie] zählen einmal, „besetzt“ wird nach einer Pause erneut
 * versucht, und jedes Warten endet spätestens nach [wartezeitMs]. Eine Unterbrechung beendet die
 * Reihe mit dem, was bis dahin gefunden war.
 */
fun <T, K> nacheinanderAufgeloest(
    elemente: List<T>,
    kategorie: (T) -> K,
    wartezeitMs: Long = AUFLOESEN_MS,
    loese: (element: T, fertig: (Aufloesung) -> Unit) -> Unit,
): List<Dienstfund> {
    val funde = ArrayList<Dienstfund>()
    for (element in elemente.distinctBy(kategorie)) {
        var versuch = 0
        while (true) {
            val antwort = CountDownLatch(1)
            var ergebnis: Aufloesung = Aufloesung.Nichts
            try {
                loese(element) { a -> if (antwort.count > 0L) { ergebnis = a; antwort.countDown() } }
            } catch (e: Exception) {
                antwort.countDown()
            }
            val stand = try {
                if (antwort.await(wartezeitMs, TimeUnit.MILLISECONDS)) Wartestand.GEANTWORTET else Wartestand.ABGELAUFEN
            } catch (e: InterruptedException) {
                Wartestand.UNTERBROCHEN
            }
            if (stand == Wartestand.UNTERBROCHEN) {
                Thread.currentThread().interrupt()
                return funde
            }
            val a = ergebnis
            if (stand == Wartestand.GEANTWORTET && a is Aufloesung.Fund) funde.add(a.dienst)
            // Nur „besetzt“ wird wiederholt, höchstens BESETZT_VERSUCHE Mal; alles andere schließt das Element ab.
            if (stand != Wartestand.GEANTWORTET || a != Aufloesung.Besetzt || ++versuch >= BESETZT_VERSUCHE) break
            try {
                Thread.sleep(BESETZT_PAUSE_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return funde
            }
        }
    }
    return funde
}

/** NsdManagers „schon aktiv“ heißt: später erneut versuchen; jeder andere Fehler: nichts gefunden. */
fun alsAufloesung(fehlercode: Int): Aufloesung =
    if (fehlercode == NsdManager.FAILURE_ALREADY_ACTIVE) Aufloesung.Besetzt else Aufloesung.Nichts

/** Die aufgelösten Dienste als Netzfunde; ihr Ziel liest [alsDruckziel] als Netzdrucker. */
fun alsDruckerfunde(dienste: List<Dienstfund>): Druckerfunde =
    Druckerfunde(
        lokal = emptyList(),
        netz = dienste.map { Druckerfund(it.name, it.adresse, it.port, "net:${it.adresse}:${it.port}") },
    )
