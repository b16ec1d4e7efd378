/*
 * Declares the navigation contract for the call, contact, recording, meeting and video-player
 * screens, leaving how each screen is opened to implementations. Most methods start from the
 * current Activity, while navigateServiceToInCall takes a plain Context. The isXxxExistsInStack
 * queries return an Activity rather than a boolean.
 */
package com.cysavan.hileiaps.navigation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.cysavan.hileiaps.manager.data.Caller;
import com.cysavan.hileiaps.net.model.MarkEntity;

import java.util.ArrayList;

public interface NavigatorEngine {

    void navigateToInCall(@NonNull Activity activity,ArrayList<String> ids);

    void navigateToContact(@NonNull Activity activity);

    void navigateToComingCall(@NonNull Activity activity);

    void navigateToMakingCall(@NonNull Activity activity,ArrayList<Caller> callers);

    void navigateServiceToInCall(@NonNull Context context);

    void navigationToRecording(@NonNull Activity activity);

    void navigationToRecordingList(@NonNull Activity activity);

    Activity isMakingCallActivityExistsInStack();

    Activity isComingCallActivityExistsInStack();

    Activity isCallingActivityExistsInStack();

    void navigationToVideoPlayer(@NonNull Activity activity,long videoId,String videoUrl, ArrayList<MarkEntity> markEntities,boolean autoPlay);

    /**
     * The default body does nothing, so implementations without a QR code screen need not override
     * it.
     */
    default void navigationToQRCode(@NonNull Activity activity){

    }

    void navigateToJoinMeeting(@NonNull Activity activity);

    Activity isJoinMeetingActivityExistsInStack();

    void navigateToInComingCall(@NonNull Activity activity);

    void navigateToInCallByChannelId(@NonNull Activity activity,String channelId,int channelKey);

    /**
     * Also a no-op by default, so overriding it is optional.
     */
    default void navigationToPreview(@NonNull Activity activity){

    }
}
