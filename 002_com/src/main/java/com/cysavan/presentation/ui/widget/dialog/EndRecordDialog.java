/*
 * A dialog fragment that asks the user to confirm or cancel at the end of a recording, showing a
 * title, date, duration and count. showDialog stores these values and shows the fragment at once
 * on the context's fragment manager. onViewCreated fills the views from them and registers the
 * confirm and cancel labels as voice commands through ViewVoiceConfig. Each button dismisses the
 * dialog first, then calls its listener if one is set. The setters return the dialog so they can
 * be chained before showDialog.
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

import com.drasarex.command.collector.h100.ViewVoiceConfig;
import com.cysavan.hileia.R;
import com.cysavan.presentation.ui.fragment.ProxyDialogFragment;

public class EndRecordDialog extends ProxyDialogFragment {

    private String TAG = "EndRecordDialog";
    private onCancelClickListener mOnCancelClickListener;
    private OnCertainButtonClickListener mOnCertainButtonClickListener;
    private final Context context;
    private String date;
    private String duration;
    private int count = 0;
    private String title;

    /**
     * The context must be an AppCompatActivity, because show casts it to reach the support
     * fragment manager.
     */
    public EndRecordDialog(Context context) {
        this.context = context;
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style2);
    }

    /**
     * For the fragment manager, which re-creates a shown dialog with its activity;
     * ProxyDialogFragment closes that copy.
     */
    public EndRecordDialog() {
        this(null);
    }

    /**
     * True from showNow until the fragment is removed, so it reflects whether the dialog is
     * attached, not only whether it is drawn.
     */
    public boolean isShowing() {
        return isAdded();
    }

    /**
     * The values are kept in fields because the views are filled later, in onViewCreated, which
     * runs during showNow.
     */
    public void showDialog(String title, String date, String duration, int count) {
        this.title = title;
        this.date = date;
        this.duration = duration;
        this.count = count;
        show();
    }

    private void show() {
        showNow(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_save_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        TextView confirmTv = view.findViewById(R.id.save_dialog_confirm);
        TextView cancelTv = view.findViewById(R.id.save_dialog_cancel);

        // Each voice command is taken from the button's current text, so the spoken word matches
        // the label the user sees.
        new ViewVoiceConfig(confirmTv)
                .setViewCommands(confirmTv.getText().toString())
                .config();
        new ViewVoiceConfig(cancelTv)
                .setViewCommands(cancelTv.getText().toString())
                .config();

        TextView dateTime = view.findViewById(R.id.tv_save_dialog_time);
        TextView durationTime = view.findViewById(R.id.save_dialog_duration);
        TextView countTv = view.findViewById(R.id.save_dialog_mark);
        TextView titleTV = view.findViewById(R.id.save_dialog_title);
        // An empty date or duration leaves the layout's own text in place.
        if (!date.isEmpty()) {
            dateTime.setText(date);
        }
        if (!duration.isEmpty()) {
            durationTime.setText(duration);
        }
        // The count is formatted into the record_count_mark string resource.
        countTv.setText(String.format(getString(R.string.record_count_mark), count));
        // The title is set only when the layout contains that view.
        if (titleTV != null) {
            titleTV.setText(title);
        }
        // The dialog is dismissed before the listener runs, so the listener may show another
        // dialog. Cancel below works the same way.
        confirmTv.setOnClickListener(v -> {
            dismiss();
            if (mOnCertainButtonClickListener != null) {
                mOnCertainButtonClickListener.onCertainButtonClick();
            }
        });

        cancelTv.setOnClickListener(v -> {
            dismiss();
            if (mOnCancelClickListener != null) {
                mOnCancelClickListener.onCancelClick();
            }
        });
        assert dialog != null;
        // Outside touches never close the dialog; whether the back key does is left to
        // setDialogCancelable.
        dialog.setCanceledOnTouchOutside(false);//点击外部dialog不消失
    }

    public EndRecordDialog setOnCancelClickListener(onCancelClickListener listener) {
        mOnCancelClickListener = listener;
        return this;
    }

    public EndRecordDialog setOnCertainButtonClickListener(OnCertainButtonClickListener listener) {
        mOnCertainButtonClickListener = listener;
        return this;
    }


    /**
     * Sets the fragment's cancelable flag, which governs back-key cancel; outside touches stay
     * disabled in any case.
     */
    public EndRecordDialog setDialogCancelable(boolean isCancel) {
        setCancelable(isCancel);
        return this;
    }

    public interface onCancelClickListener {
        void onCancelClick();
    }

    public interface OnCertainButtonClickListener {
        void onCertainButtonClick();
    }
}
