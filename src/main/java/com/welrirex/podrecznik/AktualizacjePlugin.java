/*
 * Lets the web page report the installed version, read the update manifest, record a skipped
 * version, and download and launch the installer. All network work runs on a daemon thread started
 * by w_tle, and every path there ends in resolve or reject. Installing fetches the manifest,
 * requires a 64-character SHA-256 and a higher versionCode, and reuses a cached APK when its hash
 * matches. Otherwise it downloads to a .tmp file, renames it, and verifies the hash before handing
 * a FileProvider URI to the system installer. The skip state lives in SharedPreferences and is
 * shared with MainActivity through the static helpers.
 */
package com.welrirex.podrecznik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Sprawdza manifest na stronie, pobiera i otwiera instalator apki.
 */
@CapacitorPlugin(name = "Aktualizacje")
public class AktualizacjePlugin extends Plugin {

    private static final String TAG = "PodrecznikAktualizacje";
    /**
     * Used as both the connect timeout and the read timeout for the manifest and APK requests, so
     * the 15 s limit applies to each read rather than to the whole download.
     */
    private static final int CZAS_HTTP_MS = 15000;
    /**
     * 60 × 1024 × 1024 = 62,914,560 bytes; the long literal keeps the product in long.
     */
    private static final long MAKS_APK = 60L * 1024 * 1024;
    /**
     * The APK is stored at cacheDir/aktualizacje/podrecznik.apk, with a .tmp sibling while
     * downloading; FileProvider.getUriForFile in instaluj needs the provider configuration to
     * cover this path.
     */
    private static final String KATALOG = "aktualizacje";
    private static final String PLIK = "podrecznik.apk";

    /** Wersja zainstalowanej apki. */
    @PluginMethod
    public void info(PluginCall call) {
        // versionCode falls back to 0, and versionName to an empty string, when the package lookup
        // fails.
        JSObject wynik = new JSObject();
        wynik.put("versionCode", kodWersji(getContext()));
        wynik.put("versionName", nazwaWersji(getContext()));
        wynik.put("startUrl", BuildConfig.START_URL);
        call.resolve(wynik);
    }

    /** Czyta manifest na stronie. Bez pobierania, bez instalowania. */
    @PluginMethod
    public void sprawdz(PluginCall call) {
        // The manifest is fetched over the network, so the work leaves the calling thread and the
        // result is delivered from the background thread.
        w_tle(() -> {
            try {
                JSONObject manifest = pobierzManifest(getContext());
                JSObject wynik = new JSObject();
                wynik.put("apka", JSObject.fromJSONObject(manifest));
                // Both flags compare against the installed code, and a missing field reads as 0;
                // e.g. installed 2, versionCode 3, minVersionCode 0 gives nowsza true and wymagana
                // false.
                wynik.put("wymagana", wymagana(getContext(), manifest));
                wynik.put("nowsza", manifest.optInt("versionCode", 0) > kodWersji(getContext()));
                wynik.put("versionCode", kodWersji(getContext()));
                call.resolve(wynik);
            } catch (Exception e) {
                // Every failure here, including a non-200 status or an unparsable manifest, is
                // reported with code SIEC.
                call.reject(e.getMessage(), "SIEC");
            }
        });
    }

    /** Zapamietuje wersje jako pominieta razem z czasem pominiecia. */
    @PluginMethod
    public void pomin(PluginCall call) {
        // A missing versionCode argument becomes 0, which the static pomin ignores, so the call
        // resolves without storing anything.
        pomin(getContext(), call.getInt("versionCode", 0));
        call.resolve();
    }

    /**
     * Pobiera APK i pokazuje instalator
     *
     * Kazdy blad idzie do call.reject po polsku, nic nie ginie po drodze
     * w ciszy.
     */
    @PluginMethod
    public void instaluj(PluginCall call) {
        w_tle(() -> {
            try {
                JSONObject manifest = pobierzManifest(getContext());
                String url = manifest.getString("url");
                String sha = manifest.optString("sha256", "");
                // A hex SHA-256 is 64 characters; without it the download could not be verified,
                // so installation stops before the APK is fetched.
                if (sha.length() != 64) {
                    throw new Exception("manifest bez sumy kontrolnej, nie instaluje");
                }
                // Refuses the same or an older build, e.g. installed 2 and manifest 2.
                if (manifest.optInt("versionCode", 0) <= kodWersji(getContext())) {
                    throw new Exception("w manifescie nie ma nowszej wersji");
                }

                // A file left by an earlier run is reused only when its hash matches the current
                // manifest; otherwise it is downloaded again.
                File plik = new File(katalog(), PLIK);
                boolean juzJest = plik.isFile()
                    && sha.equalsIgnoreCase(sha256(plik));
                if (!juzJest) {
                    // Progress goes to JavaScript listeners of postep; the pobieram stage starts
                    // at 0 and pobierz updates it.
                    zdarzenie("pobieram", 0);
                    pobierz(url, plik);
                    zdarzenie("sprawdzam", 100);
                    // The comparison ignores case because sha256 returns lower-case hex; on a
                    // mismatch the file is deleted, so the next attempt downloads again instead of
                    // reusing it.
                    if (!sha.equalsIgnoreCase(sha256(plik))) {
                        plik.delete();
                        throw new Exception("pobrany plik jest uszkodzony, sprobuj jeszcze raz");
                    }
                }

                // From Android O the user must allow this app to install packages. Without that
                // permission the app's settings screen is opened and the call is rejected with
                // ZGODA. The verified APK stays cached, so a retry skips the download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    Intent zgoda = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                    // getContext() is not necessarily an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    zgoda.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(zgoda);
                    call.reject("brak zgody na instalacje", "ZGODA");
                    return;
                }

                zdarzenie("instaluje", 100);
                // The installer reads the file through a content URI whose authority is the
                // package name plus .fileprovider; the read-grant flag below gives it access to
                // that URI.
                Uri apk = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", plik);
                Intent installIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(installIntent);
                // Resolves once the installer screen is launched, not when the installation
                // finishes.
                call.resolve();
            } catch (UnknownHostException | SocketException | SocketTimeoutException e) {
                Log.e(TAG, "instalacja: siec", e);
                call.reject(e.getMessage() != null ? e.getMessage() : "brak sieci", "SIEC");
            } catch (Exception e) {
                Log.e(TAG, "instalacja nie wyszla", e);
                call.reject(e.getMessage() != null ? e.getMessage() : "nieznany blad", "BLAD");
            }
        });
    }

    // --- manifest i wersje ------------------------------------------------

    /** Sekcja "apka" z manifestu na stronie, maks. 256 KB. */
    static JSONObject pobierzManifest(Context c) throws Exception {
        // Takes a Context instead of using the plugin's own, because MainActivity also calls it
        // for its periodic check.
        HttpURLConnection polaczenie =
            (HttpURLConnection) new URL(BuildConfig.MANIFEST_URL).openConnection();
        try {
            polaczenie.setConnectTimeout(CZAS_HTTP_MS);
            polaczenie.setReadTimeout(CZAS_HTTP_MS);
            // Caching is switched off locally and no-cache is sent upstream, so a newly published
            // manifest is seen on the next check.
            polaczenie.setUseCaches(false);
            polaczenie.setRequestProperty("Cache-Control", "no-cache");
            polaczenie.setRequestProperty("User-Agent", "PlanIdeisApp/" + kodWersji(c));
            // Any status other than 200 aborts before the body is read.
            int kod = polaczenie.getResponseCode();
            if (kod != HttpURLConnection.HTTP_OK) {
                throw new Exception("serwer aktualizacji odpowiedzial " + kod);
            }
            try (InputStream we = polaczenie.getInputStream()) {
                ByteArrayOutputStream bufor = new ByteArrayOutputStream();
                byte[] porcja = new byte[8192];
                int n;
                // The size check runs after each chunk, so it fails once more than 262,144 bytes
                // arrive, with at most one extra 8 KB chunk buffered.
                while ((n = we.read(porcja)) > 0) {
                    bufor.write(porcja, 0, n);
                    if (bufor.size() > 256 * 1024) {
                        throw new Exception("manifest za duzy");
                    }
                }
                // The body is decoded as UTF-8 and only the apka object is returned; a missing or
                // non-object apka fails.
                JSONObject dokument = new JSONObject(
                    new String(bufor.toByteArray(), StandardCharsets.UTF_8));
                JSONObject apka = dokument.optJSONObject("apka");
                if (apka == null) {
                    throw new Exception("manifest bez sekcji apka");
                }
                return apka;
            }
        } finally {
            // Runs whether parsing succeeds or throws, releasing the connection in both cases.
            polaczenie.disconnect();
        }
    }

    /**
     * Returns the installed versionCode, or 0 if the lookup throws. From Android P the long code
     * is read and narrowed to int; older systems read the int field.
     */
    static int kodWersji(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            long kod;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                kod = info.getLongVersionCode();
            } else {
                kod = info.versionCode;
            }
            return (int) kod;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An empty string stands for both a null versionName and a failed lookup.
     */
    static String nazwaWersji(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    // --- polityka prosby o update -----------------------------------------

    private static SharedPreferences prefs(Context c) {
        // Private preferences file holding pominieta_wersja and pominieta_czas, written by pomin
        // and read by miekka.
        return c.getSharedPreferences("aktualizacje", Context.MODE_PRIVATE);
    }

    static void pomin(Context c, int wersja) {
        // Values of 0 or below are ignored, so an absent version never overwrites a real skip; a
        // later skip replaces the earlier one, and apply writes asynchronously.
        if (wersja <= 0) return;
        prefs(c).edit()
            .putInt("pominieta_wersja", wersja)
            .putLong("pominieta_czas", System.currentTimeMillis())
            .apply();
    }

    /**
     * Passes only numbers to PolitykaAktualizacji.pokazMiekka, so the decision itself needs no
     * Context.
     */
    static boolean miekka(Context c, JSONObject manifest) {
        SharedPreferences p = prefs(c);
        return PolitykaAktualizacji.pokazMiekka(
            kodWersji(c),
            manifest.optInt("versionCode", 0),
            manifest.optInt("minVersionCode", 0),
            p.getInt("pominieta_wersja", 0),
            p.getLong("pominieta_czas", 0),
            System.currentTimeMillis());
    }

    static boolean wymagana(Context c, JSONObject manifest) {
        // E.g. installed 2 and minVersionCode 3 gives true; a missing field is 0 and never forces
        // an update.
        return manifest.optInt("minVersionCode", 0) > kodWersji(c);
    }

    // --- pobieranie ---------------------------------------------------------

    /** Tylko adresy https, limit 60 MB. */
    private void pobierz(String url, File cel) throws Exception {
        // The download URL comes from the manifest; lower-casing makes the scheme check
        // case-insensitive, and any other scheme is refused before connecting.
        if (!url.toLowerCase().startsWith("https://")) {
            throw new Exception("plik aktualizacji nie po https, nie pobieram");
        }
        HttpURLConnection polaczenie = (HttpURLConnection) new URL(url).openConnection();
        try {
            polaczenie.setConnectTimeout(CZAS_HTTP_MS);
            polaczenie.setReadTimeout(CZAS_HTTP_MS);
            polaczenie.setInstanceFollowRedirects(true);
            int kod = polaczenie.getResponseCode();
            if (kod != HttpURLConnection.HTTP_OK) {
                throw new Exception("serwer z plikiem odpowiedzial " + kod);
            }
            // This is -1 when the server sends no length; progress events are then skipped
            // entirely and only the byte limit applies.
            long rozmiar = polaczenie.getContentLengthLong();
            // Data is written to the .tmp file and renamed only after the stream ends, so the
            // target name never holds a partial download.
            File tymczasowy = new File(cel.getPath() + ".tmp");
            try (InputStream we = polaczenie.getInputStream();
                 OutputStream wy = new FileOutputStream(tymczasowy)) {
                byte[] porcja = new byte[16 * 1024];
                long pobrano = 0;
                int n;
                int ostatniProcent = -1;
                while ((n = we.read(porcja)) > 0) {
                    wy.write(porcja, 0, n);
                    pobrano += n;
                    // Checked after each chunk is written, so at most one 16 KB chunk past the
                    // limit reaches disk before aborting.
                    if (pobrano > MAKS_APK) {
                        throw new Exception("plik wiekszy niz 60 MB, przerywam");
                    }
                    if (rozmiar > 0) {
                        // Whole percent, e.g. 5,000,000 of 20,000,000 bytes gives 25; an event is
                        // sent only when the value changes, not for every chunk.
                        int procent = (int) (pobrano * 100 / rozmiar);
                        if (procent != ostatniProcent) {
                            ostatniProcent = procent;
                            zdarzenie("pobieram", procent);
                        }
                    }
                }
            }
            // A failed rename is reported as a failure to save the file.
            if (!tymczasowy.renameTo(cel)) {
                throw new Exception("nie moge zapisac pliku");
            }
        } finally {
            polaczenie.disconnect();
        }
    }

    // --- pliki i skrot ------------------------------------------------------

    private File katalog() {
        // Created on demand inside the app's cache directory.
        File d = new File(getContext().getCacheDir(), KATALOG);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Streams the file through SHA-256 in 16 KB chunks and returns lower-case hex, the form
     * compared against the manifest's sha256.
     */
    private static String sha256(File plik) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream we = new FileInputStream(plik)) {
            byte[] porcja = new byte[16 * 1024];
            int n;
            while ((n = we.read(porcja)) > 0) {
                md.update(porcja, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, e.g. byte 0x0a becomes 0a, so the result is always 64
        // characters.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Called from the background thread with a stage name and a percent.
     */
    private void zdarzenie(String etap, int procent) {
        JSObject progress = new JSObject();
        progress.put("etap", etap);
        progress.put("procent", procent);
        notifyListeners("postep", progress);
    }

    private void w_tle(Runnable praca) {
        // Daemon, so a pending check or download does not keep the process alive; each call starts
        // its own thread and nothing cancels it.
        Thread t = new Thread(praca, "podrecznik-aktualizacje");
        t.setDaemon(true);
        t.start();
    }
}
