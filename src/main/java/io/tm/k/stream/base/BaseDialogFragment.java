/*
 * The tag is kept in two places. The field is set at once by createArguments, so a caller can read
 * it before showing. The arguments bundle lets onCreate restore it when the fragment is rebuilt.
 * onAttach creates db and r, onCreateDialog drops the title bar and applies the outside-touch
 * flag, and onCreateView stores the inflated root before calling the subclass hook.
 */
package io.tm.k.stream.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.ResUtil;

/**
 * Base of the dialogs: inflates getLayoutId(), then calls onCreateView(Bundle), inside which fv
 * finds the views of the layout just inflated. The tag given to createArguments is the one the
 * dialog is shown under and the one its listeners are told.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private static final String ARG_TAG = "tag";

    public interface DialogPositiveListener {
        void onDialogPositive(BaseDialogFragment dialog, String tag);
    }

    public interface DialogNegativeListener {
        void onDialogNegative(BaseDialogFragment dialog, String tag);
    }

    protected String tag;
    protected DialogPositiveListener positiveListener;
    protected DialogNegativeListener negativeListener;
    protected DBController db;
    protected ResUtil r;

    private View root;
    /**
     * Read only in onCreateDialog, so setCancelable(boolean, boolean) must be called before the
     * dialog is created.
     */
    private boolean canceledOnTouchOutside = true;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    protected void createArguments(String tag) {
        this.tag = tag;
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        db = new DBController(context);
        r = new ResUtil(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the tag after the system recreates the fragment, when the field set by
            // createArguments went away with the old instance.
            tag = getArguments().getString(ARG_TAG);
        }
    }

    public void setCancelable(boolean cancelable, boolean canceledOnTouchOutside) {
        setCancelable(cancelable);
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is stored before the hook runs, because fv inside the hook searches root.
        root = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return root;
    }

    protected <T extends View> T fv(int id) {
        // root is null until onCreateView inflates the layout, so fv cannot be used earlier.
        return root.findViewById(id);
    }

    public void setPositiveListener(DialogPositiveListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(DialogNegativeListener listener) {
        negativeListener = listener;
    }
}
