/*
 * Decodes a base64 payload sent from the web layer and writes the bytes as a user-visible file in
 * the device's Downloads folder, using MediaStore on Android 10 and later and a direct file write
 * exposed through FileProvider on older versions. After a successful write it shows a Toast, tries
 * to open a chooser to view the file, and resolves the call with the saved path and content URI.
 */
package es.dalribex.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Plugin nativo para guardar archivos (base64) en la carpeta Download/
 * del dispositivo Android de forma visible para el usuario.
 *
 * - API 29+ (Android 10+): MediaStore Downloads
 * - API inferior: escritura directa en Download/ + URI via FileProvider.
 *
 * Tras guardar muestra un Toast con la ruta y ofrece abrir el archivo
 * con ACTION_VIEW.
 *
 * Uso desde el frontend: DriverDownload.saveFile({ filename, mimeType, base64 }).
 */
@CapacitorPlugin(name = "DriverDownload")
public class DriverDownloadPlugin extends Plugin {
    private static final String TAG = "DriverDownload";

    @PluginMethod
    public void saveFile(PluginCall call) {
        String filename = call.getString("filename", "download.bin");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        // The empty default means a missing "base64" key reaches the rejection below just like an
        // empty string.
        String base64 = call.getString("base64", "");

        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 vacío");
            return;
        }

        byte[] data;
        try {
            // Malformed input such as bad padding throws here and rejects the call before any file
            // is created.
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("base64 inválido: " + e.getMessage());
            return;
        }

        Context ctx = getContext();
        Uri fileUri = null;
        String savedPath = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+: MediaStore Downloads — escribe directo en Download/
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                fileUri = ctx.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
                );
                // insert can return null when the provider refuses the row, and no file exists to
                // write in that case.
                if (fileUri == null) {
                    call.reject("MediaStore insert devolvió null");
                    return;
                }
                try (OutputStream os = ctx.getContentResolver().openOutputStream(fileUri)) {
                    if (os == null) {
                        call.reject("openOutputStream devolvió null");
                        return;
                    }
                    os.write(data);
                    os.flush();
                }
                // This is a human-readable label for the Toast and result, not a real filesystem
                // path.
                savedPath = "Descargas/" + filename;
            } else {
                // API < 29: escribir en Downloads/ + exponer via FileProvider
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                File outFile = new File(dir, filename);
                String dirPath = dir.getCanonicalPath();
                // Comparing canonical paths rejects names that escape the folder, e.g. "../x.pdf"
                // resolves to the parent directory. The added separator stops a sibling such as
                // ".../Download2/x" from passing a plain prefix test.
                if (!outFile.getCanonicalPath().startsWith(dirPath + File.separator)) {
                    call.reject("Nombre de archivo inválido");
                    return;
                }

                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(data);
                    fos.flush();
                }

                // The authority is the package name plus ".fileprovider", and a matching provider
                // must be declared for this call to succeed.
                fileUri = FileProvider.getUriForFile(
                    ctx,
                    ctx.getPackageName() + ".fileprovider",
                    outFile
                );
                savedPath = outFile.getAbsolutePath();
            }

            Log.i(TAG, "Archivo guardado: " + savedPath);

            // Notificar al usuario con un Toast visible
            final String finalPath = savedPath;
            // Toasts must be shown on the UI thread, so the message is posted there instead of
            // being shown from the plugin call's thread.
            getActivity().runOnUiThread(() ->
                Toast.makeText(ctx, "Guardado en " + finalPath, Toast.LENGTH_LONG).show()
            );

            // Intent ACTION_VIEW para que el usuario pueda abrir el archivo
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(fileUri, mimeType);
                // NEW_TASK is needed because the activity is started from a Context rather than an
                // Activity, and the read grant lets the chosen viewer open the content URI.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(viewIntent, "Abrir con");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chooser);
            } catch (Exception openErr) {
                Log.w(TAG, "No se pudo abrir el archivo automáticamente: " + openErr.getMessage());
            }

            JSObject result = new JSObject();
            result.put("path", savedPath);
            // fileUri is non-null here because both branches either set it or return early.
            result.put("uri", fileUri.toString());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error guardando " + filename, e);
            call.reject("Error guardando archivo: " + e.getMessage());
        }
    }
}
