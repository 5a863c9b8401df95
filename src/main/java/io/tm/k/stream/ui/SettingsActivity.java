/*
 * Settings screen that writes the user's choices through sp: the Wi-Fi switch, clearing of keyword
 * history in db after a confirmation dialog, and the player mode. The player mode picker is the
 * same bottom ExpandLayout used on the playlist screen, but it is opened from playerModeButton,
 * and Save only refreshes the summary instead of starting a player. setPlayerMode reads the stored
 * mode, sets playerText and highlights the matching option. It runs from onCreate, after Save and
 * on every collapse, so the summary and the highlight always end up matching the stored value.
 */
package io.tm.k.stream.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;

/**
 * Settings activity
 * <p>
 * Wi-Fi only playback
 * Select video player mode (horizontal/vertical)
 * Show version information
 * Clear search history.
 */

public class SettingsActivity extends BaseActivity {
    //Top layout view
    ImageButton backButton;

    //Settings
    Switch wifiSwitch;
    LinearLayout clearSearchHistoryButton;
    LinearLayout playerModeButton;
    TextView playerText;
    TextView versionText;

    //Player Mode layout
    ExpandLayout playerModeExpand;
    View dimPlayerModeClose;
    LinearLayout vPlayerModeLayout;
    TextView vPlayerModeText;
    LinearLayout hPlayerModeLayout;
    TextView hPlayerModeText;
    Button playerModeSaveButton;

    int selPlayerMode; //Player Mode (0: vertical, 1: horizontal)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initView();
        initPlayerMode();
        // Must run after both init methods, because it uses playerText from initView and the mode
        // views from initPlayerMode.
        setPlayerMode();
    }

    @Override
    public void onBackPressed() {
        // The dim view is shown only together with expand(true) and hidden with each
        // collapse(true), so when it is visible, back closes the picker instead of leaving the
        // screen.
        if(dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        //Top layout view
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(view -> {
            finish();
        });

        //Settings
        wifiSwitch = fv(R.id.switch_set_wifi);
        // The listener is attached before setChecked, so if the stored value differs from the
        // layout's initial state, the listener fires and writes that same value back.
        wifiSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            sp.setUseWifiPlay(checked);
        });

        wifiSwitch.setChecked(sp.isUseWifiPlay());

        clearSearchHistoryButton = fv(R.id.button_set_clear_search_history);
        clearSearchHistoryButton.setOnClickListener(view -> {
            // Only the positive listener acts: it deletes all keyword items and shows a toast. The
            // cancel label has no listener here.
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(r.s(R.string.message_clear_search_history));
            dialog.setNegativeLabel(r.s(R.string.cancel));
            dialog.setDeleteLabel(r.s(R.string.clear));
            dialog.setPositiveListener((fragment, result) -> {
                db.deleteAllKeywordItems();
                Util.showToast(SettingsActivity.this, r.s(R.string.message_search_history_all_clear), false);
            });
            sdf(dialog);
        });
        playerModeButton = fv(R.id.button_set_player);
        playerModeButton.setOnClickListener(view -> {
            // Showing the dim view along with the expand is what lets onBackPressed and a dim tap
            // close the picker.
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        });
        playerText = fv(R.id.text_set_player);
        versionText = fv(R.id.text_set_version);
        // The version shown is a fixed string, not read from the package info.
        versionText.setText("1.0.0");
    }

    /**
     * Initialize expandable bottom layout view
     */
    private void initPlayerMode() {
        playerModeExpand = fv(R.id.expand_player_mode);
        // Starts closed; later closes use collapse(true).
        playerModeExpand.collapse(false);
        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                //Player mode
                selPlayerMode = sp.getPlayerMode();
                if(selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
                } else if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL){
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
                } else {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {
                // Each close, whether by dim tap, back or Save, restores the summary and highlight
                // from the stored mode. An option tapped but not saved is therefore shown
                // unselected again.
                setPlayerMode();
            }
        });

        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        dimPlayerModeClose.setOnClickListener(view -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });
        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // These click listeners use views that are assigned a few lines later; that is fine
        // because clicks arrive only after initPlayerMode returns.
        vPlayerModeLayout.setOnClickListener(view -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
            selPlayerMode = Common.PLAYER_MODE_VERTICAL;
        });
        vPlayerModeText = fv(R.id.text_mode_v);
        hPlayerModeLayout = fv(R.id.layout_mode_h);
        hPlayerModeLayout.setOnClickListener(view -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
            selPlayerMode = Common.PLAYER_MODE_HORIZONTAL;
        });
        hPlayerModeText = fv(R.id.text_mode_h);

        playerModeSaveButton = fv(R.id.button_save_player_mode);
        playerModeSaveButton.setOnClickListener(view -> {
            // With no mode chosen, a toast appears and the picker stays open.
            if(selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(SettingsActivity.this, r.s(R.string.message_none_player_mode), false);
            } else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);

                // The explicit setPlayerMode after this write makes playerText show the new value,
                // whenever collapse(true) happens to trigger onCollapsed.
                sp.setPlayerMode(selPlayerMode);
                if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(SettingsActivity.this, r.s(R.string.message_player_selected_h), false);
                } else {
                    Util.showToast(SettingsActivity.this, r.s(R.string.message_player_selected_v), false);
                }

                setPlayerMode();
            }
        });
    }

    /**
     * Set player mode text view in settings screen
     */
    private void setPlayerMode() {
        String mode;
        // sp.getPlayerMode() is read once for each branch test; vertical and horizontal each map
        // to their own label and highlight. Any other value shows set_sub_player_none and grays
        // both options.
        if(sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL) {
            mode = r.s(R.string.set_sub_player_v);
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
        } else if(sp.getPlayerMode() == Common.PLAYER_MODE_HORIZONTAL){
            mode = r.s(R.string.set_sub_player_h);
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.red_a_100));
        } else {
            mode = r.s(R.string.set_sub_player_none);
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray4_a100));
        }

        // This line is the only place in this class that sets the summary text, so the summary
        // changes only when setPlayerMode runs.
        playerText.setText(mode);
    }
}
