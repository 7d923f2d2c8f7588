/*
 * Checks MainActivity's WebView setup and navigation rules under Robolectric. Each test starts the
 * app with the last check set to now, then calls the WebViewClient, the download listener, the
 * back dispatcher or the local server directly with hand-built requests and errors, and asserts
 * where the WebView ends up or what was started.
 */
package com.welrirex.podrecznik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView cien;
    private String lokalny;

    @Before
    public void setUp() throws Exception {
        // Checked just now, so no version check runs in these tests.
        activity = Uruchom.uruchom(System.currentTimeMillis()).get();
        webView = activity.getBridge().getWebView();
        cien = shadowOf(webView);
        lokalny = activity.getBridge().getLocalUrl();
    }

    /**
     * Builds a minimal request in which only the URL and the main-frame flag vary; the other
     * fields are fixed.
     */
    static WebResourceRequest zadanie(String url, boolean glowna) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return glowna; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * A DNS lookup failure passed to onReceivedError.
     */
    static final WebResourceError BLAD = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void startLoadsTheLocalPageWithVersionInUserAgent() {
        assertEquals("https://localhost", lokalny);
        assertEquals(lokalny, webView.getUrl());
        // The user agent gains the app's versionCode, 2 in this build.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" PlanIdeisApp/2"));
        assertEquals(Color.rgb(248, 246, 243), cien.getBackgroundColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void startColourFollowsNightMode() {
        // The night qualifier switches the start colour from the light rgb(248, 246, 243) to a
        // dark one.
        assertEquals(Color.rgb(15, 16, 20), cien.getBackgroundColor());
    }

    @Test
    public void onlyHttpsOnThePlanHostStaysInTheWebView() {
        WebViewClient klient = cien.getWebViewClient();
        // false means the WebView keeps the load: only https on exactly the plan host, compared
        // case-insensitively, stays; http, subdomains and other hosts are handed off.
        assertFalse(klient.shouldOverrideUrlLoading(webView, zadanie("https://PLAN.example/kurs?x=1", true)));
        assertTrue(klient.shouldOverrideUrlLoading(webView, zadanie("http://plan.example/kurs", true)));
        assertTrue(klient.shouldOverrideUrlLoading(webView, zadanie("https://www.plan.example/", true)));
        assertTrue(klient.shouldOverrideUrlLoading(webView, zadanie("https://inny.example/", true)));
    }

    @Test
    public void failedPlanPageLoadsTheOfflinePage() {
        WebViewClient klient = cien.getWebViewClient();
        klient.onReceivedError(webView, zadanie("https://plan.example/obraz.png", false), BLAD);
        klient.onReceivedError(webView, zadanie("https://inny.example/", true), BLAD);
        // Failures on subresources or on other hosts leave the page unchanged.
        assertEquals(lokalny, webView.getUrl());

        klient.onReceivedError(webView, zadanie("https://plan.example/kurs?a=1&b=2", true), BLAD);
        // A failed main-frame load on the plan host opens the offline page with the failed URL
        // encoded as wroc.
        assertEquals(lokalny + "/offline.html?wroc=" + Uri.encode("https://plan.example/kurs?a=1&b=2"),
            webView.getUrl());
    }

    @Test
    public void downloadOpensTheUrlOutsideTheApp() {
        cien.getDownloadListener().onDownloadStart("https://plan.example/plik.pdf", "ua", "", "application/pdf", 10);
        Intent otwarte = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, otwarte.getAction());
        assertEquals("https://plan.example/plik.pdf", otwarte.getDataString());
    }

    @Test
    public void backWalksHistoryAndLeavesTheGentlePromptAsSkipped() throws Exception {
        cien.pushEntryToHistory("https://plan.example/a");
        cien.pushEntryToHistory("https://plan.example/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://plan.example/a", webView.getUrl());

        // Marks version 3 as the one the prompt showed, so leaving the prompt with back stores it
        // as skipped and returns to wroc.
        Uruchom.ustaw("widzianaWersja", 3);
        webView.loadUrl(lokalny + "/?nowa=1&wroc=" + Uri.encode("https://plan.example/a?x=1"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://plan.example/a?x=1", webView.getUrl());
        assertEquals(3, activity.getSharedPreferences("aktualizacje", 0).getInt("pominieta_wersja", 0));

        // A wroc that is not https on the plan host is replaced by START_URL.
        for (String wroc : new String[] {"http://plan.example/a", "https://inny.example/"}) {
            webView.loadUrl(lokalny + "/?nowa=1&wroc=" + Uri.encode(wroc));
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(BuildConfig.START_URL, webView.getUrl());
        }
        // None of these back presses moved the task to the background.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void localServerAnswersEachPageTheAppLoads() throws Exception {
        String wroc = Uri.encode("https://plan.example/a");
        for (String adres : new String[] {"/", "/?wymagana=1", "/?nowa=1&wroc=" + wroc, "/offline.html?wroc=" + wroc}) {
            WebResourceResponse odpowiedz =
                activity.getBridge().getLocalServer().shouldInterceptRequest(zadanie(lokalny + adres, true));
            String strona = new String(odpowiedz.getData().readAllBytes(), StandardCharsets.UTF_8);
            // The offline page is recognised by its wroc element; the other pages by the instaluj
            // element.
            assertTrue(adres, strona.contains(adres.startsWith("/offline") ? "id=\"wroc\"" : "id=\"instaluj\""));
        }
    }
}
