/*
 * Dialog fragment that shows a title, a message, up to three buttons, a progress bar and a notice
 * line. Each setter stores its value and returns the dialog for chaining, and it touches the views
 * only after onCreateView has bound them. initializeViews then replays every stored value, so
 * settings made before the dialog is shown still appear. The same fields are saved to and restored
 * from the instance-state bundle across recreation. Every button first notifies its listener with
 * the dialog's tag and then dismisses.
 */
package io.tm.k.stream.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseDialogFragment;

/**
 * Listeners, tag, fv and createArguments are inherited from BaseDialogFragment.
 */
public class MessageDialog extends BaseDialogFragment {
    public static final String TAG = "MessageDialog";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; they must stay paired.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_POSITIVE_LABEL = "positive_label";
    private static final String TAG_NEGATIVE_LABEL = "negative_label";
    private static final String TAG_DELETE_LABEL = "delete_label";
    private static final String TAG_SHOW_PROGRESS = "show_progress";
    private static final String TAG_NOTI = "noti";

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    private String deleteLabel;
    private boolean showProgress;
    private String noti;

    public static MessageDialog newInstance(String tag) {
        MessageDialog dialog = new MessageDialog();
        dialog.createArguments(tag);
        return dialog;
    }


    /**
     * A restored bundle overwrites every field, including values set before recreation. A fresh
     * dialog gets an empty title when none was set, so the title row starts hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TAG_TITLE);
            message = savedInstanceState.getString(TAG_MESSAGE);
            positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
            negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
            deleteLabel = savedInstanceState.getString(TAG_DELETE_LABEL);
            showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
            noti = savedInstanceState.getString(TAG_NOTI);
        } else {
            if (title == null) {
                title = "";
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_message;
    }

    private TextView titleText;
    private LinearLayout titleLayout;
    private TextView messageText;
    private ProgressBar progressBar;
    private View buttonLayout;
    private Button positiveButton;
    private Button negativeButton;
    private Button deleteButton;
    private TextView notiText;

    /**
     * Binds every view before initializeViews, because the replayed setters dereference them as
     * soon as isViewCreated turns true.
     */
    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        titleText = fv(R.id.text_dlg_title);
        titleLayout = fv(R.id.layout_dlg_title);
        messageText = fv(R.id.text_message);
        progressBar = fv(R.id.progress);

        buttonLayout = fv(R.id.layout_button);
        positiveButton = fv(R.id.button_positive);
        negativeButton = fv(R.id.button_negative);
        deleteButton = fv(R.id.button_delete);
        notiText = fv(R.id.text_noti);
        initializeViews();
    }

    /**
     * On phones the dialog width is set to 80 percent of the display, for example 1080 pixels
     * becomes 864. Tablets keep the layout's width.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Util.isTablet(getActivity()) == false) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(TAG_TITLE, title);
        state.putString(TAG_MESSAGE, message);
        state.putString(TAG_POSITIVE_LABEL, positiveLabel);
        state.putString(TAG_NEGATIVE_LABEL, negativeLabel);
        state.putString(TAG_DELETE_LABEL, deleteLabel);
        state.putBoolean(TAG_SHOW_PROGRESS, showProgress);
        state.putString(TAG_NOTI, noti);
    }

    /**
     * A null title hides the title text. An empty title keeps the text visible but hides the whole
     * title row, because TextUtils.isEmpty treats both null and "" as empty.
     */
    public MessageDialog setTitle(String title) {
        this.title = title;
        if (!isViewCreated()) {
            return this;
        }
        if (title != null) {
            titleText.setText(title);
        }
        titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * A null message is shown as empty text rather than hiding the view.
     */
    public MessageDialog setMessage(String msg) {
        this.message = msg;
        if (!isViewCreated()) {
            return this;
        }
        messageText.setText(message == null ? "" : message);
        return this;
    }

    public MessageDialog setNoti(String noti) {
        this.noti = noti;
        if (!isViewCreated()) {
            return this;
        }

        if (noti != null) {
            notiText.setText(noti);
        }
        notiText.setVisibility(noti != null ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Each label setter hides its button when given null and then rechecks whether the button bar
     * should be shown at all.
     */
    public MessageDialog setPositiveLabel(String positive) {
        this.positiveLabel = positive;
        if (!isViewCreated()) {
            return this;
        }

        if (positive != null) {
            positiveButton.setText(positive);
        }
        positiveButton.setVisibility(positive != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    public MessageDialog setNegativeLabel(String negative) {
        this.negativeLabel = negative;
        if (!isViewCreated()) {
            return this;
        }

        if (negative != null) {
            negativeButton.setText(negative);
        }
        negativeButton.setVisibility(negative != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    /**
     * The delete button has its own label and visibility but reports through the positive
     * listener.
     */
    public MessageDialog setDeleteLabel(String delete) {
        this.deleteLabel = delete;

        if (!isViewCreated()) {
            return this;
        }

        if (delete != null) {
            deleteButton.setText(delete);
        }
        deleteButton.setVisibility(delete != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    /**
     * Progress visibility is saved with the other fields, so it survives recreation.
     */
    public MessageDialog showProgress(boolean progress) {
        this.showProgress = progress;
        if (!isViewCreated()) {
            return this;
        }
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Click handlers are attached before the values are replayed. A missing listener still lets
     * the click dismiss the dialog.
     */
    private void initializeViews() {
        positiveButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onDialogPositive(this, tag);
            }
            dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            if (negativeListener != null) {
                negativeListener.onDialogNegative(this, tag);
            }
            dismiss();
        });

        deleteButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onDialogPositive(this, tag);
            }
            dismiss();
        });

        setTitle(title);
        setMessage(message);
        setPositiveLabel(positiveLabel);
        setNegativeLabel(negativeLabel);
        setDeleteLabel(deleteLabel);
        showProgress(showProgress);
        setNoti(noti);
    }

    /**
     * negativeButton serves as the marker because it is assigned in onCreateView together with the
     * other views, before any setter can reach them.
     */
    private boolean isViewCreated() {
        return negativeButton != null;
    }

    /**
     * Reads the stored label fields rather than button visibility. The bar is hidden only when all
     * three labels are null.
     */
    private void setButtonLayout() {
        buttonLayout.setVisibility((positiveLabel == null && negativeLabel == null && deleteLabel == null) ? View.GONE : View.VISIBLE);
    }
}
