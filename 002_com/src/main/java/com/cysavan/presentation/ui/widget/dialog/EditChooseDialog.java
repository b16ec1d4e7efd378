/*
 * A view, hidden until showDialog, that lists VideoSourceItem entries four to a page in a
 * RecyclerView, with one item marked as chosen at a time. showDialog copies the list, resets to
 * page 1 and fills a new adapter. nextPage and prePage move between pages. Each page change
 * selects the page's first item and notifies the DialogShowListener. getChoseContent returns the
 * info of the item selected last.
 */
package com.cysavan.presentation.ui.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavan.hileia.R;
import com.cysavan.presentation.ui.adapter.record.CategoryAdapter;
import com.cysavan.presentation.ui.adapter.record.VideoSourceItem;
import com.cysavan.presentation.ui.widget.recyclerviewhelper.VerticalLayoutManager;
import com.cysavan.publiclib.toast.ToastUtils;

import java.util.ArrayList;

public class EditChooseDialog extends RelativeLayout {
    private String TAG = "EditChooseDialog";
    private CategoryAdapter categoryAdapter;
    private RecyclerView rvCategory;
    /**
     * Holds the full list; the adapter is given one page-sized sub-range of it at a time.
     */
    private final ArrayList<VideoSourceItem> categoryItems = new ArrayList<>();
    private String chooseCategory = "";
    private int mCurrentPage = 1;
    private int mTotalPage = 1;
    private int PAGE_SIZE = 4;
    private DialogShowListener mDialogShowListener;

    public EditChooseDialog(Context context) {
        this(context, null);
    }

    public EditChooseDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditChooseDialog(Context context, AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.dialog_edit_choose, this);
        setVisibility(GONE);
        rvCategory = findViewById(R.id.rv_category);
    }

    /**
     * The list must hold at least one item, because the first item is marked as chosen.
     */
    public void showDialog(ArrayList<VideoSourceItem> list) {
        setVisibility(VISIBLE);
        categoryAdapter = new CategoryAdapter();
        chooseCategory = "";
        categoryItems.clear();
        categoryItems.addAll(list);
        categoryItems.get(0).setInChoose(true);
        mCurrentPage = 1;
        // Example: 10 items give ceil(10 / 4.0) = 3 pages; 8 items give exactly 2.
        mTotalPage = (int) Math.ceil(categoryItems.size() / (PAGE_SIZE * 1.0));
        show();
    }

    private void show() {
        rvCategory.setLayoutManager(new VerticalLayoutManager(getContext()));
        rvCategory.setAdapter(categoryAdapter);
        refreshData(mCurrentPage);
        // refreshData has already called clickItem(0) directly; this listener covers later taps.
        categoryAdapter.setOnItemClickListener((adapter, view, position) -> clickItem(position));
    }

    public String getChoseContent() {
        return chooseCategory;
    }

    /**
     * position is relative to the current page. All items on every page are cleared first, then
     * only the tapped one is marked, so one item stays chosen across page changes.
     */
    public void clickItem(int position) {
        chooseCategory = categoryAdapter.getData().get(position).getInfo();
        for (int i = 0; i < categoryItems.size(); i++) {
            categoryItems.get(i).setInChoose(false);
        }

        for (int i = 0; i < categoryAdapter.getData().size(); i++) {
            if (i == position)
                categoryAdapter.getData().get(i).setInChoose(true);
            else
                categoryAdapter.getData().get(i).setInChoose(false);
        }
        categoryAdapter.notifyDataSetChanged();
    }

    public void cancelDilog() {
        setVisibility(GONE);
    }

    public void setDialogShowListener(DialogShowListener mDialogShowListener) {
        this.mDialogShowListener = mDialogShowListener;
    }


    public void nextPage() {
        // On the last page the page stays unchanged and a toast is shown instead.
        if (mCurrentPage == mTotalPage || mTotalPage == 0) {
            ToastUtils.show("当前是最后一页");
        } else {
            mCurrentPage += 1;
            refreshData(mCurrentPage);
        }
    }

    private void refreshData(int currentPage) {
        // Example: page 3 of 10 items takes indexes 8 to min(12, 10) = 10, so the page has two
        // items.
        int toIndex = Math.min(currentPage * PAGE_SIZE, categoryItems.size());
        categoryAdapter.setList(categoryItems.subList((currentPage - 1) * PAGE_SIZE, toIndex));
        // Selecting index 0 makes the first item of every newly shown page the chosen one and
        // updates chooseCategory.
        clickItem(0);
        if (mDialogShowListener != null) {
            mDialogShowListener.onDialogShow();
        }
    }

    public void prePage() {
        // Page 1 is the lower bound; below it only a toast is shown.
        if (mCurrentPage == 1) {
            ToastUtils.show("当前是第一页");
        } else {
            mCurrentPage -= 1;
            refreshData(mCurrentPage);
        }
    }

    /**
     * Returns the adapter's current page items, not the full list.
     */
    public ArrayList<VideoSourceItem> getCurList() {
        return (ArrayList<VideoSourceItem>) categoryAdapter.getData();
    }

    public interface DialogShowListener {
        void onDialogShow();
    }

}
