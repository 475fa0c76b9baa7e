/*
 * Exposes paired Bluetooth printers to the web layer and sends Base64-encoded tickets to them over
 * an RFCOMM serial link. Both plugin entry points first check the runtime Bluetooth permission,
 * and both route through a single permission callback that reads the original method name to
 * decide whether to list or print. Listing reads the bonded devices synchronously. Printing
 * validates its arguments on the calling thread, then connects, writes and closes the socket on a
 * new thread that resolves or rejects the call.
 */
package com.callaza.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(
    name = "ImpresoraBluetooth",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class ImpresoraBluetooth extends Plugin {

    // UUID estándar del perfil de puerto serie (SPP) por Bluetooth
    private static final UUID PUERTO_SERIE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The permission is only checked on API level S and later; on older versions this returns
    // false, so calls proceed without a request.
    private boolean necesitaPermiso() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && getPermissionState("bluetooth") != PermissionState.GRANTED;
    }

    @PluginMethod
    public void listar(PluginCall call) {
        if (necesitaPermiso()) {
            requestPermissionForAlias("bluetooth", call, "permisoResuelto");
            return;
        }
        responderLista(call);
    }

    @PermissionCallback
    private void permisoResuelto(PluginCall call) {
        if (necesitaPermiso()) {
            call.reject("Hace falta permiso de Bluetooth: dáselo a CallaZa en Ajustes → Apps → CallaZa → Permisos");
            return;
        }
        // Shared by listar and imprimir, so the original method name picks the continuation; any
        // method other than imprimir falls back to listing.
        if ("imprimir".equals(call.getMethodName())) {
            enviar(call);
        } else {
            responderLista(call);
        }
    }

    private void responderLista(PluginCall call) {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null) {
            call.reject("Este teléfono no tiene Bluetooth");
            return;
        }
        if (!adaptador.isEnabled()) {
            call.reject("El Bluetooth está apagado");
            return;
        }
        JSArray aparatos = new JSArray();
        try {
            for (BluetoothDevice d : adaptador.getBondedDevices()) {
                JSObject o = new JSObject();
                // Devices with no reported name are shown by their address, so "nombre" is never
                // null.
                o.put("nombre", d.getName() == null ? d.getAddress() : d.getName());
                o.put("mac", d.getAddress());
                aparatos.put(o);
            }
        } catch (SecurityException e) {
            call.reject("Sin permiso de Bluetooth no se puede ver la impresora");
            return;
        }
        JSObject r = new JSObject();
        r.put("aparatos", aparatos);
        call.resolve(r);
    }

    @PluginMethod
    public void imprimir(PluginCall call) {
        if (necesitaPermiso()) {
            // Unlike listar, this keeps the call alive while the permission dialog is pending.
            call.setKeepAlive(true);
            requestPermissionForAlias("bluetooth", call, "permisoResuelto");
            return;
        }
        enviar(call);
    }

    private void enviar(PluginCall call) {
        String mac = call.getString("mac");
        String base64 = call.getString("bytes");
        if (mac == null || base64 == null) {
            call.reject("Falta la impresora o el ticket");
            return;
        }

        // Connecting, writing and sleeping all block, so they run off the calling thread, and the
        // call is settled from here.
        new Thread(() -> {
            BluetoothSocket enchufe = null;
            try {
                BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
                if (adaptador == null || !adaptador.isEnabled()) {
                    call.reject("El Bluetooth está apagado");
                    return;
                }
                // Any ongoing discovery is cancelled before connecting. A SecurityException from
                // this step is ignored, so the connection attempt still goes ahead.
                try { adaptador.cancelDiscovery(); } catch (SecurityException ignorar) {}

                // A malformed MAC makes this throw IllegalArgumentException, which ends up in the
                // generic Exception branch below.
                BluetoothDevice impresora = adaptador.getRemoteDevice(mac);
                enchufe = impresora.createRfcommSocketToServiceRecord(PUERTO_SERIE);
                enchufe.connect();

                OutputStream salida = enchufe.getOutputStream();
                byte[] ticket = Base64.decode(base64, Base64.DEFAULT);

                // Se manda en trozos de 256 bytes con una pausa entre cada uno
                int trozo = 256;
                // For a 600-byte ticket this writes 256, 256 and then 88 bytes, flushing after
                // each chunk and pausing 20 ms, so 60 ms of pauses in total.
                for (int i = 0; i < ticket.length; i += trozo) {
                    salida.write(ticket, i, Math.min(trozo, ticket.length - i));
                    salida.flush();
                    Thread.sleep(20);
                }
                // Waits another 400 ms before resolving and before finally closes the socket.
                Thread.sleep(400);

                JSObject r = new JSObject();
                r.put("ok", true);
                // Reports the decoded byte count, not the length of the Base64 text.
                r.put("bytes", ticket.length);
                call.resolve(r);
            } catch (SecurityException e) {
                call.reject("Android no dejó usar el Bluetooth: " + e.getMessage());
            } catch (IOException e) {
                call.reject("No se pudo conectar con la impresora. Fijate que esté prendida, cerca y que no esté conectada a otro teléfono. (" + e.getMessage() + ")");
            } catch (Exception e) {
                call.reject("No se pudo imprimir: " + e.getMessage());
            } finally {
                // The socket is closed on every outcome, and errors from closing are swallowed so
                // they cannot replace the result already sent.
                if (enchufe != null) {
                    try { enchufe.close(); } catch (Exception ignorar) {}
                }
            }
        }).start();
    }
}
