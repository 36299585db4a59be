package com.eldaza.assist;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Màn hình khởi động: cầu Capacitor nạp hai plugin BtGps và DocTb. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BtGps.class);
        registerPlugin(DocTb.class);
        super.onCreate(savedInstanceState);
    }
}
