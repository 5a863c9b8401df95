/*
 * A dialog for entering a playlist name, either to create a new playlist or to rename the item
 * passed to setItem. The mode is fixed by newInstance and selects the heading, the save button
 * label and whether saving builds a new item. Saving first validates the name as non-empty and not
 * already used. It then writes the item through db, logs a creation activity for new playlists
 * only, notifies the listener and dismisses.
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
import android.widget.EditText;
import android.widget.TextView;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseDialogFragment;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.PlaylistItem;

import java.util.UUID;

public class PlaylistDialog extends BaseDialogFragment {
    public static final String TAG = "PlaylistDialog";

    /**
     * Values compared with currMode to choose labels, the new-item path and the duplicate-title
     * exemption.
     */
    public static int MODE_NEW = 0;
    public static int MODE_EDIT = 1;

    private PlaylistItem item;
    private EditText nameEdit;      // title을 입력할 EditText
    private Button cancelButton, okButton;
    private TextView titleText;     // 다이얼로그 타이틀

    private PlaylistDialogListener listener;
    private int currMode = MODE_NEW;


    public static PlaylistDialog newInstance(String tag, int mode) {
        PlaylistDialog dialog = new PlaylistDialog();
        dialog.createArguments(tag);
        // The mode is kept only in this field, not in the arguments set by createArguments.
        dialog.currMode = mode;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false, false);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On non-tablets the width is 85% of the display width, for example 1080 px becomes 918
        // px.
        if (!Util.isTablet(getActivity())) {
            Display display = ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = (int) (metrics.widthPixels * 0.85f);
            getDialog().getWindow().setAttributes(lp);
        }

        // Pre-fills the existing title 100 ms later, posted through the EditText. This repeats on
        // every onResume and is skipped when there is no item or its title is empty.
        if (item != null && !TextUtils.isEmpty(item.getTitle())) {
            // 기존 타이틀은 약간 지연시켜 입력
            if (nameEdit != null) {
                nameEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameEdit.setText(item.getTitle());
                    }
                }, 100);
            }
        }
    }


    private void initView() {
        titleText = fv(R.id.text_title);
        titleText.setText(r.s(currMode == MODE_NEW ? R.string.new_playlist : R.string.edit_playlist));
        nameEdit = fv(R.id.edit_title);
        cancelButton = fv(R.id.button_cancel);
        // Cancel notifies the listener, if any, and then closes without writing anything.
        cancelButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });

        okButton = fv(R.id.button_save);
        okButton.setOnClickListener(view -> {
            // On a failed check, checkTitle has already shown a toast, and the dialog stays open.
            if (!checkTitle()) {
                return;
            }

            // 신규 등록이면 ID 생성
            if (currMode == MODE_NEW) {
                item = new PlaylistItem();
                // A random UUID has its hyphens removed and is upper-cased, so the 36-character
                // form becomes 32 characters.
                item.setPlaylistId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                item.setPId("app_local");
                item.setCreateAt(System.currentTimeMillis());
            }
            // In edit mode this updates the item given to setItem, so setItem must have been
            // called first. Both modes refresh the title and the at time.
            item.setTitle(nameEdit.getText().toString());
            item.setAt(System.currentTimeMillis());

            db.insertOrUpdatePlaylistItem(item);

            // 신규 등록이면 히스토리 저장
            if (currMode == MODE_NEW) {
                // The activity record is built from the saved item and written only when a
                // playlist is created, not when one is renamed.
                ActivitiesItem activitiesItem = new ActivitiesItem(item);
                activitiesItem.setType(ActivitiesItem.TYPE_PLAYLIST);
                activitiesItem.setAction(ActivitiesItem.ACTION_CREATE);
                db.insertOrUpdateActivitiesItem(activitiesItem);
            }

            if (listener != null) {
                listener.onSavePlaylistItem(item);
            }
            dismiss();
        });
        okButton.setText(r.s(currMode == MODE_NEW ? R.string.create : R.string.edit));

    }

    /**
     * title 입력 검사
     */
    public boolean checkTitle() {
        // Returns false and shows a toast when the name is empty or already in use. Otherwise it
        // returns true.
        String s = nameEdit.getText().toString();
        if (TextUtils.isEmpty(s)) {
            Util.showToast(getActivity(), r.s(R.string.message_empty_playlist_title), false);
            return false;
        }
        // 이미 입력된 타이틀 있으면 (편집 중인 플레이리스트 자신의 타이틀은 제외)
        if (db.checkDuplicatePlaylistTitle(s) && !(currMode == MODE_EDIT && s.equals(item.getTitle()))) {
            Util.showToast(getActivity(), r.s(R.string.message_already_exist_playlist_title), false);
            return false;
        }

        return true;
    }

    public void setItem(PlaylistItem item) {
        this.item = item;
    }

    public void setListener(PlaylistDialogListener listener) {
        this.listener = listener;
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_playlist;
    }


    /**
     * onCancel is called from the cancel button. onSavePlaylistItem receives the item after the db
     * write.
     */
    public interface PlaylistDialogListener {
        void onCancel();

        void onSavePlaylistItem(PlaylistItem playlistItem);
    }
}
