/*
 * Base navigator that turns each NavigatorEngine request into an Intent for an app screen and
 * starts it. Most activity-based routes do nothing when the calling activity is destroyed or
 * finishing. The three in-call routes also require the IM connection to be connected, otherwise
 * they toast that the network is unavailable. The incoming-call screen is launched through
 * BgStart, and the service route reopens CallingActivity. The stack queries ask AppManager for a
 * live instance of each call-related screen. Contact, recording-list and video-player routes have
 * empty bodies.
 */
package com.cysavan.presentation.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.hileia.common.enginer.LeiaBoxEngine;
import com.hileia.common.manager.IMManager;
import com.cysavan.hileia.R;
import com.cysavan.hileiaps.manager.HiLeiaPS;
import com.cysavan.hileiaps.manager.HiLeiaPSManager;
import com.cysavan.hileiaps.manager.data.Caller;
import com.cysavan.hileiaps.navigation.NavigatorEngine;
import com.cysavan.hileiaps.net.model.MarkEntity;
import com.cysavan.hileiaps.utils.DebugUtils;
import com.cysavan.mediaengine.MediaViewHolder;
import com.cysavan.presentation.Constants;
import com.cysavan.presentation.scanner.ScannerActivity;
import com.cysavan.presentation.ui.activity.CallingActivity;
import com.cysavan.presentation.ui.activity.ComingCallActivity;
import com.cysavan.presentation.ui.activity.JoinMeetingActivity;
import com.cysavan.presentation.ui.activity.MakingCallActivity;
import com.cysavan.presentation.ui.activity.PreviewPictureActivity;
import com.cysavan.presentation.ui.activity.RecordingActivity;
import com.cysavan.publiclib.base.AppManager;
import com.cysavan.publiclib.bgstart.impl.BgStart;
import com.cysavan.publiclib.toast.ToastUtils;
import com.cysavan.publiclib.utils.LeiaBoxUtils;

import java.util.ArrayList;

/**
 * 缺省的Navigator engine
 */
public abstract class DefaultNavigatorEngine implements NavigatorEngine {

    @Override
    public void navigateToInCall(@NonNull Activity activity, ArrayList<String> userIds) {
        // A dying activity is skipped silently, with no toast.
        if (!activity.isDestroyed() && !activity.isFinishing()){
            // IM state is read at call time. Only IM_CONNECTED_STATE proceeds, and any other state
            // shows the network-unavailable toast.
            IMManager.IMState state = LeiaBoxEngine.getInstance().imManager().getIMState();
            if (state == IMManager.IMState.IM_CONNECTED_STATE) {
                // Navigator builds the intent for joining a call with these user ids; its contents
                // are decided there.
                Intent intent = Navigator.Companion.navigateChatToInCallIntent(activity, userIds );
                activity.startActivity(intent);
            }else {
                ToastUtils.show(activity.getString(R.string.label_network_unavailable));
            }
        }
    }

    @Override
    public void navigateToInCallByChannelId(@NonNull Activity activity, String channelId, int channelKey) {
        // Logged before the guard, so it is written even when nothing is started.
        DebugUtils.INSTANCE.logI("通过 navigateToInCallByChannelId 加入",1);
        if (!activity.isDestroyed() && !activity.isFinishing()){
            IMManager.IMState state = LeiaBoxEngine.getInstance().imManager().getIMState();
            if (state == IMManager.IMState.IM_CONNECTED_STATE) {
                // Joins an existing channel by id and key instead of by user ids.
                Intent intent = Navigator.Companion.navigateChatToInCallIntent(activity, channelId, channelKey );
                activity.startActivity(intent);
            }else {
                ToastUtils.show(activity.getString(R.string.label_network_unavailable));
            }
        }
    }

    @Override
    public void navigateToInComingCall(@NonNull Activity activity) {
        if (!activity.isDestroyed() && !activity.isFinishing()){
            IMManager.IMState state = LeiaBoxEngine.getInstance().imManager().getIMState();
            if (state == IMManager.IMState.IM_CONNECTED_STATE) {
                // Same connection checks as the other in-call routes, but the intent carries no
                // ids or channel.
                Intent intent = Navigator.Companion.navigateToInCallIntent(activity);
                activity.startActivity(intent);
            }else {
                ToastUtils.show(activity.getString(R.string.label_network_unavailable));
            }
        }
    }

    @Override
    public void navigationToPreview(@NonNull Activity activity) {
        if (!activity.isDestroyed() && !activity.isFinishing()){
            Intent intent = new Intent(activity, PreviewPictureActivity.class);
            // SINGLE_TOP makes an already-top PreviewPictureActivity receive the intent instead of
            // a second instance being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void navigateToComingCall(@NonNull Activity activity) {
        if (!activity.isDestroyed() && !activity.isFinishing()){
            Intent intent = Navigator.Companion.navigateToComingCallIntent(activity);
            // The launch is handed to BgStart, tagged with ComingCallActivity's simple name,
            // instead of calling startActivity directly. No IM check applies here.
            BgStart.getInstance().startActivity(activity, intent, ComingCallActivity.class.getSimpleName());
        }
    }

    @Override
    public void navigateToMakingCall(@NonNull Activity activity, ArrayList<Caller> callers) {
        if (!activity.isDestroyed() && !activity.isFinishing()){
            Intent intent = new Intent(activity, MakingCallActivity.class);
            Bundle bundle = new Bundle();
            // The callers list goes under INTENT_EXTRA_PARAM_BE_CALL. Caller must be Parcelable
            // for putParcelableArrayList to accept the list.
            bundle.putParcelableArrayList(Constants.INTENT_EXTRA_PARAM_BE_CALL, callers);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void navigateToJoinMeeting(@NonNull Activity activity) {
        // Unlike the routes above, there is no liveness check, so a finishing activity still
        // launches JoinMeetingActivity.
        Intent intent = new Intent(activity, JoinMeetingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void navigateToContact(@NonNull Activity activity) {
    }

    @Override
    public void navigateServiceToInCall(@NonNull Context context) {
        // When a call manager exists, the local user's video view is detached from the shared
        // media view before the calling screen is brought back.
        if (LeiaBoxUtils.getCallManager() != null){
            MediaViewHolder.getInstance().getMediaView().removeVideoView(LeiaBoxUtils.getCallManager().getSelfUserId());
        }
        Intent intent = new Intent(context, CallingActivity.class);
        // NEW_TASK allows launching from a non-activity context. CLEAR_TOP with SINGLE_TOP clears
        // activities above an existing CallingActivity and reuses that instance instead of
        // recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void navigationToRecording(@NonNull Activity activity) {
        // When the external config turns recording off, this does nothing. While a call is active
        // it only shows the in-call toast.
        if (HiLeiaPSManager.EXTERNAL_CONFIG.getNeedRecord()){
            if (HiLeiaPS.getInstance().isInCalling()){
                ToastUtils.show(activity.getString(R.string.sdk_calling));
            }else{
                Intent intent = new Intent(activity, RecordingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void navigationToRecordingList(@NonNull Activity activity) {

    }

    @Override
    public void navigationToVideoPlayer(@NonNull Activity activity,long recordId,String videoPath,ArrayList<MarkEntity> markList, boolean isNetVideo) {

    }

    @Override
    public void navigationToQRCode(@NonNull Activity activity) {
        Intent intent = new Intent(activity, ScannerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }


    @Override
    public Activity isMakingCallActivityExistsInStack() {
         // Returns the Activity that AppManager reports for the class, despite the boolean-style
         // name. The three queries below work the same way for their own screens.
         return AppManager.getAppManager().isActivityExistsInStack(MakingCallActivity.class);
    }

    @Override
    public Activity isComingCallActivityExistsInStack(){
        return  AppManager.getAppManager().isActivityExistsInStack(ComingCallActivity.class);
    }

    @Override
    public Activity isJoinMeetingActivityExistsInStack() {
        return AppManager.getAppManager().isActivityExistsInStack(JoinMeetingActivity.class);
    }

    @Override
    public Activity isCallingActivityExistsInStack() {
        return AppManager.getAppManager().isActivityExistsInStack(CallingActivity.class);
    }
}
