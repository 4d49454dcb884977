/*
 * Tests the DriverDownload plugin end to end by posting the same bridge message the web page sends
 * and reading the JSON answer the bridge evaluates back into the WebView. Each test gets a fresh
 * MainActivity from MainActivityTest.start(), and the saveFile helper drains every looper before
 * reading the answer. Covered cases: writing through MediaStore Downloads on the default SDK,
 * writing a real file under the public Download folder when SDK_INT is forced to 28, and the error
 * messages for a traversing filename and for bad base64.
 */
package es.dalribex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DriverDownloadPluginTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts its own activity and
     * bridge rather than sharing one.
     */
    private final MainActivity activity = MainActivityTest.start();

    /** Calls DriverDownload.saveFile as the web page does and returns Capacitor's answer to the page. */
    private JSONObject saveFile(String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"DriverDownload\","
                + "\"methodName\":\"saveFile\",\"options\":" + options + "}");
        // The looper passes are repeated so that work one looper posts to another, including the
        // answer posted back to the WebView, has run before the answer is read.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // The evaluated script wraps the result object in a call, so the text from the first '{'
        // through the last '}' is cut out and parsed as the answer.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    /**
     * A failed call answers with an error object, and only its message is compared.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void savesIntoMediaStoreDownloadsFromAndroid10() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Inserts then get ids 1 and 2 in order, so the two registered streams capture the bytes
        // of the first and second save.
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        Uri firstUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        resolver.registerOutputStream(firstUri, first);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), second);

        JSONObject saved = saveFile("{\"filename\":\"a.txt\",\"mimeType\":\"text/plain\",\"base64\":\"aG9sYQ==\"}")
            .getJSONObject("data");
        assertEquals("Descargas/a.txt", saved.getString("path"));
        assertEquals(firstUri.toString(), saved.getString("uri"));
        assertEquals("hola", first.toString());
        assertEquals("Guardado en Descargas/a.txt", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(firstUri, view.getData());
        assertEquals("text/plain", view.getType());

        // With only base64 given, the plugin falls back to the name download.bin, and the insert
        // row below shows the MIME type falls back to application/octet-stream.
        assertEquals("Descargas/download.bin", saveFile("{\"base64\":\"AQI=\"}").getJSONObject("data").getString("path"));
        // The payload "AQI=" decodes to two bytes, so a size of 2 means the whole payload reached
        // the second stream.
        assertEquals(2, second.size());
        // Index 1 is the second insert, the one made by the save that had no filename.
        ContentValues row = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals("download.bin", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/octet-stream", row.getAsString(MediaStore.Downloads.MIME_TYPE));
    }

    @Test
    public void savesIntoPublicDownloadBelowAndroid10() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Setting the external storage root to the parent of the public Download folder makes the
        // plugin's file writes land in a real folder that the test can read back.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that outlives the test, so the old value is saved here and
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            JSONObject saved = saveFile("{\"filename\":\"a.txt\",\"mimeType\":\"text/plain\",\"base64\":\"aG9sYQ==\"}")
                .getJSONObject("data");
            File file = new File(downloads, "a.txt");
            assertEquals(file.getAbsolutePath(), saved.getString("path"));
            assertEquals("hola", Files.readString(file.toPath()));
            assertEquals("content://es.dalribex.android.fileprovider/downloads/a.txt", saved.getString("uri"));

            // The second assertion checks that the rejected "../" name wrote nothing one level
            // above Download.
            assertEquals("Nombre de archivo inválido", error(saveFile("{\"filename\":\"../x.txt\",\"base64\":\"aG9sYQ==\"}")));
            assertFalse(new File(downloads.getParentFile(), "x.txt").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rejectsEmptyAndMalformedBase64() throws Exception {
        assertEquals("base64 vacío", error(saveFile("{\"filename\":\"a.txt\",\"base64\":\"\"}")));
        // A single character is not valid base64, and the message appends the decoder's own reason
        // after the prefix.
        assertEquals("base64 inválido: bad base-64", error(saveFile("{\"filename\":\"a.txt\",\"base64\":\"A\"}")));
    }
}
