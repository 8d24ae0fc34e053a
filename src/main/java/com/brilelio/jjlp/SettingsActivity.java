/*
 * Redirects straight to AppPageActivity's "settings" page and finishes immediately, leaving no
 * empty screen behind.
 */
package com.brilelio.jjlp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(AppPageActivity.createIntent(this, "settings"));
        finish();
    }
}
