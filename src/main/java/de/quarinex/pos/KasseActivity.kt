package de.quarinex.pos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.net.nsd.NsdManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import de.quarinex.pos.bruecke.BrueckenWirt
import de.quarinex.pos.bruecke.Druckerfunde
import de.quarinex.pos.bruecke.Geraete
import de.quarinex.pos.geraete.ABSTURZ_DATEI
import de.quarinex.pos.geraete.Geraeteeinstellungen
import de.quarinex.pos.geraete.Kamerabescheid
import de.quarinex.pos.geraete.LANGDRUCK_ECKE_DP
import de.quarinex.pos.geraete.NetzGeraete
import de.quarinex.pos.geraete.NsdDruckersuche
import de.quarinex.pos.geraete.PrefsSpeicher
import de.quarinex.pos.geraete.Profilspeicher
import de.quarinex.pos.geraete.SCHLUESSEL_LETZTER_WEBBETRIEB
import de.quarinex.pos.geraete.SunmiDrucker
import de.quarinex.pos.geraete.Uhrbefehl
import de.quarinex.pos.geraete.UsbDrucker
import de.quarinex.pos.geraete.Webdatentrennung
import de.quarinex.pos.geraete.browserBefund
import de.quarinex.pos.geraete.kamerabescheid
import de.quarinex.pos.geraete.langdruckBefehl
import de.quarinex.pos.geraete.webdatentrennung
import de.quarinex.pos.geraete.wirksamerDrucker

import java.io.ByteArrayInputStream
import java.io.File

import kotlinx.serialization.json.JsonPrimitive

/**
 * Die POS-Kasse. Eine WebView, die das Quarinex-Dashboard lädt und eine JavaScript-Brücke
 * anbietet, über die das Dashboard Geräte findet und ansteuert. Nicht-Kassen-Adressen
 * öffnen in einem externen Programm; Kamera-Anfragen der Webkasse werden beschieden.
 */
class KasseActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var aktualisierungsbalken: TextView
    private var bruecke: KasseBruecke? = null
    private var kundendisplay: KundendisplayWirt? = null

    // Ein Langdruck (~3 s) öffnet die verborgenen Einstellungen — ohne sichtbaren Schalter.
    private val langdruckUhr = Handler(Looper.getMainLooper())
    private val oeffneEinstellungen = Runnable {
        startActivity(Intent(this, EinstellungenActivity::class.java))
    }

    private lateinit var serverUrl: String
    private lateinit var eingebauterDrucker: SunmiDrucker

    /** Hält die URL der zuletzt geladenen Seite fest — die Brücke liest sie für den Vertrauensprüfer. */
    @Volatile private var zuletztGeladeneSeite: String? = null

    /** Wurde ein zu alter Browser gefunden, trägt dieser Wert den Stoerungstext; sonst ist er null. */
    private var browserZuAlt: Stoerungstext? = null

    /**
     * The result is truncated. For example, 16 dp at density 2.75 gives 44 px.
     */
    private fun inPixeln(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    override fun onCreate(zustand: Bundle?) {
        super.onCreate(zustand)
        Absturzschreiber.richteEin(this)
        // Lag ein Absturzbericht vor, zeigt die Kasse nur ihn.
        if (zeigeAbsturzbericht()) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        vollbild()

        // Profil und Einstellungen aus dem Schlüsselspeicher.
        val speicher = PrefsSpeicher(getSharedPreferences("quarinex-pos-geraete", MODE_PRIVATE))
        // Profile and settings are read before the WebView exists, because the data directory
        // suffix chosen from them only takes effect if set before the first WebView of the
        // process.
        val aktivesProfil = Profilspeicher(speicher).lies().aktivesProfil()

        // Webdaten je Profil trennen: entweder ein eigenes Datenverzeichnis oder, beim Wechsel
        // des Betriebs, Cookies und Webspeicher leeren.
        try {
            val befund = webdatentrennung(
                Build.VERSION.SDK_INT,
                aktivesProfil.kennung,
                speicher.lies(SCHLUESSEL_LETZTER_WEBBETRIEB),
            )
            when (befund) {
                is Webdatentrennung.Verzeichnis -> {
                    // setDataDirectorySuffix gibt es erst ab Android 9.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On Android 8 and below a Verzeichnis result does nothing, so profiles
                        // share one web data directory there.
                        WebView.setDataDirectorySuffix(befund.suffix)
                    }
                }
                is Webdatentrennung.Leeren -> {
                    val cookies = CookieManager.getInstance()
                    // The null callback means removal is not awaited. flush() then writes the
                    // cookie store to disk.
                    cookies.removeAllCookies(null)
                    cookies.flush()
                    WebStorage.getInstance().deleteAllData()
                    // Den Betrieb merken, fuer den der Webstand jetzt gilt.
                    speicher.schreibe(SCHLUESSEL_LETZTER_WEBBETRIEB, aktivesProfil.kennung)
                }
                // The catch covers setDataDirectorySuffix, which throws once WebView has been
                // initialised in this process. A second onCreate in the same process lands there
                // and keeps the earlier directory.
                Webdatentrennung.Behalten -> {}
            }
        } catch (e: IllegalStateException) {
            // Das Suffix muss vor der ersten WebView-Anlage gesetzt sein.
            Log.w("QuarinexKasse", "Datenverzeichnis war schon gesetzt", e)
        }

        web = WebView(this)
        // Die WebView-Version pruefen; ist sie zu alt, zeigt die Kasse eine Stoerungsseite
        // statt des Dashboards.
        val gefundenerBrowser = web.settings.userAgentString
        Log.i("QuarinexKasse", "WebView: $gefundenerBrowser")
        // The user agent is only available from a created WebView, so this check needs the one
        // built above. A non-null result blocks Kasse pages both here in onCreate and in
        // onPageStarted.
        browserZuAlt = browserBefund(gefundenerBrowser)

        // Ein Balken fuer den Aktualisierungshinweis, verborgen bis eine neue Version gefunden wird.
        aktualisierungsbalken = TextView(this).apply {
            setPadding(inPixeln(16), inPixeln(12), inPixeln(16), inPixeln(12))
            visibility = View.GONE
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(aktualisierungsbalken, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 lets the WebView take all space left below the banner, which
            // is GONE until an update is found.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Medien duerfen ohne Nutzergeste abspielen.
        web.settings.mediaPlaybackRequiresUserGesture = false
        // Kamerafreigabe fuer die Webkasse; fehlt das Android-Recht, wird es erst erfragt und
        // die Anfrage bis zur Antwort zurueckgestellt.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(anfrage: PermissionRequest) {
                val erlaubt = ContextCompat.checkSelfPermission(
                    this@KasseActivity,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                when (val bescheid = kamerabescheid(anfrage.resources, erlaubt)) {
                    is Kamerabescheid.Gewaehren -> anfrage.grant(bescheid.mittel.toTypedArray())
                    is Kamerabescheid.Ablehnen -> anfrage.deny()
                    is Kamerabescheid.ErstFragen -> {
                        offeneKameraAnfrage = anfrage
                        ActivityCompat.requestPermissions(
                            this@KasseActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            KAMERA_RECHT,
                        )
                    }
                }
            }
        }

        // ── Geräte-Einstellungen in der App, nicht in der Webkasse ──
        val geraeteeinstellungen = Geraeteeinstellungen(speicher)
        serverUrl = aktivesProfil.serverUrl
        val usb = UsbDrucker(this)
        eingebauterDrucker = SunmiDrucker(this)
        // The safe cast turns a missing service into null rather than an exception.
        val nsdManager = getSystemService(NSD_SERVICE) as? NsdManager
        if (nsdManager == null) {
            // Kein Netzdienst heisst: die Druckersuche bleibt leer.
            Log.w("QuarinexKasse", "Kein NsdManager auf diesem Geraet — die Druckersuche bleibt leer, der Drucker ist von Hand einzutragen")
        }
        val suche = nsdManager?.let { manager -> NsdDruckersuche(manager) }

        // Every lambda reads the settings anew on each call, so changes saved in
        // EinstellungenActivity apply without restarting the Kasse.
        val geraete: Geraete = NetzGeraete(
            eingestellterDrucker = {
                wirksamerDrucker(geraeteeinstellungen.lies().drucker, eingebauterDrucker.vorhanden())
            },
            ladePin = { geraeteeinstellungen.lies().ladePin },
            suche = { suche?.suche() ?: Druckerfunde(emptyList(), emptyList()) },
            ueberKabel = { ziel, inhalt -> usb.schreibe(ziel, inhalt) },
            kabelErreichbar = { usb.erreichbar(it) },
            amKabel = { usb.angeschlossene() },
            imGeraet = { eingebauterDrucker.schreibe(it) },
            ladeImGeraet = { eingebauterDrucker.oeffneLade() },
            imGeraetErreichbar = { eingebauterDrucker.erreichbar() },
            hatEingebauten = { eingebauterDrucker.vorhanden() },
        )

        val wirt = BrueckenWirt(
            geraete = geraete,
            einstellungen = { geraeteeinstellungen.lies() },
            herkunftPasst = { gehoertZurKasse(zuletztGeladeneSeite, serverUrl) },
            protokolliere = { kommando, ursache ->
                Log.e("QuarinexKasse", "Bruecken-Kommando \"$kommando\" ist gescheitert", ursache)
            },
            speichereEinstellungen = { einstellungen -> geraeteeinstellungen.schreibe(einstellungen) },
            spaeteAntwort = { skript -> bruecke?.stelleZu(skript) },
        )

        bruecke = KasseBruecke(web, wirt)
        // The bridge is registered before the first loadUrl at the end of onCreate. The name
        // "__quarinexAndroidHost" is the global the dashboard script calls, so renaming it breaks
        // the page side.
        web.addJavascriptInterface(bruecke!!, "__quarinexAndroidHost")

        web.webViewClient = object : WebViewClient() {
            // Die Seite fuer die Bruecke merken; ist der Browser zu alt, statt einer Kassenseite die
            // Stoerungsseite zeigen, sonst der Seite die Kennung der App-Huelle mitgeben.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // JavaScript interface methods run on a WebView background thread, not the UI
                // thread. The field is @Volatile so the origin check in herkunftPasst sees
                // this write.
                zuletztGeladeneSeite = url // die Brücke nutzt dies für den Vertrauensprüfer
                browserZuAlt?.let { text ->
                    if (url?.let { gehoertZurKasse(it, serverUrl) } == true) {
                        // Loading stops first so the Kasse page never runs. The return skips the
                        // window.__quarinexKasse injection below.
                        view.stopLoading()
                        zeigeBrowserZuAlt(view, text)
                        return
                    }
                }
                // JsonPrimitive(...).toString() yields the quoted JSON literal, e.g. "1.6.1", so the
                // version lands in the script as a string and not as an expression.
                view.evaluateJavascript(
                    "window.__quarinexKasse = { version: " + JsonPrimitive(BuildConfig.VERSION_NAME).toString() +
                        ", canClearCredentials: false };",
                    null,
                )
            }

            // Nur Kassen-Adressen bleiben in der WebView; andere gehen an ein externes Programm.
            override fun shouldOverrideUrlLoading(view: WebView, anfrage: WebResourceRequest): Boolean {
                val url = anfrage.url.toString()
                // false lets the WebView load the address itself. true means the app has handled
                // it.
                if (gehoertZurKasse(url, serverUrl)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // Kein Programm fuer diese Adresse — die Fahrt endet hier, aber nicht spurlos.
                    Log.e("QuarinexKasse", "kein Programm fuer die Adresse $url", e)
                }
                // true is returned even when no app accepts the Intent, so a foreign address never
                // loads inside the Kasse.
                return true
            }

            // Fremde Dokumente in Unterrahmen werden durch eine leere Seite ersetzt.
            override fun shouldInterceptRequest(
                view: WebView,
                anfrage: WebResourceRequest,
            ): WebResourceResponse? {
                // null hands the request back to the WebView unchanged. The Accept header can be
                // absent, and then null is passed on.
                if (!istFremdesUnterrahmenDokument(
                        anfrage.isForMainFrame,
                        anfrage.requestHeaders["Accept"],
                        anfrage.url.toString(),
                        serverUrl,
                    )
                ) {
                    return null
                }
                // An empty body with status defaults stands in for the foreign frame, so the frame
                // stays blank instead of showing an error.
                return WebResourceResponse(
                    "text/html", "utf-8",
                    ByteArrayInputStream(ByteArray(0)),
                )
            }

            // Schlägt das Laden der Hauptseite fehl (kein Netz, Server weg), kommt eine
            // Stoerungsseite mit dem Grund statt einer leeren Kasse.
            override fun onReceivedError(
                view: WebView, anfrage: WebResourceRequest, fehler: WebResourceError,
            ) {
                super.onReceivedError(view, anfrage, fehler)
                // Only main-frame failures replace the page. Failed subresources are logged
                // nowhere.
                if (!anfrage.isForMainFrame) return // ein einzelnes Bild zieht die Kasse nicht um
                val url = anfrage.url.toString()
                Log.e("QuarinexKasse", "Laden gescheitert: ${url} — Code ${fehler.errorCode}, ${fehler.description}")
                val stoerung = grundInKlartext(fehler.errorCode, fehler.description?.toString())
                view.loadDataWithBaseURL(null, stoerungsSeite(url, stoerung, startAdresse(serverUrl)), "text/html", "utf-8", null)
            }

            // Ein Zertifikat, das nicht stimmt, wird nie durchgewinkt: die Ladung bricht ab
            // und eine Stoerungsseite nennt den Grund.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, fehler: SslError) {
                // cancel() is called before anything else, so the load is never allowed to
                // proceed.
                handler.cancel()
                Log.e("QuarinexKasse", "Zertifikatsfehler ${fehler.primaryError} fuer ${fehler.url}: ${fehler.certificate}")
                // The SSL error can carry no URL. The start address is then shown as the failing
                // address.
                val url = fehler.url ?: startAdresse(serverUrl)
                val stoerung = zertifikatsStoerung(fehler.primaryError)
                view.loadDataWithBaseURL(null, stoerungsSeite(url, stoerung, startAdresse(serverUrl)), "text/html", "utf-8", null)
            }

            // Mit jeder geladenen Seite das Kundendisplay nachziehen.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                kundendisplay?.kasseZeigt(url)
            }
        }

        // Systemgeste "zurück" wird ignoriert — die Kasse bleibt verriegelt.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })

        // Ein Langdruck von ~3 s im Zielbereich öffnet die verborgenen Geräte-Einstellungen.
        // Die Berührungen gehen dabei weiter an die WebView.
        val zielpixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LANGDRUCK_ECKE_DP.toFloat(), resources.displayMetrics)
        // Returning false passes every touch on to the WebView, so the long-press detection never
        // consumes input.
        web.setOnTouchListener { _, ereignis ->
            when (langdruckBefehl(ereignis.actionMasked, ereignis.x, ereignis.y, zielpixel)) {
                Uhrbefehl.STARTEN -> langdruckUhr.postDelayed(oeffneEinstellungen, LANGDRUCK_MS)
                Uhrbefehl.ABBRECHEN -> langdruckUhr.removeCallbacks(oeffneEinstellungen)
                Uhrbefehl.NICHTS -> {}
            }
            false
        }

        // Findet die Aktualisierungssuche eine neue Version, zeigt der Balken den Hinweis;
        // ein Tippen darauf bietet die Datei an.
        starteAktualisierungssuche(this) { hinweis, datei ->
            runOnUiThread {
                aktualisierungsbalken.text = hinweis
                aktualisierungsbalken.visibility = View.VISIBLE
                aktualisierungsbalken.setOnClickListener { biete(this@KasseActivity, datei) }
            }
        }

        kundendisplay = KundendisplayWirt(this, serverUrl)

        // Exactly one of the two is loaded: the fault page when the WebView is too old, otherwise
        // the start address.
        browserZuAlt?.let { zeigeBrowserZuAlt(web, it) } ?: web.loadUrl(startAdresse(serverUrl))
    }

    /** Zeigt die Stoerungsseite fuer einen zu alten Browser. */
    private fun zeigeBrowserZuAlt(view: WebView, befund: Stoerungstext) {
        view.loadDataWithBaseURL(
            null, stoerungsSeite(startAdresse(serverUrl), befund, startAdresse(serverUrl)),
            "text/html", "utf-8", null,
        )
    }

    /**
     * Zeigt den Bericht des letzten Absturzes, falls einer vorliegt, und gibt dann true zurueck.
     * Der Knopf loescht den Bericht und startet die Kasse neu. Lesefehler zaehlen als kein Bericht.
     */
    private fun zeigeAbsturzbericht(): Boolean {
        val datei = File(filesDir, ABSTURZ_DATEI)
        val bericht = try {
            // The return inside try leaves the whole function with false, so a missing file and a
            // read error behave alike.
            if (!datei.isFile) return false
            datei.readText()
        } catch (e: Exception) {
            return false
        }
        val padding = inPixeln(24)
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                // The hex literal is a Long in Kotlin; toInt() gives the ARGB value for opaque
                // white.
                setBackgroundColor(0xFFFFFFFF.toInt())
                addView(TextView(this@KasseActivity).apply {
                    text = "Quarinex POS ist beim letzten Start abgestürzt. Bitte ein Foto dieses Bildschirms an den Support schicken."
                    textSize = 20f
                    setTextColor(0xFF000000.toInt())
                })
                addView(Button(this@KasseActivity).apply {
                    text = "Bericht löschen und Kasse starten"
                    setOnClickListener {
                        datei.delete()
                        // recreate() runs onCreate again, which finds no report once the file is
                        // gone and starts the normal Kasse.
                        recreate()
                    }
                })
                addView(TextView(this@KasseActivity).apply {
                    text = bericht
                    textSize = 13f
                    setTextColor(0xFF444444.toInt())
                    setTextIsSelectable(true)
                })
            }.let { rahmen -> ScrollView(this).apply { addView(rahmen) } },
        )
        return true
    }

    /**
     * Beantwortet die zurueckgestellte Kameraanfrage der WebView mit dem Ergebnis der
     * Rechteabfrage.
     */
    override fun onRequestPermissionsResult(code: Int, rechte: Array<String>, ergebnisse: IntArray) {
        super.onRequestPermissionsResult(code, rechte, ergebnisse)
        if (code != KAMERA_RECHT) return
        // Nothing is pending after a restart of the activity or when the request was already
        // answered. The result is then dropped.
        val anfrage = offeneKameraAnfrage ?: return
        offeneKameraAnfrage = null
        // An empty result array, as on an interrupted request, counts as refused.
        val erteilt = ergebnisse.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // Only video capture is granted here, whatever resources the page listed.
        if (erteilt) anfrage.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else anfrage.deny()
    }

    // Offen bis zur Antwort aufs zuletzt erbetene Recht. Eine neue Anfrage ersetzt sie.
    private var offeneKameraAnfrage: PermissionRequest? = null

    private fun vollbild() {
        // Vollbild: die Systemleisten verbergen; ein Wischen blendet sie kurz ein.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val steuerung = WindowInsetsControllerCompat(window, window.decorView)
        steuerung.hide(WindowInsetsCompat.Type.systemBars())
        steuerung.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onDestroy() {
        // Cleanup runs only when bruecke is set, i.e. when onCreate got past the crash report.
        // Otherwise web is uninitialised and touching it would throw.
        bruecke?.let {
            // Der Prüfer darf die Brücke nicht mehr über die verworfene WebView erreichen,
            // und der Langdruck darf nicht doch noch die Einstellungen öffnen.
            it.beenden()
            langdruckUhr.removeCallbacks(oeffneEinstellungen)
            kundendisplay?.beenden()
            eingebauterDrucker.trenne()
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /** Dauer des Langdrucks, bis die Einstellungen öffnen. */
        private const val LANGDRUCK_MS = 3000L
        /** Anfragecode der Kamerarechte. */
        private const val KAMERA_RECHT = 1
    }
}
