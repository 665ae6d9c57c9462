/*
 * Hosts SettingsFragment and relays color picks from ColorChooserDialog to it, passing the
 * dialog's tag, which the fragment set to the preference key, together with the chosen color.
 */
package com.ixrenix.netspeed.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.ixrenix.netspeed.R;

public class SettingsActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {

    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.llContainer, fragment).commit();
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {

    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int color) {
        // The tag tells the fragment which color preference was picked.
        fragment.onColorChanged(dialog.tag(), color);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
