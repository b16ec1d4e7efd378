// Stand-in for the LeiaRTC video views: one plain coloured view per user showing the user id.
package com.cysavan.mediaengine.leiartcimpl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavan.mediaengine.api.IMediaView;
import com.cysavan.mediaengine.entity.MediaView;

import java.util.LinkedHashMap;
import java.util.Map;

/** A paused view hides its picture. */
public class LeiaRtcViewManager implements IMediaView {
    private final Context mContext;
    private final String mSelfUserId;
    private final Map<String, MediaView> mViews = new LinkedHashMap<>();

    public LeiaRtcViewManager(Context context, String userId) {
        mContext = context;
        mSelfUserId = userId;
    }

    @Override
    public void init() {
        removeAllView();
    }

    @Override
    public void removeAllView() {
        for (MediaView view : mViews.values()) {
            detach(view);
        }
        mViews.clear();
    }

    @Override
    public MediaView addVideoView(String userId) {
        MediaView view = mViews.get(userId);
        if (view == null) {
            FrameLayout parent = new FrameLayout(mContext);
            parent.setBackgroundColor(Color.BLACK);
            TextView picture = new TextView(mContext);
            picture.setText(userId.equals(mSelfUserId) ? userId + " (me)" : userId);
            picture.setTextColor(Color.WHITE);
            picture.setGravity(Gravity.CENTER);
            picture.setBackgroundColor(Color.HSVToColor(new float[]{(userId.hashCode() & 0x7fffffff) % 360, 0.5f, 0.6f}));
            parent.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view = new MediaView(parent);
            mViews.put(userId, view);
        }
        return view;
    }

    @Override
    public void removeVideoView(String userId) {
        MediaView view = mViews.remove(userId);
        if (view != null) {
            detach(view);
        }
    }

    @Override
    public void pauseVideoView(String userId) {
        show(userId, View.INVISIBLE);
    }

    @Override
    public void resumeVideoView(String userId) {
        show(userId, View.VISIBLE);
    }

    private void show(String userId, int visibility) {
        MediaView view = mViews.get(userId);
        if (view != null) {
            ((ViewGroup) view.getParentView()).getChildAt(0).setVisibility(visibility);
        }
    }

    private static void detach(MediaView view) {
        View parent = view.getParentView();
        if (parent.getParent() instanceof ViewGroup) {
            ((ViewGroup) parent.getParent()).removeView(parent);
        }
    }
}
