/*
 * A custom overlay view that stands in for a save-record dialog. It inflates its own layout,
 * starts hidden, and becomes visible only through showDialog. showDialog stores the title, date,
 * duration and count, then fills the text views and binds the two button listeners. Listeners can
 * be set before or after showDialog, because the click lambdas read the fields at click time;
 * cancelDilog only hides the view.
 */
package com.cysavan.presentation.ui.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.hileia.R;

/**
 * @Description Java Class for save record.
 */
public class SaveRecordDialog extends RelativeLayout {
    private String TAG = "SaveRecordDialog";

    private TextView confirmTv;

    private TextView cancelTv;

    private TextView dateTime;

    private TextView durationTime;

    private TextView countTv;

    private TextView titleTV;

    private String title;
    
    private String date;
    
    private String duration;
    
    private int count = 0;

    private OnCertainButtonClickListener mOnCertainButtonClickListener;

    private onCancelClickListener mOnCancelClickListener;

    public SaveRecordDialog(Context context) {
        this(context, null);
    }

    public SaveRecordDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SaveRecordDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.dialog_save_record, this);
        // Starts as GONE, so placing it in a layout shows nothing until showDialog is called.
        this.setVisibility(View.GONE);
        confirmTv = findViewById(R.id.save_dialog_confirm);
        cancelTv = findViewById(R.id.save_dialog_cancel);
        dateTime = findViewById(R.id.tv_save_dialog_time);
        durationTime = findViewById(R.id.save_dialog_duration);
        countTv = findViewById(R.id.save_dialog_mark);
        titleTV = findViewById(R.id.save_dialog_title);
    }

    /**
     * date and duration must not be null, since show calls isEmpty on them; an empty string keeps
     * whatever text the view already had.
     */
    public void showDialog(String title,String date, String duration, int count){
        this.setVisibility(View.VISIBLE);
        this.title = title;
        this.date = date;
        this.duration = duration;
        this.count = count;
        this.show();
    }

    private void show(){
        if(!date.isEmpty()){
            dateTime.setText(date);
        }
        if(!duration.isEmpty()){
            durationTime.setText(duration);
        }

        // The count is formatted into the record_count_mark string resource; for example, count 3
        // fills that string's format placeholder with 3.
        countTv.setText(String.format(getContext().getString(R.string.record_count_mark),count));
        if(titleTV!=null){
            titleTV.setText(title);
        }

        if (confirmTv != null) {
            // Listeners are set again on every show, replacing the previous lambda, so repeated
            // calls do not stack handlers.
            confirmTv.setOnClickListener(v -> {
                if (mOnCertainButtonClickListener != null) {
                    mOnCertainButtonClickListener.onCertainButtonClick();
                }
            });
        }

        if (cancelTv != null) {
            cancelTv.setOnClickListener(v -> {
                if (mOnCancelClickListener != null){
                    mOnCancelClickListener.onCancelClick();
                }
            });
        }
    }

    public void setOnCancelClickListener(onCancelClickListener onCancelClickListener) {
        this.mOnCancelClickListener = onCancelClickListener;
    }

    public void setOnCertainButtonClickListener(OnCertainButtonClickListener certainButtonClickListener) {
        this.mOnCertainButtonClickListener = certainButtonClickListener;
    }


    /**
     * 取消dialog 消失
     */
    public void cancelDilog() {
        // Hides the view only; neither listener is notified.
        this.setVisibility(GONE);
    }

    public interface OnCertainButtonClickListener {
        void onCertainButtonClick();
    }

    public interface onCancelClickListener {
        void onCancelClick();
    }


}
