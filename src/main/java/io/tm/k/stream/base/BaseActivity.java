package io.tm.k.stream.base;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.ResUtil;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.network.JNetworkMonitor;

/**
 * Base of every screen: settings (sp), database (db) and resources (r), view lookup, and dialogs
 * shown and found by tag. A screen that implements JNetworkMonitor.OnChangeNetworkStatusListener
 * is told of connection changes while it is in the foreground.
 */
public class BaseActivity extends AppCompatActivity {
    protected SharedPrefUtil sp;
    protected DBController db;
    protected ResUtil r;

    private JNetworkMonitor networkMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = new SharedPrefUtil(this);
        db = new DBController(this);
        r = new ResUtil(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this instanceof JNetworkMonitor.OnChangeNetworkStatusListener) {
            networkMonitor = new JNetworkMonitor((JNetworkMonitor.OnChangeNetworkStatusListener) this);
            registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onPause() {
        if (networkMonitor != null) {
            unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
        super.onPause();
    }

    protected <T extends View> T fv(int id) {
        return findViewById(id);
    }

    /**
     * Shows the dialog at once, under its own tag when it is a BaseDialogFragment.
     */
    protected void sdf(DialogFragment dialog) {
        String tag = dialog instanceof BaseDialogFragment ? ((BaseDialogFragment) dialog).tag : null;
        dialog.showNow(getSupportFragmentManager(), tag);
    }

    /**
     * The fragment or dialog shown under this tag, or null.
     */
    protected Fragment fdf(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }
}
