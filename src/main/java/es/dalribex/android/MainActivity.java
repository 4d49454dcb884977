package es.dalribex.android;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private static final String PREFS_NAME = "ds-android-version-cache";
    private static final String KEY_LAST_VERSION_CODE = "lastVersionCode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar plugins locales ANTES del super.onCreate.
        registerPlugin(DriverDownloadPlugin.class);
        // The bridge and its WebView exist only after super.onCreate, so all WebView setup must
        // follow it.
        super.onCreate(savedInstanceState);
        // Mitigación del persistent-cache: NO_CACHE + wipe en cambio de versionCode.
        configureWebViewCache();
        purgeWebCacheIfVersionChanged();
        // Los links al sitio web deben cargar la página local
        // (https://localhost/...) dentro de la app.
        keepNavigationInsideApp();
    }

    /**
     * Intercepta navegaciones hacia el sitio web y las convierte
     * a una carga interna de https://localhost/.
     */
    private void keepNavigationInsideApp() {
        try {
            if (getBridge() == null) return;
            final WebView webView = getBridge().getWebView();
            if (webView == null) return;

            // Subclassing BridgeWebViewClient keeps Capacitor's own handling for every URL not
            // redirected here.
            webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = request != null ? request.getUrl() : null;
                    if (isWebsite(url)) {
                        view.loadUrl(toLocalUrl(url));
                        // Returning true stops the WebView from loading the original remote URL.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } catch (Exception e) {
            Log.w("MainActivity", "keepNavigationInsideApp fallo: " + e.getMessage());
        }
    }

    private boolean isWebsite(Uri url) {
        if (url == null) return false;
        String host = url.getHost();
        if (host == null) return false;
        // Hosts are case-insensitive. The leading dot in the suffix test matches subdomains but
        // not a host like "myfleetportal.example".
        host = host.toLowerCase();
        return host.equals("fleetportal.example") || host.endsWith(".fleetportal.example");
    }

    /** Convierte una URL del sitio web (path, query y fragment) en el equivalente local. */
    private String toLocalUrl(Uri url) {
        String path = url.getPath();
        String localPath = (path != null && path.contains("driver-docs"))
            ? "/driver-docs.html"
            : "/index.html";
        StringBuilder sb = new StringBuilder("https://localhost").append(localPath);
        String q = url.getQuery();
        String f = url.getFragment();
        if (q != null && !q.isEmpty()) sb.append('?').append(q);
        if (f != null && !f.isEmpty()) sb.append('#').append(f);
        return sb.toString();
    }

    /**
     * Bloquea cache del WebView para que cada navegación sea fresca.
     */
    private void configureWebViewCache() {
        try {
            if (getBridge() == null) return;
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            WebSettings settings = webView.getSettings();
            // LOAD_NO_CACHE = 2 → ignora cache local completamente.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // DOM storage is separate from the cache mode, so localStorage and databases keep
            // working under LOAD_NO_CACHE.
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            Log.i("MainActivity", "WebSettings.cacheMode = LOAD_NO_CACHE (canal beta)");
        } catch (Exception e) {
            Log.w("MainActivity", "configureWebViewCache fallo: " + e.getMessage());
        }
    }

    /**
     * Si la versionCode del instalado cambió desde el último arranque, limpiamos
     * cache + storage del WebView. No toca la versionCode si ya está sincronizada.
     */
    @SuppressWarnings("deprecation")
    private void purgeWebCacheIfVersionChanged() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // This is -1 when nothing is stored, so the first launch always purges.
        int lastSeen = prefs.getInt(KEY_LAST_VERSION_CODE, -1);
        int currentCode;
        try {
            // versionCode is deprecated on newer APIs, hence the suppression. If the lookup fails,
            // nothing is purged or stored.
            currentCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }

        if (lastSeen == currentCode) {
            // Misma versión que la última vez — no purgar.
            return;
        }

        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                webView.clearMatches();
                webView.clearSslPreferences();
            }
            WebStorage.getInstance().deleteAllData();
            // Passing null skips the completion callback, and flush then persists the removal.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            Log.i("MainActivity", "Cache+Storage+Cookies purgados (" + lastSeen + " → " + currentCode + ")");
        } catch (Exception e) {
            Log.w("MainActivity", "Error purgando cache: " + e.getMessage());
        }

        // The code is stored even if purging threw, so each version is purged at most once. apply
        // writes asynchronously.
        prefs.edit().putInt(KEY_LAST_VERSION_CODE, currentCode).apply();
    }
}
