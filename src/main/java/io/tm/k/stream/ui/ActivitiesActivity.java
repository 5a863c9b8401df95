/*
 * Shows the stored activity records in a one-column list, with an empty-state layout when there
 * are none. The clear button asks for confirmation in a MessageDialog, then deletes every record
 * and reloads the list. Item taps and long presses are accepted but do nothing. onCreate must
 * build the views before the first refresh, because refreshList toggles view visibility.
 */
package io.tm.k.stream.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ActivitiesAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;

import java.util.ArrayList;

public class ActivitiesActivity extends BaseActivity {

    ImageButton backButton;
    Button clearButton;
    LinearLayout emptyLayout;
    NestedScrollView scrollView;
    RecyclerView lv;
    /**
     * Backing rows shared with the adapter and refilled in place by refreshList.
     */
    ArrayList<ActivitiesItem> list;
    ActivitiesAdapter adapter;
    LinearLayoutManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);

        initView();
        refreshList();
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v ->{
            finish();
        });
        clearButton = fv(R.id.button_clear);
        clearButton.setOnClickListener(v->{
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(r.s(R.string.message_clear_activities_data));
            dialog.setNegativeLabel(r.s(R.string.cancel));
            dialog.setDeleteLabel(r.s(R.string.clear));
            // Runs only on confirmation: wipes the table, then reloads so the empty layout appears
            // before the toast.
            dialog.setPositiveListener((fragment, param) -> {
                db.deleteAllActivitiesItems();
                refreshList();
                Util.showToast(this, r.s(R.string.message_activities_all_clear), false);
            });
            sdf(dialog);
        });

        emptyLayout = fv(R.id.layout_empty);
        scrollView = fv(R.id.scroll_list);
        lv = fv(R.id.lv);

        // A span count of 1 makes the grid behave as a vertical list; the field is typed as
        // LinearLayoutManager, which GridLayoutManager extends.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        list = new ArrayList<>();
        adapter = new ActivitiesAdapter(this,
                R.layout.item_activities,
                list,
                new ActivitiesAdapter.ActivitiesAdapterListener() {
                    @Override
                    public void OnItemClick(int position, ActivitiesItem item) {
                    }
                    @Override
                    public void OnItemLongClick(int position, ActivitiesItem item) {
                    }
                });
        lv.setAdapter(adapter);
    }


    /**
     * Clears and refills the same list object, then notifies the adapter, instead of assigning a
     * new list. The null guards allow a call before initView, but the visibility lines still need
     * the views it finds.
     */
    private void refreshList() {
        if(list == null){
            list = new ArrayList<>();
        }
        list.clear();
        list.addAll(db.geteActivitiesItems());
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        // With zero rows, the placeholder shows and the scroll view hides; with one or more, the
        // reverse.
        boolean isEmpty = list.size() <= 0;
        emptyLayout.setVisibility(isEmpty? View.VISIBLE : View.GONE);
        scrollView.setVisibility(isEmpty? View.GONE : View.VISIBLE);
    }

}
