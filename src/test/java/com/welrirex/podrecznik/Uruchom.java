/*
 * The README's start command, not a test: runs MainActivity in Robolectric, the Android host here,
 * as the launcher would, and prints what the WebView shows before and after the first version
 * check. The tests start the app through uruchom as well.
 */
package com.welrirex.podrecznik;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Uruchom {

    /**
     * Sets MainActivity's process-wide flags as a new process has them, with the last check at
     * ostatnieSprawdzenie, and creates, starts and resumes the activity.
     */
    static ActivityController<MainActivity> uruchom(long ostatnieSprawdzenie) throws Exception {
        ustaw("odcieta", false);
        ustaw("widzianaWersja", 0);
        ustaw("ostatnieSprawdzenie", ostatnieSprawdzenie);
        // Robolectric has no WebView provider; Capacitor checks its version.
        PackageInfo przegladarka = new PackageInfo();
        przegladarka.packageName = "com.google.android.webview";
        przegladarka.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(przegladarka);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void ustaw(String pole, Object wartosc) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(pole);
        f.setAccessible(true);
        f.set(null, wartosc);
    }

    /** Waits for the app's background threads, then runs what they posted to the main thread. */
    static void czekaj() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("podrecznik-")) t.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        WebView webView = uruchom(0).get().getBridge().getWebView();
        System.out.println("WebView: " + webView.getUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        czekaj();
        System.out.println("Po sprawdzeniu wersji: " + webView.getUrl());
        ShadowLog.getLogsForTag("Podrecznik").forEach(wpis -> System.out.println(wpis.msg));
    }
}
