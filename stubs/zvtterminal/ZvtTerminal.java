// Stand-in for a ZVT card payment terminal (the terminal's side of ZVT over TCP): no terminal can be
// had here. Start without a build: java stubs/zvtterminal/ZvtTerminal.java PORT [CARD_WAIT_MS]
// Tests start it in-process with ZvtTerminal.starte(0, ms). See README, "stubs/".

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ein Terminal auf 127.0.0.1: quittiert jede Nachricht, beantwortet die Registrierung (06 00) mit
 * dem Abschluss, die Autorisierung (06 01) mit Zwischenstatus, Status-Information (Ergebnis 00,
 * der erbetene Betrag, Tracenummer, Terminal-ID, Kartentyp, Belegtext) und Abschluss, und einen
 * Abbruch (06 B0) mit 06 1E. Zwischen Zwischenstatus und Ergebnis wartet es [kartenwarteMs] auf
 * die Karte; ein Abbruch in dieser Zeit beendet die Zahlung.
 */
public class ZvtTerminal {

    static final String TERMINAL_ID = "52500001";
    static final int KARTENTYP_GIROCARD = 5;
    private static final AtomicInteger TRACE = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        long kartenwarteMs = args.length > 1 ? Long.parseLong(args[1]) : 2000;
        ServerSocket server = starte(port, kartenwarteMs);
        System.out.println("ZVT-Terminal lauscht auf 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Lauscht auf [port] (0 = frei) und bedient jede Verbindung in einem eigenen Faden. */
    public static ServerSocket starte(int port, long kartenwarteMs) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread annahme = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> bediene(s, kartenwarteMs), "zvt-terminal-kasse");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "zvt-terminal");
        annahme.setDaemon(true);
        annahme.start();
        return server;
    }

    private static void bediene(Socket s, long kartenwarteMs) {
        try (s) {
            DataInputStream ein = new DataInputStream(s.getInputStream());
            OutputStream aus = s.getOutputStream();
            while (true) {
                byte[][] apdu = lies(ein);
                if (beantworte(apdu, aus)) continue;
                if (ist(apdu, 0x06, 0x01)) autorisiere(s, ein, aus, betrag(apdu[1]), kartenwarteMs);
            }
        } catch (IOException e) {
            // Die Kasse hat aufgelegt.
        }
    }

    /** Quittiert und beantwortet alles außer der Autorisierung; true, wenn damit erledigt. */
    private static boolean beantworte(byte[][] apdu, OutputStream aus) throws IOException {
        if ((apdu[0][0] & 0xFF) == 0x80) return true; // Quittung der Kasse
        aus.write(new byte[] {(byte) 0x80, 0x00, 0x00});
        if (ist(apdu, 0x06, 0x00)) sende(aus, 0x06, 0x0F, new byte[0]);
        if (ist(apdu, 0x06, 0xB0)) sende(aus, 0x06, 0x1E, new byte[] {0x6C});
        return !ist(apdu, 0x06, 0x01);
    }

    private static void autorisiere(Socket s, DataInputStream ein, OutputStream aus, long betrag,
                                    long kartenwarteMs) throws IOException {
        sende(aus, 0x04, 0xFF, new byte[] {0x0A}); // „Karte einstecken oder vorhalten“
        long ende = System.currentTimeMillis() + kartenwarteMs;
        try {
            for (long rest; (rest = ende - System.currentTimeMillis()) > 0; ) {
                s.setSoTimeout((int) rest);
                byte[][] apdu = lies(ein);
                beantworte(apdu, aus);
                if (ist(apdu, 0x06, 0xB0)) return;
            }
        } catch (SocketTimeoutException e) {
            // Die Karte ist da.
        } finally {
            s.setSoTimeout(0);
        }
        int trace = TRACE.incrementAndGet();
        ByteArrayOutputStream felder = new ByteArrayOutputStream();
        felder.write(new byte[] {0x27, 0x00});
        felder.write(0x04);
        felder.write(bcd(betrag, 6));
        felder.write(0x0B);
        felder.write(bcd(trace, 3));
        felder.write(0x29);
        felder.write(bcd(Long.parseLong(TERMINAL_ID), 4));
        felder.write(new byte[] {(byte) 0x8A, KARTENTYP_GIROCARD});
        ByteArrayOutputStream texte = new ByteArrayOutputStream();
        for (String zeile : new String[] {"KARTENZAHLUNG girocard",
                String.format("EUR %d,%02d", betrag / 100, betrag % 100), "Trace " + trace, "Zahlung erfolgt"}) {
            byte[] t = zeile.getBytes(StandardCharsets.ISO_8859_1);
            texte.write(0x07);
            texte.write(berLaenge(t.length));
            texte.write(t);
        }
        felder.write(0x06);
        felder.write(berLaenge(texte.size()));
        felder.write(texte.toByteArray());
        sende(aus, 0x04, 0x0F, felder.toByteArray());
        sende(aus, 0x06, 0x0F, new byte[0]);
    }

    private static boolean ist(byte[][] apdu, int klasse, int befehl) {
        return (apdu[0][0] & 0xFF) == klasse && (apdu[0][1] & 0xFF) == befehl;
    }

    /** Liest ein APDU: Kontrollfeld und Daten; die Länge 0xFF kündigt zwei Längenbytes an (niedriges zuerst). */
    private static byte[][] lies(DataInputStream ein) throws IOException {
        byte[] ctrl = new byte[2];
        ein.readFully(ctrl);
        int laenge = ein.readUnsignedByte();
        if (laenge == 0xFF) laenge = ein.readUnsignedByte() | (ein.readUnsignedByte() << 8);
        byte[] daten = new byte[laenge];
        ein.readFully(daten);
        return new byte[][] {ctrl, daten};
    }

    private static void sende(OutputStream aus, int klasse, int befehl, byte[] daten) throws IOException {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(klasse);
        apdu.write(befehl);
        if (daten.length < 0xFF) {
            apdu.write(daten.length);
        } else {
            apdu.write(0xFF);
            apdu.write(daten.length & 0xFF);
            apdu.write(daten.length >> 8);
        }
        apdu.write(daten);
        aus.write(apdu.toByteArray());
        aus.flush();
    }

    /** Der Betrag aus BMP 04 am Anfang der Autorisierung (6 Bytes BCD, in Cent). */
    private static long betrag(byte[] daten) throws EOFException {
        if (daten.length < 7 || daten[0] != 0x04) throw new EOFException("Autorisierung ohne Betrag");
        long wert = 0;
        for (int j = 1; j <= 6; j++) wert = wert * 100 + ((daten[j] >> 4) & 0xF) * 10 + (daten[j] & 0xF);
        return wert;
    }

    private static byte[] bcd(long wert, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--, wert /= 100) b[i] = (byte) (((wert / 10) % 10) << 4 | (wert % 10));
        return b;
    }

    private static byte[] berLaenge(int n) {
        return n < 0x80 ? new byte[] {(byte) n} : new byte[] {(byte) 0x81, (byte) n};
    }
}
