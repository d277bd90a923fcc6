package de.quarinex.pos.geraete

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import de.quarinex.pos.bruecke.Druckerfunde

import java.util.concurrent.ConcurrentLinkedQueue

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

        val nacheinander = gefunden.toList()
        // Dienste mit gleichem Namen und Typ werden zusammengefasst.
        val ketten = nacheinanderAufgeloest(
            elemente = nacheinander,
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
        return alsDruckerfunde(ketten)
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
