package com.draritro.touchlock.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draritro.touchlock.ServiceReceiver;

/**
 * Opened by the pinned shortcut: sends the action in its shortcut_url extra to ServiceReceiver and
 * finishes without a screen.
 */
public class StartLockActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendBroadcast(new Intent(this, ServiceReceiver.class).setAction(getIntent().getStringExtra("shortcut_url")));
        finish();
    }
}
