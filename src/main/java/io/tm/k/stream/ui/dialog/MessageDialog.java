/*
 * A shared dialog that shows an optional title, message, notice text, progress bar and up to two
 * buttons. Each setter stores its value in a field and touches the views only once they exist, and
 * initializeViews replays every stored field after the views are found, so the chained setters
 * work both before and after the dialog is shown. All six values go into the saved-state bundle
 * and come back in onCreate, so a recreated dialog shows the same content. Button clicks call the
 * inherited listener with the inherited tag and then dismiss.
 */
package io.tm.k.stream.ui.dialog;

import android.app.Activity;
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
import io.tm.k.stream.common.Util;

/**
 * 안내, 에러, 기타 메시지 등의 공통 다이얼로그
 */
public class MessageDialog extends BaseDialogFragment {

    public static final String TAG = "MessageDialog";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must stay the same in both
     * places or a restored dialog loses that value.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_POSITIVE_LABEL = "positive_label";
    private static final String TAG_NEGATIVE_LABEL = "negative_label";
    private static final String TAG_SHOW_PROGRESS = "show_progress";
    private static final String TAG_NOTI = "noti";

    private View buttonLayout;
    private LinearLayout titleLayout;
    private TextView titleText, messageText, notiText;
    private ProgressBar progressBar;
    private Button positiveButton, negativeButton;
    private String title, message;
    private String positiveLabel, negativeLabel, noti;
    private boolean showProgress;

    /**
     * Only the tag goes in here; the content comes afterwards through the setters, which return
     * this so the calls can be chained.
     */
    public static MessageDialog newInstance(String tag) {
        MessageDialog dialog = new MessageDialog();
        dialog.createArguments(tag);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false, false);

        // A restored dialog takes every value from the bundle, so a null title saved earlier comes
        // back as null, not as an empty string.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TAG_TITLE);
            message = savedInstanceState.getString(TAG_MESSAGE);
            positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
            negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
            showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
            noti = savedInstanceState.getString(TAG_NOTI);
        } else {
            // With no saved state, a title set before showing is kept and only a missing one
            // becomes "". With "", setTitle leaves titleText visible but hides titleLayout. With
            // null, both are hidden.
            if (title == null) {
                title = "";
            }
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // negativeButton is the field that isViewCreated tests, so setters called before this
        // method only store their values, and initializeViews then pushes them to the views.
        titleText = fv(R.id.text_dlg_title);
        titleLayout = fv(R.id.layout_dlg_title);
        messageText = fv(R.id.text_message);
        progressBar = fv(R.id.progress);
        buttonLayout = fv(R.id.layout_button);
        positiveButton = fv(R.id.button_positive);
        negativeButton = fv(R.id.button_negative);
        notiText = fv(R.id.text_noti);
        initializeViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 태블릿이 아닌경우 다이얼로그 폭 지정
        if (!Util.isTablet(getActivity())) {
            Display display = ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written values are read back under the same keys in onCreate.
        outState.putString(TAG_TITLE, title);
        outState.putString(TAG_MESSAGE, message);
        outState.putString(TAG_POSITIVE_LABEL, positiveLabel);
        outState.putString(TAG_NEGATIVE_LABEL, negativeLabel);
        outState.putBoolean(TAG_SHOW_PROGRESS, showProgress);
        outState.putString(TAG_NOTI, noti);

    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        if (!isViewCreated()) {
            return this;
        }

        // Results by case: null hides both the text and its layout, "" keeps the text visible but
        // hides the layout, and any other text shows both.
        if (title != null) {
            titleText.setText(title);
        }
        titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * 표시할 메시지
     */
    public MessageDialog setMessage(String message) {
        this.message = message;
        if (!isViewCreated()) {
            return this;
        }

        // A null message is shown as empty text. The message view's visibility is never changed.
        messageText.setText(message != null ? message : "");
        return this;
    }

    public MessageDialog setNoti(String noti) {
        this.noti = noti;
        if (!isViewCreated()) {
            return this;
        }

        // A null notice hides notiText. An empty string still leaves it visible, but with no text.
        if (noti != null) {
            notiText.setText(noti);
        }
        notiText.setVisibility(noti != null ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 긍정 버튼 이름
     */
    public MessageDialog setPositiveLabel(String label) {
        this.positiveLabel = label;
        if (!isViewCreated()) {
            return this;
        }

        // A null label hides the button, while "" shows a blank button. The shared button row is
        // then recomputed from both stored labels.
        if (label != null) {
            positiveButton.setText(label);
        }
        positiveButton.setVisibility(label != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    /**
     * 부정 버튼 이름
     */
    public MessageDialog setNegativeLabel(String label) {
        this.negativeLabel = label;
        if (!isViewCreated()) {
            return this;
        }

        if (label != null) {
            negativeButton.setText(label);
        }
        negativeButton.setVisibility(label != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    /**
     * progress 표시 여부 지정
     */
    public MessageDialog showProgress(boolean show) {
        this.showProgress = show;
        if (!isViewCreated()) {
            return this;
        }

        // The progress bar is hidden with GONE, not INVISIBLE, so it also gives up its space in
        // the layout.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Wires both buttons, then replays all stored fields. Because isViewCreated is already true
     * here, each setter now updates its views.
     */
    private void initializeViews() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still receives a live dialog instance.
                // With no listener the button only dismisses.
                if (positiveListener != null) {
                    positiveListener.onDialogPositive(MessageDialog.this, tag);
                }
                dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onDialogNegative(MessageDialog.this, tag);
                }
                dismiss();
            }
        });

        setTitle(title);
        setMessage(message);
        setPositiveLabel(positiveLabel);
        setNegativeLabel(negativeLabel);
        showProgress(showProgress);
        setNoti(noti);
    }

    /**
     * Relies on negativeButton being assigned in onCreateView. Before that, every setter returns
     * early.
     */
    private boolean isViewCreated() {
        return negativeButton != null;
    }

    private void setButtonLayout() {
        // Reads the stored label fields, not the button views, so the row is hidden only when both
        // labels are null. For example, a positive "OK" with a null negative keeps the row and
        // shows one button.
        buttonLayout.setVisibility(positiveLabel == null && negativeLabel == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_message;
    }
}
