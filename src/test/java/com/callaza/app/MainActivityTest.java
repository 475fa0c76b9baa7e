/*
 * Robolectric tests drive MainActivity's Capacitor bridge the way the web page would. post() sends
 * a message naming an ImpresoraBluetooth method, and answer() idles the main looper until the
 * JavaScript evaluated for that call's id appears. printed() reads back what reached the printer's
 * shadow socket. The callbackId counter is shared, so answer() and error() always refer to the
 * most recent post(). Each test sets permission and adapter state itself, and answerPermission()
 * replays the result of the system permission dialog.
 */
package com.callaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

// Robolectric's Bluetooth shadows stand in for the phone's radio and the printer; each call is
// posted to the bridge as the web side's JavaScript posts it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * socket() and printed() look up the device by this same address that tickets name.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private MainActivity activity;
    /**
     * post() pre-increments this, so the first call carries id "1" and answer() matches the id of
     * the latest post.
     */
    private int callbackId;

    @Before
    public void start() {
        // The current WebView package is set before setupActivity builds the activity and its
        // bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Tests about the permission prompt skip this, so the plugin has to ask for BLUETOOTH_CONNECT.
     */
    private void grantPermissionAndEnableBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The options text is spliced in raw, so it must already be a JSON literal such as "{}".
     */
    private void post(String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"ImpresoraBluetooth\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    // Waits for the answer to the last call, as window.Capacitor.fromNative receives it.
    private JSONObject answer() throws Exception {
        // Runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds. The sleep
        // leaves time for work that is not on the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The evaluated script passes the result JSON as its argument, so the text between
                // the first '(' and the last ')' is parsed.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    private String error(String method, String options) throws Exception {
        post(method, options);
        // Failing calls carry their text under error.message rather than data.
        return answer().getJSONObject("error").getString("message");
    }

    /**
     * NO_WRAP keeps line breaks out of the base64, which would otherwise land inside the JSON
     * string.
     */
    private static String ticket(byte[] bytes) {
        return "{\"mac\":\"" + MAC + "\",\"bytes\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}";
    }

    private static BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
            .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * readNBytes blocks until length bytes arrive or the stream ends, so a short write yields a
     * shorter array and the assertion fails.
     */
    private static byte[] printed(int length) throws Exception {
        return shadowOf(socket()).getOutputStreamSink().readNBytes(length);
    }

    private void answerPermission(int result) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Polls because the plugin's permission request may reach the activity only after a delay.
        for (int i = 0; i < 500 && shadow.getLastRequestedPermission() == null; i++) {
            Thread.sleep(10);
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
        // The grant is applied before the result is dispatched, so the plugin's check after the
        // dialog sees Bluetooth allowed and on.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantPermissionAndEnableBluetooth();
        }
        Intent intent = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // Delivers the result under the key the activity uses for requestPermissions, just as a
        // closing system dialog would.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, intent);
    }

    @Test
    public void startsWithThePluginRegistered() {
        assertNotNull(activity.getBridge().getPlugin("ImpresoraBluetooth"));
        assertEquals("CallaZa", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }

    @Test
    public void listarGivesPairedDevicesOrSaysBluetoothIsOff() throws Exception {
        grantPermissionAndEnableBluetooth();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Impresora");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer, nameless));
        post("listar", "{}");
        String list = answer().getJSONObject("data").getJSONArray("aparatos").toString();
        assertTrue(list, list.contains("{\"nombre\":\"Impresora\",\"mac\":\"" + MAC + "\"}"));
        assertTrue(list, list.contains("{\"nombre\":\"66:77:88:99:AA:BB\",\"mac\":\"66:77:88:99:AA:BB\"}"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("El Bluetooth está apagado", error("listar", "{}"));
    }

    @Test
    public void imprimirSendsTheWholeTicket() throws Exception {
        grantPermissionAndEnableBluetooth();
        byte[] bytes = new byte[600];
        // Bytes 0 to 199 stay 0 and bytes 200 to 599 become 7, so a dropped or reordered chunk
        // changes the compared array.
        Arrays.fill(bytes, 200, 600, (byte) 7);
        post("imprimir", ticket(bytes));
        JSONObject data = answer().getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals(600, data.getInt("bytes"));
        assertArrayEquals(bytes, printed(600));
    }

    @Test
    public void imprimirRejectsMissingArgumentsFailedConnectionsAndBadBase64() throws Exception {
        grantPermissionAndEnableBluetooth();
        assertEquals("Falta la impresora o el ticket", error("imprimir", "{\"bytes\":\"QUJD\"}"));
        // The socket for MAC is closed before the call, and the answer must report a failed
        // connection.
        socket().close();
        assertTrue(error("imprimir", ticket(new byte[3])).startsWith("No se pudo conectar con la impresora"));
        // Resetting the shadow devices lets the third call get past connecting, so the malformed
        // base64 must produce the printing error.
        ShadowBluetoothDevice.reset();
        assertTrue(error("imprimir", "{\"mac\":\"" + MAC + "\",\"bytes\":\"QUJD=A\"}").startsWith("No se pudo imprimir: "));
    }

    @Test
    public void permissionIsAskedForAndRefusalRejects() throws Exception {
        // With no grant beforehand, the call has to wait on the permission prompt.
        post("listar", "{}");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(answer().getJSONObject("error").getString("message").startsWith("Hace falta permiso de Bluetooth"));
    }

    @Test
    public void imprimirGoesOnOnceThePermissionIsGranted() throws Exception {
        // Posted before any grant; the same pending call must finish after the grant and deliver
        // all three bytes.
        post("imprimir", ticket(new byte[] { 1, 2, 3 }));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(answer().getJSONObject("data").getBoolean("ok"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, printed(3));
    }
}
