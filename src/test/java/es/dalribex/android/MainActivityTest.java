package es.dalribex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity as Android does, on a device with a current WebView installed. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A GET request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> new HashMap<String, String>();
                default -> method.getName().equals("isForMainFrame");
            });
    }

    @Test
    public void startRegistersPluginAndLoadsLocalApp() throws Exception {
        Bridge bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("DriverDownload"));
        WebView webView = bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        String page = new Scanner(bridge.getLocalServer().shouldInterceptRequest(request("https://localhost/"))
            .getData()).useDelimiter("\\A").next();
        assertTrue(page, page.contains("<h1>Dalribex</h1>"));
    }

    @Test
    public void webViewSkipsCacheAndKeepsStorage() {
        WebSettings settings = start().getBridge().getWebView().getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
    }
}
