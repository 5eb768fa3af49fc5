package net.lormelix.appsreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import net.lormelix.util.Log;

/**
 * Base activity for all activities in app
 */
public abstract class ABase extends AppCompatActivity {
    private static final String TAG = "ABase";

    protected TextView tvToolbarTitle;

    /**
     * Called when starting Activity
     *
     * @param savedInstanceState saved Bundle if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout name comes from the class name minus its first character, lowercased, so a
        // subclass named AMain loads "a_main"; a subclass named otherwise gets no layout.
        String layout = "a_" + getLocalClassName().substring(1).toLowerCase();
        Log.v(TAG, "onCreate, layout: " + layout);
        // getIdentifier returns 0 when no such layout exists, leaving the activity without
        // content, toolbar or custom title.
        int layoutID = getResources().getIdentifier(layout, "layout", getPackageName());
        if (layoutID > 0) {
            setContentView(layoutID);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Hides the action bar's own title so it does not duplicate the custom toolbar_title
            // view.
            getSupportActionBar().setTitle(null); //disable default title, second one will show

            tvToolbarTitle = findViewById(R.id.toolbar_title);
        } else {
            Log.e(TAG, "layout missing!");
        }
    }

    /**
     * Called to populate options menu
     *
     * @param menu Menu object
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_amain, menu);
        return true;
    }

    /**
     * Set title on app bar.
     *
     * @param title title text
     */
    public void setTitle(String title) {
        // Stays null when the layout was missing, so titles are then silently dropped.
        if(tvToolbarTitle != null) {
            tvToolbarTitle.setText(title);
        }
    }
}
