package site.outlay.app;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Upi Plugin
 */
@CapacitorPlugin(name = "Upi")
public class UpiPlugin extends Plugin {

  // Build identifier, shown in the error messages.
  private static final String BUILD = "1.5";

  @PluginMethod
  public void pay(PluginCall call) {
    String uri = call.getString("uri");

    if (uri == null || !uri.startsWith("upi://")) {
      call.reject("Not a UPI link.");
      return;
    }

    Intent base = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

    // How many apps can open upi:// on this phone?
    int found;
    try {
      // The count is used only in the error messages below; a failed query counts as zero rather
      // than stopping the payment.
      found = getContext().getPackageManager().queryIntentActivities(base, 0).size();
    } catch (Exception e) {
      found = 0; // couldn't check - just try the launch
    }

    try {
      // Explicit chooser. result comes back to payResult() below.
      Intent chooser = Intent.createChooser(base, "Pay with");
      // The call is kept and resolved later in payResult, so pay returns here without resolving
      // it.
      startActivityForResult(call, chooser, "payResult");
      return;
    } catch (ActivityNotFoundException e) {
      // Fall through to the direct launch.
    } catch (Exception e) {
      // Errors other than ActivityNotFoundException end here, skipping the direct launch.
      call.reject("v" + BUILD + ": chooser failed (" + found + " UPI apps seen) - " + e);
      return;
    }

    try {
      // Reached only when the chooser threw ActivityNotFoundException.
      startActivityForResult(call, base, "payResult");
    } catch (Exception e2) {
      call.reject("v" + BUILD + ": no UPI app took it (" + found + " seen) - " + e2);
    }
  }

  /**
   * Save the generated QR PNG to the phone gallery (Pictures/Outlay).
   * Expects {@code base64} (no data: prefix) and an optional {@code name}.
   */
  @PluginMethod
  public void saveQr(PluginCall call) {
    String b64 = call.getString("base64");
    if (b64 == null || b64.isEmpty()) {
      call.reject("v" + BUILD + ": nothing to save.");
      return;
    }

    try {
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      // The timestamp suffix keeps repeated saves apart, e.g. name "rent" at millis 1000 gives
      // "rent-1000.png"; a missing name falls back to "outlay-upi".
      String name = call.getString("name", "outlay-upi") + "-" + System.currentTimeMillis() + ".png";

      ContentResolver resolver = getContext().getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

      Uri collection;
      boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
      if (scoped) {
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Outlay");
        // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written and the
        // flag is reset further down.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      } else {
        // Pre-Android-10 still needs WRITE_EXTERNAL_STORAGE for this path.
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      }

      // insert creates an empty media row and returns its content Uri, or null when the provider
      // refuses it.
      Uri uri = resolver.insert(collection, values);
      if (uri == null) {
        call.reject("v" + BUILD + ": the gallery refused the file.");
        return;
      }

      OutputStream out = resolver.openOutputStream(uri);
      if (out == null) {
        call.reject("v" + BUILD + ": could not open the file to write.");
        return;
      }
      // finally closes the stream even if the write throws; that exception is then rejected by the
      // catch at the end.
      try { out.write(bytes); } finally { out.close(); }

      if (scoped) {
        // Clearing first makes the update change only IS_PENDING, which publishes the finished
        // image.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
      }

      JSObject ret = new JSObject();
      ret.put("saved", true);
      ret.put("uri", uri.toString());
      call.resolve(ret);
    } catch (SecurityException e) {
      // Raised when the app lacks storage permission for the insert or write.
      call.reject("v" + BUILD + ": not allowed to save pictures. Screenshot the QR instead.");
    } catch (Exception e) {
      call.reject("v" + BUILD + ": could not save the QR - " + e);
    }
  }

  /**
   * Fires when the UPI app returns. Builds the app's response fields into a JS result.
   */
  @ActivityCallback
  private void payResult(PluginCall call, ActivityResult result) {
    // Without a saved call there is nothing to resolve.
    if (call == null) return;

    JSObject out = new JSObject();
    Intent data = result.getData();
    String resp = (data != null) ? data.getStringExtra("response") : null;

    // No result data or no "response" extra still resolves, with status "unknown" and paid false.
    if (resp == null) {
      out.put("status", "unknown");
      out.put("paid", false);
      call.resolve(out);
      return;
    }

    String status = null, txnId = null, responseCode = null, txnRef = null;
    for (String pair : resp.split("&")) {
      // Limit 2 keeps any '=' inside a value, e.g. "txnId=a=b" gives key "txnid" and value "a=b";
      // pairs without '=' are skipped.
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        // Keys are lowercased so "Status" and "STATUS" both match; unknown keys are ignored and a
        // repeated key keeps its last value.
        String k = kv[0].trim().toLowerCase();
        String v = kv[1].trim();
        switch (k) {
          case "status": status = v; break;
          case "txnid": txnId = v; break;
          case "responsecode": responseCode = v; break;
          case "txnref": txnRef = v; break;
        }
      }
    }

    // Only SUCCESS in any case counts as paid, e.g. "Status=FAILURE" yields status "failure" and
    // paid false.
    boolean paid = status != null && status.equalsIgnoreCase("SUCCESS");

    out.put("status", status != null ? status.toLowerCase() : "unknown");
    out.put("paid", paid);
    out.put("txnId", txnId);
    out.put("txnRef", txnRef);
    out.put("responseCode", responseCode);
    // The unparsed response is passed along so the web layer can read fields not extracted here.
    out.put("raw", resp);
    call.resolve(out);
  }
}
