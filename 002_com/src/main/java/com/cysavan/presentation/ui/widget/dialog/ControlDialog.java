/*
 * A single shared popup with flashlight, switch-camera and hang-up buttons for one channel user.
 * show builds a Dialog from dialog_control and wires each button to pass its RemoteControlType and
 * the stored ChannelUserStateInfo to the caller's listener, then calls cancel. The actual
 * dialog.show is posted to the main thread through RxJava. cancel dismisses, disposes the pending
 * show and drops the Dialog, so the next show builds a new one. isVisible, set by the show, close
 * and cancel paths, turns away repeated show calls while the popup is up.
 */
package com.cysavan.presentation.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.hileia.common.entity.proto.EntityOuterClass;
import com.hileia.common.entity.proto.Enums;
import com.cysavan.hileia.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Objects;

public class ControlDialog {
    private static final String TAG = "ControlDialogTAG";
    /**
     * Holds the latest main-thread show subscription; cancel disposes it, so a show that has not
     * yet run is dropped.
     */
    private Disposable disposable;
    private Dialog dialog;
    private ConstraintLayout clContainer;
    private TextView btnLight;
    private TextView btnSwitchcamera;
    private TextView btnHang;
    /**
     * Set to true only from the show listener, so it turns true once the posted dialog.show has
     * run.
     */
    private boolean isVisible = false;

    public static ControlDialog getInstance() {
        return SingletonHolder._instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, and class initialisation creates
     * exactly one ControlDialog.
     */
    private static class SingletonHolder {
        static final ControlDialog _instance = new ControlDialog();
    }

    /**
     * Read when a button is tapped, so the listener receives whatever value was set most recently,
     * not the value at show time.
     */
    private EntityOuterClass.Entity.ChannelUserStateInfo channelUserStateInfo;


    public void show(Context context, OnClickListener clickListener) {
        if (isVisible) {
            // 显示时不再重复显示
            return;
        }
        if (clickListener == null) {
            // 点击回调不可为空
            return;
        }

        // A Dialog still held for the same activity is reused and shown again; the listener passed
        // now is ignored and the buttons keep the first one. Another activity gets a new Dialog.
        if (dialog != null && dialog.getOwnerActivity() == context) {
            disposable = Observable.just("show").observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            dialog.show();
                        }
                    });

            return;
        }

        // The owner activity is set only for an Activity context; otherwise getOwnerActivity stays
        // null and the reuse check above never matches.
        dialog = new Dialog(context);
        if (context instanceof Activity) {
            dialog.setOwnerActivity((Activity) context);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_control, null);

        // 设置关闭按钮
        ImageView imgClose = view.findViewById(R.id.img_close);
        // The close icon only dismisses and clears the flag; it keeps the Dialog and its listener,
        // so a later show for the same activity reuses them.
        imgClose.setOnClickListener(v -> {
            dialog.dismiss();
            isVisible = false;
        });

        // 设置弹框（触摸屏幕外框及返回键可关闭）
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Back key and outside touch cancel only clear the flag, so the Dialog is kept for reuse
        // as with the close icon.
        dialog.setOnCancelListener(dialogInterface -> isVisible = false);
        dialog.setOnShowListener(dialogInterface -> isVisible = true);

        btnLight = view.findViewById(R.id.btn_flashlight);
        btnSwitchcamera = view.findViewById(R.id.btn_switchcamera);
        btnHang = view.findViewById(R.id.btn_hangup);
        clContainer = view.findViewById(R.id.cl_container);

        // 设置buttons 的点击事件
        btnLight.setOnClickListener(v -> {
            // The listener runs before cancel, while the Dialog still exists; cancel then tears it
            // down. The two other buttons follow the same order.
            clickListener.onClick(Enums.RemoteControlType.RCFlashLight,channelUserStateInfo);
            cancel();
        });
        btnSwitchcamera.setOnClickListener(v -> {
            clickListener.onClick(Enums.RemoteControlType.RCCamera,channelUserStateInfo);
            cancel();
        });
        btnHang.setOnClickListener(v -> {
            clickListener.onClick(Enums.RemoteControlType.RCHangUp,channelUserStateInfo);
            cancel();
        });

        // 将布局设置给 Dialog
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));

        // The scheduler posts the show to the main looper, so the dialog appears on a later pass,
        // not inside this call.
        disposable = Observable.just("show").observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        dialog.show();
                    }
                });

    }

    /**
     * Can be called at any time. With no Dialog or subscription it only clears the flag.
     */
    public void cancel() {
        isVisible = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (disposable != null) {
            disposable.dispose();
        }

        // load dialog again when it be required
        dialog = null;
    }

    /**
     * light and close ui
     *
     * @param flag true to flash light , false to close flash light
     */
    public void setFlashLight(boolean flag) {
        // btnLight is assigned only in show, so show must have run at least once; after cancel
        // this still updates the last built view.
        if (flag) {
            btnLight.setText(btnLight.getContext().getText(R.string.dialog_control_flashlight_close));
            btnLight.setBackground(ActivityCompat.getDrawable(btnLight.getContext(), R.drawable.control_dialog_item_selected));
        } else {
            btnLight.setText(btnLight.getContext().getText(R.string.dialog_control_flashlight_open));
            btnLight.setBackground(ActivityCompat.getDrawable(btnLight.getContext(), R.drawable.control_dialog_item_unselected));
        }
    }


    public void setChannelUserStateInfo(EntityOuterClass.Entity.ChannelUserStateInfo channelUserStateInfo) {
        this.channelUserStateInfo = channelUserStateInfo;
    }

    public interface OnClickListener {
        /**
         * @param type        click type  flashLight  remoteCamera hangUp
         * @param targetState the target user state info
         */
        void onClick(Enums.RemoteControlType type, EntityOuterClass.Entity.ChannelUserStateInfo targetState);
    }
}
