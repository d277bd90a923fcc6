package de.quarinex.pos.geraete

import de.quarinex.pos.bruecke.GeraetFehlt
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference

// Schreibt Rohbytes ueber TCP an einen Netzdrucker.
object NetzDrucker {

    /** Wirft [GeraetFehlt], wenn der Drucker nicht erreicht wird. */
    @Throws(GeraetFehlt::class)
    fun schreibe(ziel: Druckerziel, bytes: ByteArray) = schreibeMitFrist(ziel, bytes, SCHREIBEN_MS)

    // Wie schreibe, aber mit frei waehlbarer Schreibfrist in Millisekunden.
    @Throws(GeraetFehlt::class)
    internal fun schreibeMitFrist(
        ziel: Druckerziel,
        bytes: ByteArray,
        frist: Int,
    ) {
        // IOException and IllegalArgumentException (thrown by InetSocketAddress for a port outside
        // 0..65535) end as the same GeraetFehlt. IOExceptions rethrown from the writer thread are
        // caught here as well.
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ziel.host, ziel.port), VERBINDEN_MS)
                schreibeUnterAufsicht(socket, bytes, frist, ziel)
            }
        } catch (e: IOException) {
            throw GeraetFehlt(
                "der Drucker unter ${ziel.host}:${ziel.port} hat nicht geantwortet",
            )
        } catch (e: IllegalArgumentException) {
            throw GeraetFehlt(
                "der Drucker unter ${ziel.host}:${ziel.port} hat nicht geantwortet",
            )
        }
    }

    // Schreibt in einem eigenen Faden, damit ein haengendes write() nach
    // der Frist abgebrochen werden kann.
    private fun schreibeUnterAufsicht(
        s: Socket,
        bytes: ByteArray,
        frist: Int,
        ziel: Druckerziel,
    ) {
        // Holds the writer thread's failure so it can be rethrown on the calling thread after the
        // join.
        val schreibfehler = AtomicReference<Throwable?>()
        // Daemon: der Faden haelt den Prozess nicht am Leben.
        val schreiber =
            kotlin.concurrent.thread(name = "velmora-drucker-schreiber", isDaemon = true) {
                try {
                    val strom = s.getOutputStream()
                    strom.write(bytes)
                    strom.flush()
                } catch (fehler: Throwable) {
                    schreibfehler.set(fehler)
                }
            }
        // join(0) would wait forever, so a deadline of zero or less is raised to 1 ms.
        if (!warteAb(schreiber, maxOf(1L, frist.toLong()))) {
            // Das Warten wurde unterbrochen: Socket schliessen und abbrechen.
            schliesseStill(s)
            throw GeraetFehlt(
                "der Druck auf ${ziel.host}:${ziel.port} wurde unterbrochen — " +
                    "bitte am Drucker nachsehen, was schon ausgeworfen wurde, " +
                    "bevor Sie neu drucken",
            )
        }
        // Frist abgelaufen: Socket schliessen, kurz auf den Faden warten
        // und aufgeben.
        if (schreiber.isAlive) {
            // Closing the socket unblocks a write stuck in the writer thread. The short wait gives
            // the thread time to end.
            schliesseStill(s)
            warteAb(schreiber, ABBRUCH_MS)
            throw GeraetFehlt(
                "der Drucker unter ${ziel.host}:${ziel.port} hat den Bon nicht " +
                    "vollstaendig angenommen — bitte am Drucker nachsehen, was " +
                    "schon ausgeworfen wurde, bevor Sie neu drucken",
            )
        }
        // An IOException from the writer becomes GeraetFehlt in schreibeMitFrist. Other throwables
        // pass through unchanged.
        schreibfehler.get()?.let { throw it }
    }

    // false, wenn das Warten unterbrochen wurde.
    private fun warteAb(faden: Thread, dauerMs: Long): Boolean = try {
        faden.join(dauerMs)
        true
    } catch (e: InterruptedException) {
        // join cleared the interrupt flag, so it is set again for callers further up.
        Thread.currentThread().interrupt()
        false
    }

    private fun schliesseStill(s: Socket) {
        try {
            // Errors while closing are dropped because the caller is about to throw its own
            // GeraetFehlt.
            s.close()
        } catch (ignoriert: IOException) {
        }
    }

    /** Prueft, ob sich der Drucker binnen [PROBE_MS] verbinden laesst. */
    fun erreichbar(ziel: Druckerziel): Boolean =
        try {
            // Only connects and closes; no bytes reach the printer.
            Socket().use { it.connect(InetSocketAddress(ziel.host, ziel.port), PROBE_MS) }
            true
        } catch (ignoriert: IOException) {
            false
        } catch (ignoriert: IllegalArgumentException) {
            false
        }
}

// Impuls an die Kassenlade (ESC p), an Anschluss 5 oder sonst an Anschluss 2.
fun ladeImpuls(pin: Int): ByteArray = byteArrayOf(
    0x1B, 0x70,
    (if (pin == LADEPIN_ANSCHLUSS_5) 1 else 0).toByte(),
    25,
    -6,
)

/**
 * Applies to the write alone, after the connect has used up to VERBINDEN_MS. A hanging print can
 * fail only after about 9.5 s: 3 s connect, 6 s write and ABBRUCH_MS.
 */
const val SCHREIBEN_MS = 6_000
const val VERBINDEN_MS = 3_000

const val PROBE_MS = 2_000

/**
 * How long the writer thread is given to end after its socket is closed.
 */
private const val ABBRUCH_MS = 500L
