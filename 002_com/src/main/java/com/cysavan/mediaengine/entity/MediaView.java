package com.cysavan.mediaengine.entity;

import android.view.View;

/**
 * The view a user's video is drawn in.
 */
public class MediaView {
    private final View parentView;

    public MediaView(View parentView) {
        this.parentView = parentView;
    }

    public View getParentView() {
        return parentView;
    }
}
