/*
 * A paged tag picker shown as a dialog fragment. showDialog copies the given items, resets to page
 * 1 and shows the fragment, and onViewCreated then binds a flexbox-laid-out list to the first
 * page. Tapping an item marks it as the only chosen one and copies its text into tvContent, while
 * prePage and nextPage move through pages of five by swapping the adapter's list. Confirm checks
 * that text and passes it to the confirm listener after dismissing; cancel clears it and notifies
 * the cancel listener.
 */
package com.cysavan.presentation.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.cysavan.hileia.R;
import com.cysavan.presentation.ui.adapter.record.TextRecordAdapter;
import com.cysavan.presentation.ui.fragment.ProxyDialogFragment;
import com.cysavan.presentation.ui.adapter.record.VideoSourceItem;
import com.cysavan.publiclib.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * @Description Java Class for Text record.
 */
public class TextTagDialog extends ProxyDialogFragment {
    private String TAG = "TextTagDialog";

    /**
     * Must be an AppCompatActivity, since show casts it to one to reach the support fragment
     * manager.
     */
    private final Context context;

    private final TextRecordAdapter textRecordAdapter;

    private RecyclerView rvTags;

    private final ArrayList<VideoSourceItem> tagItems = new ArrayList<>();

    private Dialog dialog;

    private TextView confirmTv;

    private TextView tvContent;

    private TextView cancelTv;

    private OnConfirmClickListener mOnConfirmClickListener;

    private OnCancelClickListener mOnCancelClickListener;

    private DialogShowListener mDialogShowListener;

    private int mCurrentPage = 1;

    private int mTotalPage = 1;

    private int PAGE_SIZE = 5;

    public TextTagDialog(Context context) {
        this.context = context;
        textRecordAdapter = new TextRecordAdapter();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style2);
    }

    /**
     * For the fragment manager, which re-creates a shown dialog with its activity;
     * ProxyDialogFragment closes that copy.
     */
    public TextTagDialog() {
        this(null);
    }

    public void showDialog(ArrayList<VideoSourceItem> list) {
        tagItems.clear();
        tagItems.addAll(list);
        mCurrentPage = 1;

        // Pages of PAGE_SIZE items, rounded up: 12 items give ceil(12 / 5.0) = 3 pages, and an
        // empty list gives 0, which nextPage checks for.
        mTotalPage = (int)Math.ceil(tagItems.size()/(PAGE_SIZE * 1.0));
        this.show();
    }

    private void show(){
        // showNow commits the fragment at once, so onCreateView and onViewCreated run and load the
        // current page before this returns.
        showNow(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_text_tag, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialog = getDialog();
        rvTags = view.findViewById(R.id.rv_text_tags);
        confirmTv = view.findViewById(R.id.tag_dialog_confirm);
        tvContent = view.findViewById(R.id.tv_choose_content);
        cancelTv = view.findViewById(R.id.tag_dialog_cancel);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context, FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.CENTER);
        rvTags.setLayoutManager(layoutManager);
        rvTags.setAdapter(textRecordAdapter);

        refreshData(mCurrentPage);

        textRecordAdapter.setOnItemClickListener((adapter, itemView, position) -> clickItem(position));

        confirmTv.setOnClickListener(v-> {
            String title = Objects.requireNonNull(tvContent.getText()).toString();
            // Empty input and text longer than 250 characters each show a toast and leave the
            // dialog open.
            if (title.isEmpty()) {
                ToastUtils.show(requireActivity().getString(R.string.please_input_tile));
            }else if (title.length()>250){
                ToastUtils.show(requireActivity().getString(R.string.input_limit));
            } else {
                // title was captured above, so clearing the field here does not change what the
                // confirm listener receives.
                tvContent.setText("");
                dismiss();
                if (mOnConfirmClickListener != null) {
                    mOnConfirmClickListener.onConfirmClick(title);
                }
            }
        });
        cancelTv.setOnClickListener(v -> cancelDilog());

        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    public String getChoseContent(){
        // Reads the selected tag's text; only valid after onViewCreated has set tvContent.
        return tvContent.getText().toString();
    }

    /**
     * 取消dialog 消失
     */
    public void cancelDilog() {
        tvContent.setText("");
        this.dismiss();
        if (mOnCancelClickListener != null){
            mOnCancelClickListener.OnCancelClick();
        }
    }

    public void clickItem(int position) {
        // Only the item at position is marked chosen and all others are cleared; a position
        // outside the current page clears every mark and leaves tvContent unchanged.
        for (int i = 0; i < textRecordAdapter.getData().size(); i++) {
            if (i == position) {
                tvContent.setText(textRecordAdapter.getData().get(position).getInfo());
                textRecordAdapter.getData().get(i).setInChoose(true);
            } else {
                textRecordAdapter.getData().get(i).setInChoose(false);
            }
        }
        // Refreshes every row, because any of them may have lost its chosen mark.
        textRecordAdapter.notifyDataSetChanged();
    }

    //接口回调实现定义的功能
    public interface OnConfirmClickListener{
        void onConfirmClick(String content);
    }

    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        mOnConfirmClickListener = onConfirmClickListener;
    }

    public interface DialogShowListener{
        void onDialogShow();
    }

    public void setDialogShowListener(DialogShowListener dialogShowListener) {
        this.mDialogShowListener = dialogShowListener;
    }

    public interface OnCancelClickListener{
        void OnCancelClick();
    }

    public void setOnCancelClickListener(OnCancelClickListener onCancelClickListener) {
        this.mOnCancelClickListener = onCancelClickListener;
    }

    public void nextPage(){
        // With an empty list mTotalPage is 0, so without that check page 2 would be requested and
        // subList(5, 0) would throw.
        if (mCurrentPage == mTotalPage || mTotalPage == 0){
            ToastUtils.show("当前是最后一页");
        }else {
            mCurrentPage += 1;
            refreshData(mCurrentPage);
        }
    }

    private void refreshData(int currentPage){
        int toIndex = 0;
        // Clamps the end index to the list size: with 12 items, page 3 gives subList(10, 12) and
        // page 1 gives subList(0, 5); an empty list on page 1 gives subList(0, 0).
        if ((currentPage * PAGE_SIZE) > tagItems.size()){
            toIndex = tagItems.size();
        }else {
            toIndex = (currentPage * PAGE_SIZE);
        }

        textRecordAdapter.setList(tagItems.subList((currentPage -1) * PAGE_SIZE,toIndex));
        // The show listener fires on every page load, including the first one from onViewCreated,
        // not only when the dialog appears.
        if (mDialogShowListener != null){
            mDialogShowListener.onDialogShow();
        }
    }

    public void prePage(){
        if (mCurrentPage == 1){
            ToastUtils.show("当前是第一页");
        }else {
            mCurrentPage -= 1;
            refreshData(mCurrentPage);
        }
    }

    public ArrayList<VideoSourceItem> getCurList(){
        // Returns the items of the current page as held by the adapter, not the whole tag list.
        return (ArrayList<VideoSourceItem>) textRecordAdapter.getData();
    }
}
