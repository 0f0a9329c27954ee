package ml.usefulappx.tspro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ml.usefulappx.tspro.utils.FontSizePrefs;
import ml.usefulappx.tspro.utils.Logger;

public class TorrentInfoActivity extends AppCompatActivity {
    private static String TAG = TorrentInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedBundleState) {
        Logger.debug(TAG, "onCreate(): " + savedBundleState);
        super.onCreate(savedBundleState);

        //Applying theme before setContentView
        getTheme().applyStyle(
                new FontSizePrefs(this)
                        .getFontStyle()
                        .getStyleRes(),
                true
        );


        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        //actionbar displays home-button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_info));

        //If savedBundleState is null, it is a fresh start, new fragment is added
        //else, it is a device rotation or a resume after app-exit or the new intent, then the #Fragment-Manager automatically saves and restores fragments as part of the instance state.

        if (savedBundleState == null) {
            // Added only on a fresh start. On recreation the restored fragment is reused, and
            // adding another would put a second copy in the container.
            TorrentInfoFragment torrentInfoFragment = new TorrentInfoFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_container, torrentInfoFragment).addToBackStack(null).
                    commit();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed()");
        // Finishes directly instead of running the default back handling. Up navigation goes
        // through here as well.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        Logger.debug(TAG, "onSupportNavigateUp()");
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * The intent carries no extras; this activity needs nothing passed in to start.
     */
    public static Intent newIntent(Context packageContext) {
        Logger.debug(TAG, "newIntent()");
        Intent intent = new Intent(packageContext, TorrentInfoActivity.class);
        return intent;
    }
}
