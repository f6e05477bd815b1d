/*
 * Robolectric tests that start MainActivity and then act as the web page on the Capacitor bridge.
 * Each call is a JSON message posted to the page's "androidBridge" interface, and the bridge's
 * reply is read back from the JavaScript it evaluates. The pay tests take the chooser the plugin
 * starts and hand it a result as a UPI app would. The saveQr test checks the gallery rows written
 * through the content resolver. The activity and bridge fields are rebuilt by start() before every
 * test, so tests share no state.
 */
package site.outlay.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

/** Starts MainActivity as Android would and plays the web page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        // The WebView package is registered before the activity is built, since building it is
        // what creates the bridge and its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        // Runs the work queued on the main looper during startup, such as the page load checked in
        // startsTheBridgeWithTheUpiPlugin, before any test asserts.
        shadowMainLooper().idle();
    }

    @Test
    public void startsTheBridgeWithTheUpiPlugin() throws Exception {
        assertNotNull(bridge.getPlugin("Upi"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Opening an asset throws if it is not packaged, which fails the test; each stream is
        // closed straight away.
        for (String asset : new String[] { "native-bridge.js", "capacitor.config.json", "public/index.html" }) {
            activity.getAssets().open(asset).close();
        }
    }

    @Test
    public void payRejectsALinkThatIsNotUpi() throws Exception {
        assertEquals("Not a UPI link.", call("pay", "{\"uri\":\"https://pay.example\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void payOpensAUpiAppAndReportsItsAnswer() throws Exception {
        // The plugin starts a chooser that wraps an ACTION_VIEW intent carrying the link unchanged
        // as its data.
        IntentForResult chooser = pay("upi://pay?pa=shop@upi&am=10");
        Intent view = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_VIEW + " upi://pay?pa=shop@upi&am=10", view.getAction() + " " + view.getData());

        // The UPI app's answer is a string of key=value pairs joined by "&". The expected data
        // copies txnId, txnRef and responseCode, turns Status=SUCCESS into status "success" with
        // paid true, and keeps the whole string as raw.
        String response = "txnId=T1&Status=SUCCESS&responseCode=00&txnRef=R9";
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("response", response));
        JSONObject paid = answer().getJSONObject("data");
        assertEquals("success", paid.getString("status"));
        assertTrue(paid.getBoolean("paid"));
        assertEquals("T1", paid.getString("txnId"));
        assertEquals("R9", paid.getString("txnRef"));
        assertEquals("00", paid.getString("responseCode"));
        assertEquals(response, paid.getString("raw"));
    }

    @Test
    public void payWithNoAnswerFromTheUpiAppIsUnknown() throws Exception {
        // A cancelled result with no data intent must still settle the call, as status "unknown"
        // with paid false.
        shadowOf(activity).receiveResult(pay("upi://pay?pa=shop@upi").intent, Activity.RESULT_CANCELED, null);
        JSONObject unknown = answer().getJSONObject("data");
        assertEquals("unknown", unknown.getString("status"));
        assertFalse(unknown.getBoolean("paid"));
    }

    @Test
    public void saveQrRejectsNothingToSave() throws Exception {
        assertEquals("v1.5: nothing to save.", call("saveQr", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void saveQrWritesThePngToTheGallery() throws Exception {
        // Any bytes would do here; the test only checks that the same bytes are read back from the
        // saved file.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        // NO_WRAP keeps the Base64 text free of line breaks, so it can sit inside the JSON string
        // literal.
        String base64 = Base64.encodeToString(png, Base64.NO_WRAP);
        JSONObject saved = call("saveQr", "{\"base64\":\"" + base64 + "\",\"name\":\"qr\"}").getJSONObject("data");
        assertTrue(saved.getBoolean("saved"));

        ShadowContentResolver gallery = shadowOf(activity.getContentResolver());
        ContentValues row = gallery.getInsertStatements().get(0).getContentValues();
        // The name option "qr" is followed by digits and ".png", for example "qr-1700.png".
        assertTrue(row.getAsString(Media.DISPLAY_NAME).matches("qr-\\d+\\.png"));
        assertEquals("image/png", row.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures/Outlay", row.getAsString(Media.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, and the first update sets it to 0 once the bytes
        // are written.
        assertEquals(1, (int) row.getAsInteger(Media.IS_PENDING));
        assertEquals(0, (int) gallery.getUpdateStatements().get(0).getContentValues().getAsInteger(Media.IS_PENDING));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(saved.getString("uri")))) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    private IntentForResult pay(String link) {
        post("pay", "{\"uri\":\"" + link + "\"}");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Posts the page's call on the bridge and returns the answer that the page gets. */
    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return answer();
    }

    private void post(String method, String options) {
        // The page's side of the bridge is the JavaScript interface that the bridge adds to its
        // WebView.
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Every call uses callbackId "1", which works because each test waits for one answer
        // before it posts again.
        page.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Upi\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // All loopers are idled, not only the main one, so work the bridge passes to other threads
        // finishes before post returns.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private JSONObject answer() throws Exception {
        shadowMainLooper().idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Only the last evaluated script is read; for example "window.Capacitor.fromNative({...})"
        // is cut to "{...}" by removing the prefix and the closing parenthesis.
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }
}
