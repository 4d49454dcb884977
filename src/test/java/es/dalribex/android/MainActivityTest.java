package es.dalribex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity as Android does, on a device with a current WebView installed. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // The shadow reports this package as the installed WebView for the launch that follows.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs work that setup posted, such as the initial page load,
        // before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A GET request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // The proxy answers getUrl, getMethod and getRequestHeaders. Every other method returns a
        // boolean that is true only for isForMainFrame, so isRedirect and hasGesture read as
        // false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> new HashMap<String, String>();
                default -> method.getName().equals("isForMainFrame");
            });
    }

    /** What Capacitor's local server answers the WebView for url. */
    static String serve(Bridge bridge, String url) {
        // The "\A" delimiter makes the whole response body a single token, so next() returns the
        // full page.
        return new Scanner(bridge.getLocalServer().shouldInterceptRequest(request(url)).getData())
            .useDelimiter("\\A").next();
    }

    @Test
    public void startRegistersPluginAndLoadsLocalApp() throws Exception {
        Bridge bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("DriverDownload"));
        WebView webView = bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        String page = serve(bridge, "https://localhost/");
        assertTrue(page, page.contains("<h1>Dalribex</h1>"));
    }

    @Test
    public void webViewSkipsCacheAndKeepsStorage() {
        WebSettings settings = start().getBridge().getWebView().getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
    }

    @Test
    public void newVersionCodePurgesWebViewOnceAndStoresIt() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ds-android-version-cache", Context.MODE_PRIVATE);
        // On the first launch there is no stored version, so cache, history and form data are all
        // cleared, and the current code, 1 here, is stored.
        ShadowWebView first = shadowOf(start().getBridge().getWebView());
        assertTrue(first.wasClearCacheCalled() && first.wasClearHistoryCalled() && first.wasClearFormDataCalled());
        assertEquals(1, prefs.getInt("lastVersionCode", -1));

        // A second launch with the same stored code must not purge again.
        assertFalse(shadowOf(start().getBridge().getWebView()).wasClearCacheCalled());

        // A stored 7 differs from the current 1, so the next launch purges and writes 1 back.
        prefs.edit().putInt("lastVersionCode", 7).commit();
        assertTrue(shadowOf(start().getBridge().getWebView()).wasClearCacheCalled());
        assertEquals(1, prefs.getInt("lastVersionCode", -1));
    }

    @Test
    public void portalLinksLoadLocalPagesOthersGoToCapacitor() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.fleetportal.example/driver-docs?x=1#y")));
        assertEquals("https://localhost/driver-docs.html?x=1#y", shadowOf(webView).getLastLoadedUrl());
        assertTrue(serve(activity.getBridge(), "https://localhost/driver-docs.html?x=1").contains("<h1>Documentos"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://FLEETPORTAL.example/trips")));
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());

        // myfleetportal.example only ends with the portal name, so it is not routed locally: the
        // loaded URL stays the same and an ACTION_VIEW intent for the original URL is started
        // instead.
        client.shouldOverrideUrlLoading(webView, request("https://myfleetportal.example/driver-docs"));
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://myfleetportal.example/driver-docs", opened.getDataString());
    }
}
