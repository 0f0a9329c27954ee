/*
 * Shows the settings screen by placing a SettingsFragment over the activity's whole content area.
 */
package ml.usefulappx.tspro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the settings screen.
 */
public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a first creation, because after recreation the fragment
        // manager has already restored it, and a second replace would swap it for a new instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
