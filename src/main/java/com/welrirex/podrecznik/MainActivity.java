/*
 * Hosts the web app in Capacitor's WebView, registers the update plugin, and keeps only https
 * pages on the plan host inside the app. On every resume it reads the manifest on a background
 * thread, at most once per 30 minutes. It then moves the WebView, on the UI thread, to either the
 * required-update page or the gentle prompt. The static odcieta flag, once set, holds the user on
 * the required page for the life of the process. The back handler records widzianaWersja as
 * skipped and returns to the page saved in wroc.
 */
package com.welrirex.podrecznik;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

/**
 * Jeden ekran: przegladarka (WebView) z podrecznikiem. Plugin
 * Aktualizacje zarejestrowany recznie.
 *
 * Gdy manifest mowi, ze aktualizacja jest wymagana, WebView laduje
 * lokalna strone "?wymagana=1"; lagodna prosba idzie pod "?nowa=1".
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "Podrecznik";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; resumes within this window make no network request.
     */
    private static final long CO_ILE_SPRAWDZAC_MS = 30L * 60 * 1000;

    /** Ustawiane, gdy wersja jest za stara. static, zeby przetrwalo odtworzenie aktywnosci */
    private static volatile boolean odcieta = false;
    /**
     * Start time of the last check, static like the flags so a recreated activity does not check
     * again at once; reset to 0 on failure.
     */
    private static long ostatnieSprawdzenie = 0;

    /**
     * Wersja z ostatniej lagodnej prosby; zapisywana jako pominieta po powrocie z okna
     */
    private static volatile int widzianaWersja = 0;

    /**
     * Host taken from START_URL; links, failed pages and return addresses count as the plan only
     * when their host equals it, ignoring case.
     */
    private String hostPlanu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which creates the bridge with the registered plugins.
        registerPlugin(AktualizacjePlugin.class);
        super.onCreate(savedInstanceState);

        hostPlanu = Uri.parse(BuildConfig.START_URL).getHost();
        WebView webView = getBridge().getWebView();

        // Dopisek do user-agentu z wersja apki
        WebSettings ustawienia = webView.getSettings();
        // Adds the same version marker that the plugin sends with manifest requests.
        ustawienia.setUserAgentString(
            ustawienia.getUserAgentString() + " PlanIdeisApp/" + AktualizacjePlugin.kodWersji(this));

        // Kolor startu, zeby nie mignal bialy ekran przed strona
        int tlo = ciemny() ? Color.rgb(15, 16, 20) : Color.rgb(248, 246, 243);
        webView.setBackgroundColor(tlo);
        View rodzic = (View) webView.getParent();
        if (rodzic != null) {
            rodzic.setBackgroundColor(tlo);
        }

        // Adresy planu po https laduja sie w apce, reszta idzie do Capacitora
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only https on this exact host stays in the WebView; http, subdomains and other
                // hosts go to Capacitor's default handling.
                if ("https".equals(url.getScheme()) && hostPlanu.equalsIgnoreCase(url.getHost())) {
                    return false; // w naszym adresie laduj tu
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Uri nieudany = request.getUrl();
                // Only main-frame failures on the plan host switch to the offline page; failed
                // subresources and other hosts keep the default behaviour.
                if (request.isForMainFrame() && hostPlanu.equalsIgnoreCase(nieudany.getHost())) {
                    // Do /offline.html przekazuje URL nieudanej strony, zeby bylo dokad wrocic
                    view.loadUrl(MainActivity.this.getBridge().getLocalUrl() + "/offline.html?wroc="
                        + Uri.encode(nieudany.toString()));
                }
            }
        });

        // Pobierania otwiera przegladarka
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
            otworzWPrzegladarce(url));

        // The callback stays enabled, so every back press comes here.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                String aktualny = webView.getUrl();
                // While cut off and a local page is showing, back never walks history; the task is
                // moved to the background instead.
                boolean wymagana = odcieta
                    && aktualny != null && aktualny.startsWith(getBridge().getLocalUrl());

                // Powrot z okna nowej wersji: wersja idzie do pominietych,
                // a strona wraca pod adres z parametru "wroc".
                if (aktualny != null
                    && aktualny.startsWith(getBridge().getLocalUrl() + "/?nowa")) {
                    // Backing out of the prompt counts as skipping the offered version for 72
                    // hours and loads the saved page instead of going back in history.
                    AktualizacjePlugin.pomin(MainActivity.this, widzianaWersja);
                    webView.loadUrl(adresPowrotu(aktualny));
                    return;
                }
                if (!wymagana && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first after onCreate, can start a check.
        sprawdzWersje();
    }

    /**
     * Czyta manifest w tle. Przy wymaganej aktualizacji podmienia strone na okno aktualizacji,
     * przy nowszej wersji pokazuje lagodna prosbe. Bez internetu cicho odpuszczamy
     */
    private void sprawdzWersje() {
        // Once cut off, no request is made, and the required page is restored on every resume.
        if (odcieta) {
            pokazAktualizacje();
            return;
        }
        long teraz = System.currentTimeMillis();
        // E.g. last check at t: a resume at t+10 min returns here, and one at t+31 min checks
        // again. The timestamp is set before the thread starts, so quick repeated resumes do not
        // run parallel checks.
        if (teraz - ostatnieSprawdzenie < CO_ILE_SPRAWDZAC_MS) {
            return;
        }
        ostatnieSprawdzenie = teraz;

        Thread t = new Thread(() -> {
            try {
                JSONObject manifest = AktualizacjePlugin.pobierzManifest(this);
                // A required update takes priority; miekka also returns false whenever the minimum
                // exceeds the installed code.
                if (AktualizacjePlugin.wymagana(this, manifest)) {
                    odcieta = true;
                    // WebView calls are posted to the UI thread because WebView must be used from
                    // that thread.
                    runOnUiThread(this::pokazAktualizacje);
                } else if (AktualizacjePlugin.miekka(this, manifest)) {
                    // Stored before the prompt is shown, so the back handler skips exactly the
                    // offered version.
                    widzianaWersja = manifest.optInt("versionCode", 0);
                    runOnUiThread(this::pokazNowa);
                }
            } catch (Exception e) {
                ostatnieSprawdzenie = 0; // blad: sprobuj przy nastepnym wznowieniu
                Log.i(TAG, "manifest niedostepny: " + e.getMessage());
            }
        }, "podrecznik-wersja");
        t.setDaemon(true);
        t.start();
    }

    /** Laduje lokalna strone z wymagana aktualizacja. Idempotentnie */
    private void pokazAktualizacje() {
        // Nothing is loaded when there is no bridge.
        if (getBridge() == null) return;
        WebView webView = getBridge().getWebView();
        String aktualny = webView.getUrl();
        String cel = getBridge().getLocalUrl() + "/?wymagana=1";
        // A prefix match avoids reloading the page on every resume while it is already shown.
        if (aktualny == null || !aktualny.startsWith(getBridge().getLocalUrl() + "/?wymagana")) {
            webView.loadUrl(cel);
        }
    }

    /** Laduje lokalna strone z lagodna prosba o aktualizacje. */
    private void pokazNowa() {
        // A required update always wins over the gentle prompt.
        if (getBridge() == null || odcieta) return;
        WebView webView = getBridge().getWebView();
        String aktualny = webView.getUrl();
        String lokalny = getBridge().getLocalUrl();
        // Nie nakladaj okna na okno (i nie przebijaj go nad wymagana wersja)
        if (aktualny != null && aktualny.startsWith(lokalny + "/?")) return;

        // The return address is the current page only when it starts with https and the plan host,
        // and otherwise START_URL; it is URL-encoded into wroc.
        String skad = (aktualny != null && aktualny.startsWith("https://" + hostPlanu))
            ? aktualny : BuildConfig.START_URL;
        webView.loadUrl(lokalny + "/?nowa=1&wroc=" + Uri.encode(skad));
    }

    /** Adres powrotu tylko na host planu po https, inaczej strona startowa */
    private String adresPowrotu(String aktualny) {
        // Rechecked because wroc is read back from the current URL. An https address on the plan
        // host is returned; any other scheme or host falls back to START_URL.
        String wroc = Uri.parse(aktualny).getQueryParameter("wroc");
        if (wroc != null) {
            Uri adres = Uri.parse(wroc);
            if ("https".equals(adres.getScheme())
                && hostPlanu.equalsIgnoreCase(adres.getHost())) {
                return wroc;
            }
        }
        return BuildConfig.START_URL;
    }

    /**
     * Used for downloads; when no app handles the URL the exception is logged and the tap does
     * nothing.
     */
    private void otworzWPrzegladarce(String url) {
        try {
            Intent przegladarka = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(przegladarka);
        } catch (Exception e) {
            Log.w(TAG, "brak przegladarki dla " + url, e);
        }
    }

    private boolean ciemny() {
        // True when the system night mode is on; only the starting background colour depends on
        // it.
        return (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
