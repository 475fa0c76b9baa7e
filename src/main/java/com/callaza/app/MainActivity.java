package com.callaza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Se registra antes de llamar a super.onCreate
        registerPlugin(ImpresoraBluetooth.class);
        // super.onCreate builds the bridge, which only sees plugins already registered.
        super.onCreate(savedInstanceState);
    }
}
