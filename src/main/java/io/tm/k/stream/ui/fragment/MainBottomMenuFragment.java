/*
 * A bottom navigation bar with three entries: home, search and library. A tap stores the chosen
 * entry in currentMenu, redraws all three entries so that only the selected one gets its
 * highlighted icon and dark bold label, and then reports the choice to the listener.
 * setCurrentMenu changes the selection from outside without notifying the listener. Both
 * setBottomMenu callers dereference the views found in initView, so they need onCreateView to have
 * run.
 */
package io.tm.k.stream.ui.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseFragment;
import io.tm.k.stream.common.Common;

/**
 * 페이지 하단 메뉴 처리
 */
public class MainBottomMenuFragment extends BaseFragment {
    // 0: home, 1: search, 2: library
    int currentMenu = Common.MAIN_MENU_HOME;

    LinearLayout menuHomeLayout, menuSearchLayout, menuLibraryLayout;
    ImageView menuHomeImage, menuSearchImage, menuLibraryImage;
    TextView menuHomeText, menuSearchText, menuLibraryText;

    MainBottomMenuListener listener;


    /**
     * Empty override: the visibility hint is ignored and super is not called.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    private void initView() {

        menuHomeLayout = fv(R.id.layout_menu_home);
        menuHomeLayout.setOnClickListener(menuClickListener);
        menuHomeImage = fv(R.id.image_menu_home);
        menuHomeText = fv(R.id.text_menu_home);

        // menu search
        menuSearchLayout = fv(R.id.layout_menu_search);
        menuSearchLayout.setOnClickListener(menuClickListener);
        menuSearchImage = fv(R.id.image_menu_search);
        menuSearchText = fv(R.id.text_menu_search);

        // menu library
        menuLibraryLayout = fv(R.id.layout_menu_library);
        menuLibraryLayout.setOnClickListener(menuClickListener);
        menuLibraryImage = fv(R.id.image_menu_library);
        menuLibraryText = fv(R.id.text_menu_library);

        // Applies the initial highlight from currentMenu, which is home unless changed before this
        // point.
        setBottomMenu();

    }

    View.OnClickListener menuClickListener = view -> {
        // An id that matches none of the three cases leaves currentMenu unchanged, but the bar is
        // still redrawn and the listener still called. Tapping the entry that is already selected
        // also notifies the listener again.
        switch (view.getId()) {
            case R.id.layout_menu_home:
                currentMenu = Common.MAIN_MENU_HOME;
                break;
            case R.id.layout_menu_search:
                currentMenu = Common.MAIN_MENU_SEARCH;
                break;
            case R.id.layout_menu_library:
                currentMenu = Common.MAIN_MENU_LIBRARY;
                break;
        }

        setBottomMenu();

        if (listener != null) {
            listener.onSelectedMenu(currentMenu);
        }
    };


    private void setBottomMenu() {
        // Each entry is compared on its own, so a currentMenu that equals none of the three
        // constants leaves all three drawn gray.
        boolean isSelectMenuHome = (currentMenu == Common.MAIN_MENU_HOME);
        menuHomeImage.setImageResource(isSelectMenuHome ? R.drawable.ic_home_violet_24 : R.drawable.ic_home_gray_24);
        menuHomeText.setTextColor(ContextCompat.getColor(getActivity(), isSelectMenuHome ? R.color.black_a100 : R.color.gray4_a100));
        menuHomeText.setTypeface(null, isSelectMenuHome ? Typeface.BOLD : Typeface.NORMAL);

        boolean isSelectMenuSearch = (currentMenu == Common.MAIN_MENU_SEARCH);
        menuSearchImage.setImageResource(isSelectMenuSearch ? R.drawable.ic_search_black_24 : R.drawable.ic_search_gray_24);
        menuSearchText.setTextColor(ContextCompat.getColor(getActivity(), isSelectMenuSearch ? R.color.black_a100 : R.color.gray4_a100));
        menuSearchText.setTypeface(null, isSelectMenuSearch ? Typeface.BOLD : Typeface.NORMAL);

        boolean isSelectMenuLibrary = (currentMenu == Common.MAIN_MENU_LIBRARY);
        menuLibraryImage.setImageResource(isSelectMenuLibrary ? R.drawable.ic_library_24 : R.drawable.ic_library_gray_24);
        menuLibraryText.setTextColor(ContextCompat.getColor(getActivity(), isSelectMenuLibrary ? R.color.black_a100 : R.color.gray4_a100));
        menuLibraryText.setTypeface(null, isSelectMenuLibrary ? Typeface.BOLD : Typeface.NORMAL);
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_menu;
    }


    public void setCurrentMenu(int menu) {
        // Redraws the bar but does not call the listener, unlike a tap.
        currentMenu = menu;
        setBottomMenu();
    }

    public void setListener(MainBottomMenuListener listener) {
        this.listener = listener;
    }


    public interface MainBottomMenuListener {
        /**
         * Receives the selected Common.MAIN_MENU_* value after the bar has been redrawn.
         */
        void onSelectedMenu(int menu);
    }


}
