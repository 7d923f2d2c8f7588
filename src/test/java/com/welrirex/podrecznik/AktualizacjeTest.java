/*
 * Tests the app's update flow against an HTTPS MockWebServer on this machine. The server answers
 * the manifest path with the volatile manifest field, or 404 when it is null, and every other path
 * with a fixed APK body, counting both kinds of request. Each test sets the manifest, starts
 * MainActivity through Uruchom.uruchom, and then either checks which local page the WebView lands
 * on after start and resume, or drives the Aktualizacje plugin by posting bridge messages and
 * pumping the main looper until the answer with its callbackId arrives. tearDown waits for the
 * app's background threads before shutting the server down.
 */
package com.welrirex.podrecznik;

import static com.welrirex.podrecznik.PolitykaAktualizacji.pokazMiekka;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 6 to 10 against an update server on this machine: plan.example is 127.0.0.1 through the
 * hosts file that the pom gives the JVM, and the server speaks https on port 443 with a
 * certificate for plan.example that these tests trust.
 */
@RunWith(RobolectricTestRunner.class)
public class AktualizacjeTest {

    private static final HeldCertificate CERTYFIKAT =
        new HeldCertificate.Builder().addSubjectAlternativeName("plan.example").build();
    /**
     * SHA is the hex SHA-256 of exactly the bytes the server sends for any non-manifest path, so a
     * manifest carrying it matches the download.
     */
    private static final byte[] APK = "APK podrecznika 3".getBytes();
    private static final String SHA = ByteString.of(APK).sha256().hex();
    private static final String URL_APK = "https://plan.example/apka/podrecznik.apk";

    /**
     * The counters are incremented on the server's dispatcher thread and read on the test thread,
     * hence AtomicInteger.
     */
    private final MockWebServer serwer = new MockWebServer();
    private final AtomicInteger manifesty = new AtomicInteger();
    private final AtomicInteger pobrania = new AtomicInteger();
    /** What the server answers for the manifest; null answers 404. */
    private volatile String manifest;
    /**
     * Numbers plugin calls so that each gets its own callbackId: w1, w2, and so on.
     */
    private int wywolania;

    private ActivityController<MainActivity> kontroler;
    private WebView webView;
    private String lokalny;

    @Before
    public void setUp() throws Exception {
        // HttpsURLConnection clients that use the default factory then accept the server's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(CERTYFIKAT.certificate()).build().sslSocketFactory());
        // false means the server speaks TLS directly rather than acting as a tunnel proxy.
        serwer.useHttps(new HandshakeCertificates.Builder()
            .heldCertificate(CERTYFIKAT).build().sslSocketFactory(), false);
        serwer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest zadanie) {
                // getPath includes any query string, so only the exact path counts as a manifest
                // request.
                if (zadanie.getPath().equals("/apka/manifest.json")) {
                    manifesty.incrementAndGet();
                    return manifest == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(manifest);
                }
                // Every other path is counted as a download and gets the APK bytes, whatever the
                // path.
                pobrania.incrementAndGet();
                return new MockResponse().setBody(new Buffer().write(APK));
            }
        });
        serwer.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @After
    public void tearDown() throws Exception {
        // Background checks or downloads may still be talking to the server, so they are joined
        // before it stops.
        Uruchom.czekaj();
        serwer.shutdown();
    }

    /**
     * Values are concatenated without escaping, so url and sha must not contain quotes; apka(4, 3,
     * ...) yields versionCode 4 and minVersionCode 3.
     */
    private static String apka(int wersja, int minimalna, String url, String sha) {
        return "{\"apka\": {\"versionCode\": " + wersja + ", \"minVersionCode\": " + minimalna
            + ", \"url\": \"" + url + "\", \"sha256\": \"" + sha + "\"}}";
    }

    /** Starts the app; with sprawdzaj false the last check counts as just made. */
    private void uruchom(boolean sprawdzaj) throws Exception {
        // 0 makes a check due at start; the current time makes the last check count as just done.
        kontroler = Uruchom.uruchom(sprawdzaj ? 0 : System.currentTimeMillis());
        webView = kontroler.get().getBridge().getWebView();
        lokalny = kontroler.get().getBridge().getLocalUrl();
        Uruchom.czekaj();
    }

    private void wznow() throws Exception {
        // Pausing and resuming runs the activity's resume handling again; czekaj then lets any
        // check it started finish.
        kontroler.pause().resume();
        Uruchom.czekaj();
    }

    /**
     * Posts the message straight to the androidBridge interface in the shape the page's bridge
     * uses and does not wait for an answer.
     */
    private void wyslij(String id, String metoda, String opcje) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Aktualizacje\","
                + "\"methodName\":\"" + metoda + "\",\"options\":" + opcje + "}");
    }

    /**
     * Calls a plugin method the way native-bridge.js does; returns every script the app sent back
     * to the page, the call's own answer last.
     */
    private List<String> wywolaj(String metoda, String opcje) throws Exception {
        String id = "w" + ++wywolania;
        wyslij(id, metoda, opcje);
        ShadowWebView cien = shadowOf(webView);
        ShadowLooper glowny = shadowOf(Looper.getMainLooper());
        List<String> skrypty = new ArrayList<>();
        // Gives up after 30 seconds of wall time.
        long koniec = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < koniec) {
            // While the looper is idle, background threads may still be working, so the loop
            // sleeps briefly instead of spinning.
            if (glowny.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Running one task at a time lets each evaluated script be captured before the next
            // overwrites it; idling the looper in one go would lose progress events.
            glowny.runOneTask();
            String js = cien.getLastEvaluatedJavascript();
            // Each answer is a new string, so a task that sent nothing leaves the same one.
            if (js != null && (skrypty.isEmpty() || js != skrypty.get(skrypty.size() - 1))) {
                skrypty.add(js);
                // Earlier scripts are events; the one naming this call's id is its answer and ends
                // the wait.
                if (js.contains("\"callbackId\":\"" + id + "\"")) return skrypty;
            }
        }
        throw new AssertionError("brak odpowiedzi na " + metoda);
    }

    private String odpowiedz(String metoda, String opcje) throws Exception {
        List<String> skrypty = wywolaj(metoda, opcje);
        return skrypty.get(skrypty.size() - 1);
    }

    @Test
    public void requiredUpdateHoldsTheAppOnTheRequiredPage() throws Exception {
        // Installed versionCode is 2, so a minimum of 3 makes the update required.
        manifest = apka(4, 3, URL_APK, SHA);
        uruchom(true);
        assertEquals(lokalny + "/?wymagana=1", webView.getUrl());

        // With history available, the back press below would otherwise go back; instead the test
        // expects no goBack and the task moved to the background.
        shadowOf(webView).setCanGoBack(true);
        wznow();
        // Still one manifest request: the resume right after the start check does not fetch again,
        // yet the required page stays.
        assertEquals(1, manifesty.get());
        assertEquals(lokalny + "/?wymagana=1", webView.getUrl());
        kontroler.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(kontroler.get()).isTaskMovedToBack());
    }

    @Test
    public void newerVersionShowsTheGentlePromptAfterAFailedCheckIsRetried() throws Exception {
        // The manifest is null, so the start check gets 404 and the page stays local.
        uruchom(true);
        assertEquals(1, manifesty.get());
        assertEquals(lokalny, webView.getUrl());

        manifest = apka(3, 0, URL_APK, SHA);
        webView.loadUrl("https://plan.example/kurs?t=1");
        wznow();
        // The second request shows that the failed check is retried on resume, and the gentle
        // prompt records the plan page as wroc.
        assertEquals(2, manifesty.get());
        assertEquals(lokalny + "/?nowa=1&wroc=" + Uri.encode("https://plan.example/kurs?t=1"), webView.getUrl());

        wznow();
        // After a successful check, another resume makes no request.
        assertEquals(2, manifesty.get());
    }

    @Test
    public void gentlePromptFromALocalPageReturnsToTheStartUrl() throws Exception {
        manifest = apka(3, 0, URL_APK, SHA);
        uruchom(true);
        // Starting on a local page, the prompt returns to START_URL.
        assertEquals(lokalny + "/?nowa=1&wroc=" + Uri.encode(BuildConfig.START_URL), webView.getUrl());
    }

    @Test
    public void infoGivesTheInstalledVersionAndStartUrl() throws Exception {
        uruchom(false);
        String info = odpowiedz("info", "{}");
        // Slashes arrive escaped as \/ in the JSON answer.
        assertTrue(info, info.contains("\"versionCode\":2") && info.contains("\"versionName\":\"1.0.1\"")
            && info.contains("\"startUrl\":\"https:\\/\\/plan.example\\/\""));
    }

    @Test
    public void sprawdzReadsTheManifestAndRejectsFailuresWithSiec() throws Exception {
        manifest = apka(4, 3, URL_APK, SHA);
        uruchom(false);
        String wynik = odpowiedz("sprawdz", "{}");
        // Installed 2 is below the minimum 3 and below the newest 4, so both flags are true.
        assertTrue(wynik, wynik.contains("\"wymagana\":true") && wynik.contains("\"nowsza\":true")
            && wynik.contains("\"versionCode\":2") && wynik.contains("\"minVersionCode\":3"));

        // A 404 and a manifest without an apka entry are both rejected with SIEC.
        manifest = null;
        assertTrue(odpowiedz("sprawdz", "{}").contains("\"code\":\"SIEC\""));
        manifest = "{\"inna\": {}}";
        assertTrue(odpowiedz("sprawdz", "{}").contains("\"code\":\"SIEC\""));
    }

    @Test
    public void pominHidesTheGentlePromptForThatVersion() throws Exception {
        uruchom(false);
        odpowiedz("pomin", "{}");
        // pomin without a versionCode stores nothing.
        assertFalse(kontroler.get().getSharedPreferences("aktualizacje", 0).contains("pominieta_wersja"));
        odpowiedz("pomin", "{\"versionCode\":3}");

        manifest = apka(3, 0, URL_APK, SHA);
        // Resetting the last check to 0 makes the resume fetch the manifest once, and the skipped
        // version 3 then shows no prompt.
        Uruchom.ustaw("ostatnieSprawdzenie", 0L);
        wznow();
        assertEquals(1, manifesty.get());
        assertEquals(lokalny, webView.getUrl());
    }

    @Test
    public void politykaShowsTheGentlePromptOnlyForANewerUnskippedVersion() {
        long t = 1_000_000_000_000L;
        // One hour is 3,600,000 ms; the cases show a skip of version 3 holding at 71 hours but not
        // at 72, version 4 showing despite that skip, a third argument of 3 giving false, and an
        // equal version giving false.
        long godzina = 60L * 60 * 1000;
        assertTrue(pokazMiekka(2, 3, 0, 0, 0, t));
        assertFalse(pokazMiekka(2, 3, 0, 3, t, t + 71 * godzina));
        assertTrue(pokazMiekka(2, 4, 0, 3, t, t + godzina));
        assertTrue(pokazMiekka(2, 3, 0, 3, t, t + 72 * godzina));
        assertFalse(pokazMiekka(2, 3, 3, 0, 0, t));
        assertFalse(pokazMiekka(2, 2, 0, 0, 0, t));
    }

    @Test
    public void instalujAsksForPermissionThenHandsTheVerifiedFileToTheInstaller() throws Exception {
        manifest = apka(3, 0, URL_APK, SHA);
        uruchom(false);
        MainActivity activity = kontroler.get();
        // Subscribing to postep makes the plugin send progress scripts, which the check on
        // sprawdzam relies on.
        wyslij("sluchacz", "addListener", "{\"eventName\":\"postep\"}");
        List<String> skrypty = wywolaj("instaluj", "{}");
        // Without install permission, the call first downloads and checks the file, then ends with
        // ZGODA and opens the settings screen.
        assertTrue(skrypty.get(skrypty.size() - 1).contains("\"code\":\"ZGODA\""));
        assertTrue(String.join("\n", skrypty).contains("\"etap\":\"sprawdzam\""));
        Intent zgoda = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, zgoda.getAction());
        assertEquals("package:com.welrirex.podrecznik", zgoda.getDataString());
        assertTrue(new File(activity.getCacheDir(), "aktualizacje/podrecznik.apk").isFile());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(odpowiedz("instaluj", "{}").contains("\"success\":true"));
        // Still one download: the second call uses the file kept in the cache.
        assertEquals(1, pobrania.get());
        Intent instalator = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalator.getAction());
        // The installer gets a FileProvider content URI with a read grant, not a file path.
        assertEquals("content://com.welrirex.podrecznik.fileprovider/aktualizacje/podrecznik.apk",
            instalator.getDataString());
        assertEquals("application/vnd.android.package-archive", instalator.getType());
        assertTrue((instalator.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void instalujRefusesABadManifestOrFileWithBlad() throws Exception {
        uruchom(false);
        // A wrong hash, a plain http URL, an empty hash, and a version no newer than the installed
        // 2.
        String[] zle = {
            apka(3, 0, URL_APK, "0".repeat(64)),
            apka(3, 0, "http://plan.example/apka/podrecznik.apk", SHA),
            apka(3, 0, URL_APK, ""),
            apka(2, 0, URL_APK, SHA),
        };
        for (String z : zle) {
            manifest = z;
            assertTrue(z, odpowiedz("instaluj", "{}").contains("\"code\":\"BLAD\""));
        }
        // Only one of the four bad manifests led to a download, and the mismatched file was not
        // kept.
        assertEquals(1, pobrania.get());
        assertFalse(new File(kontroler.get().getCacheDir(), "aktualizacje/podrecznik.apk").exists());
    }
}
