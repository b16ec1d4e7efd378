/*
 * Shows a loading dialog fragment on an AppCompatActivity that the user cannot cancel, and keeps
 * it on screen for at least 500 ms. showDialog records the start time and shows the fragment at
 * once through showNow. hideDialog dismisses at once if that time has passed; otherwise it posts a
 * delayed message to a handler that dismisses later. The handler holds the dialog only weakly, and
 * its pending messages are cleared in onDestroy. Text given to showContent replaces the layout's
 * loading text when the view is built.
 */
package com.cysavan.presentation.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.cysavan.hileia.R;
import com.cysavan.presentation.ui.fragment.ProxyDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class LoadingDialog extends ProxyDialogFragment {
    private String TAG = "LoadingDialog";
    private final Context mContext;
    /**
     * A value of -1 means no show time is recorded, so hideDialog dismisses at once.
     */
    private long mStartTime = -1;
    public static final int DELAY_HIDE = 20;


    private ProgressBar loadingView;

    private final LoadingHandler mHandler;

    private String loadingContent = "";

    /**
     * The context must be an AppCompatActivity, because show casts it to reach the support
     * fragment manager.
     */
    public LoadingDialog(@NonNull Context context) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style);
        mContext = context;
        mHandler = new LoadingHandler(this);
    }

    /**
     * For the fragment manager, which re-creates a shown dialog with its activity;
     * ProxyDialogFragment closes that copy.
     */
    public LoadingDialog() {
        this(null);
    }


    /**
     * The text is only stored here and is read in onViewCreated, so set it before showDialog; an
     * empty string keeps the layout's own text.
     */
    public void showContent(String content){
        loadingContent = content;
    }

    public void showDialog() {
        mStartTime = System.currentTimeMillis();
        show();
    }

    private void show() {
        showNow(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
    }


    /**
     * Example: shown at t=0 and hidden at t=200 gives diff 200, which is under 500, so the dismiss
     * is posted 300 ms later. Hidden at t=700, it dismisses now.
     */
    public void hideDialog() {
        long diff = System.currentTimeMillis() - mStartTime;
        long MIN_SHOW_TIME = 500;
        if ((diff < MIN_SHOW_TIME) && (mStartTime != -1)) {
            mHandler.sendEmptyMessageDelayed(DELAY_HIDE, MIN_SHOW_TIME - diff);
        } else {
            mStartTime = -1;
            dismiss();
        }

    }

    /**
     * Static, with a weak reference, so a queued hide message does not keep the dialog alive; a
     * message that arrives after the dialog is collected is ignored.
     */
    private static class LoadingHandler extends Handler {
        private final WeakReference<LoadingDialog> weakReference;

        public LoadingHandler(LoadingDialog loadingDialog) {
            weakReference = new WeakReference<>(loadingDialog);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            LoadingDialog loadingDialog = weakReference.get();
            if (loadingDialog == null) {
                return;
            }
            if (msg.what == DELAY_HIDE) {
                loadingDialog.mStartTime = -1;
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar and makes the window background transparent, so only the inflated
        // layout is visible.
        Objects.requireNonNull(getDialog()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return inflater.inflate(R.layout.dialog_loading, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvContent = view.findViewById(R.id.tv_loading_content);
        if(tvContent != null && !loadingContent.isEmpty()) {
            tvContent.setText(loadingContent);
        }
        loadingView = view.findViewById(R.id.loadView);
        // Together with the next line, neither outside touches nor the back key close the dialog;
        // only hideDialog does.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);//点击外部dialog不消失
        Objects.requireNonNull(getDialog()).setCancelable(false);//禁止点击返回键取消dialog
    }

    @Override
    public void onDestroy() {
        // Removes any pending delayed hide, so the handler never calls dismiss on a destroyed
        // fragment.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
