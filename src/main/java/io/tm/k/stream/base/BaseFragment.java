/*
 * Gives each fragment db, r and the application object once attached, and a view lookup bound to
 * its own inflated layout.
 */
package io.tm.k.stream.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.ResUtil;

/**
 * Base of the fragments: inflates getLayoutId(), then calls onCreateView(Bundle), inside which fv
 * finds the views of the layout just inflated.
 */
public abstract class BaseFragment extends Fragment {
    protected DBController db;
    protected ResUtil r;
    protected BaseApplication app;

    private View root;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        db = new DBController(context);
        r = new ResUtil(context);
        // The cast holds only if the application object is a BaseApplication; otherwise it throws
        // ClassCastException.
        app = (BaseApplication) context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is stored before the hook so fv works inside it; before this point root is null.
        root = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return root;
    }

    protected <T extends View> T fv(int id) {
        return root.findViewById(id);
    }
}
