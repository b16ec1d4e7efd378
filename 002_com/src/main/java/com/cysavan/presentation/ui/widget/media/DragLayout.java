/*
 * A frame that holds one mark, either a text field or an image chosen by slamType, and lets the
 * user move it, or scale and rotate it from its bottom-right corner. dispatchTouchEvent records
 * the raw down point and controls whether the parent may intercept. onInterceptTouchEvent picks
 * the edit mode on ACTION_DOWN and takes over once a move passes the touch slop, and onTouchEvent
 * then either relays out the frame within the parent or passes the pointer motion to angle.
 * Showing the frame resets its transform, and setType must come first because that reset reads
 * slamType.
 */
package com.cysavan.presentation.ui.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.hileia.common.utils.XLog;
import com.cysavan.hileia.R;
import com.cysavan.mediaengine.vslam.MarkerInfo;
import com.cysavan.publiclib.utils.image.BitmapUtils;

/**
 * Draggable, scalable and rotatable container holding a text or image mark.
 */
public class DragLayout extends FrameLayout {
    private final String TAG = getClass().getSimpleName();
    private DragEditText mEditText;
    private DragImageView mImageView;
    private AppCompatImageView imgRotate;
    private AppCompatImageView imgDelete;
    /**
     * Raw screen position of the previous touch point, updated on every move so each move applies
     * only its own delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Read lazily from the parent on the first move; 0 means not read yet.
     */
    private int parentWidth;
    private int parentHeight;

    enum EditType {
        SCALE_ROTATION, TRANSLATION
    }

    private EditType currentType = EditType.TRANSLATION;
    /**
     * Holds a MarkerInfo.MarkType ordinal; MARK_TEXT selects the text field, and other values
     * select the image view.
     */
    private int slamType = MarkerInfo.MarkType.MARK_TEXT.ordinal();

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        XLog.i(TAG, "init");
        View view = inflate(getContext(), R.layout.view_drag, null);
        mEditText = view.findViewById(R.id.ed_drag);
        mImageView = view.findViewById(R.id.img_drag);
        imgRotate = view.findViewById(R.id.img_edit_rotate);
        imgDelete = view.findViewById(R.id.img_edit_delete);
        imgDelete.setOnClickListener((v)->{
            setVisibility(GONE);
            XLog.i(TAG,"img delete onClick");
        });
        addView(view);
    }


    public void setTextColor(int bgColor) {
        mEditText.setBgColor(bgColor);
    }

    public View currentView() {
        if (slamType == MarkerInfo.MarkType.MARK_TEXT.ordinal()) {
            return mEditText;
        }
        return mImageView;
    }

    public Bitmap getBitmap() {
        if (slamType == MarkerInfo.MarkType.MARK_TEXT.ordinal()) {
            return BitmapUtils.getViewBitmap(mEditText);
        }
        // Non-text marks need a BitmapDrawable in the image view, as setBitmap provides.
        return ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        mEditText.clearFocus();
        // Hides the cursor too, which setVisibility turns back on when a text mark is shown again.
        mEditText.setCursorVisible(false);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every show starts from a clean transform: no X translation, scale 1, rotation 0 and
        // unscaled handles; a text mark is also lifted by 260 px.
        if (visibility == VISIBLE) {
            if (slamType == MarkerInfo.MarkType.MARK_TEXT.ordinal()) {
                setTranslationY(-260);
                mEditText.setVisibility(VISIBLE);
                mEditText.setCursorVisible(true);
            } else if (slamType == MarkerInfo.MarkType.MARK_IMAGE.ordinal()) {
                mImageView.setVisibility(VISIBLE);
                setTranslationY(0);
            }
            setTranslationX(0);
            setScaleX(1);
            setScaleY(1);
            setRotation(0);
            imgRotate.setScaleX(1);
            imgRotate.setScaleY(1);
            imgDelete.setScaleX(1);
            imgDelete.setScaleY(1);
        } else {
            mEditText.setVisibility(GONE);
            mImageView.setVisibility(GONE);
        }
    }

    public void setType(int type) {
        slamType = type;
    }

    public void setBitmap(Bitmap bitmap) {
        // Shows the frame first, which also resets its transform and reveals the image view when
        // setType chose an image mark.
        setVisibility(View.VISIBLE);
        mImageView.setImageBitmap(bitmap);
    }

    private float downX;
    private float downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // These are read by onInterceptTouchEvent, which runs only after this method
                // passes the event on, so the slop test there measures from this gesture's start.
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                /** 通知父控件不讲你拦截 */
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                float upX = (int) ev.getRawX();
                float upY = (int) ev.getRawY();
                float reduceX = upX - downX;
                float reduceY = upY - downY;

                /** 如果手指没有移动的话 则移动的距离小于安卓默认的阈值 在这个范围内子控件是可以接受到事件的 例如button的点击事件*/
                if ((Math.abs(reduceX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop())
                        && (Math.abs(reduceY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    /**不讲子控件拦截 事件由子控件处理*/
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    /** 父控件拦截 移动控件*/
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN returns false so children such as the delete button and the text field still
        // get it. A move past the touch slop returns true, which hands the gesture to onTouchEvent;
        // a tap stays with the child.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getRawX();
            lastY = ev.getRawY();
            cen.x = (getLeft() + getWidth() * getScaleX() / 2);
            cen.y = (getTop() + getHeight() * getScaleY() / 2);
            XLog.i(TAG, "%f , %f , right %d , bottom %d , width %d , height %d", ev.getX(), ev.getY(), getRight(), getBottom(), getWidth(), getHeight());
            // ev.getX and getY are local coordinates, so this tests a square within 80 px of the
            // bottom-right corner; for a 300 by 200 frame, a touch at (250, 150) is 50 px off on
            // each axis and selects SCALE_ROTATION.
            if (Math.abs(ev.getX() - getWidth()) < 80 && Math.abs(ev.getY() - getHeight()) < 80) {
                currentType = EditType.SCALE_ROTATION;
            } else {
                currentType = EditType.TRANSLATION;
            }
            return false;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return ev.getAction() == MotionEvent.ACTION_MOVE
                && (Math.abs(ev.getRawX() - downX) > slop || Math.abs(ev.getRawY() - downY) > slop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (parentWidth == 0) {
                    ViewGroup parent = (ViewGroup) getParent();
                    parentWidth = parent.getWidth();
                    parentHeight = parent.getHeight();
                }

                float deltaX = event.getRawX() - lastX;
                float deltaY = event.getRawY() - lastY;
                if (currentType == EditType.SCALE_ROTATION) {
                    // getLeft/getTop do not include the translation set in setVisibility, so it is
                    // added, with the parent's place on screen, to find the on-screen centre; the
                    // view scales about its centre, so the scale does not move it.
                    int[] origin = new int[2];
                    ((View) getParent()).getLocationOnScreen(origin);
                    cen.x = origin[0] + getTranslationX() + getLeft() + getWidth() / 2f;
                    cen.y = origin[1] + getTranslationY() + getTop() + getHeight() / 2f;
                    angle(cen, lastX, lastY, event.getRawX(), event.getRawY());
                } else {
                    // A move is dropped on an axis when the on-screen edge (layout position plus
                    // translation) is already past the parent's bounds in that direction; with
                    // left 10 and translation -20 the left edge is at -10, so a leftward delta
                    // becomes 0 while a rightward one still applies.
                    if (getTranslationX() < -getLeft() && deltaX < 0) {
                        deltaX = 0;
                    } else if (getTranslationX() > parentWidth - getRight() && deltaX > 0) {
                        deltaX = 0;
                    }
                    if (getTranslationY() < -getTop() && deltaY < 0) {
                        deltaY = 0;
                    } else if (getTranslationY() > parentHeight - getBottom() && deltaY > 0) {
                        deltaY = 0;
                    }
                    // Moves the frame by changing its layout bounds rather than its translation,
                    // so the translation from setVisibility stays fixed while dragging.
                    layout((int) (getLeft() + deltaX), (int) (getTop() + deltaY),
                            (int) (getRight() + deltaX), (int) (getBottom() + deltaY));
                }
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Consumes every event so that the rest of the gesture keeps coming here.
        return true;
    }

    /**
     * Shared centre point, written by onInterceptTouchEvent and onTouchEvent and read by angle.
     */
    PointF cen = new PointF();

    public void angle(final PointF cen, float preX, float preY, float currentX, float currentY) {

        float AH = preX - cen.x;
        float AV = preY - cen.y;
        float BH = currentX - cen.x;
        float BV = currentY - cen.y;

        // A and B are the squared distances from the centre to the previous and current points,
        // and C is the squared distance between the two points, ready for the law of cosines.
        float C = (currentX - preX) * (currentX - preX) + (currentY - preY) * (currentY - preY);
        float A = AH * AH + AV * AV;
        float B = BH * BH + BV * BV;

        // Scale follows the change in distance from the centre: moving from 100 px to 110 px away
        // at scale 1 gives sqrt(12100 / 10000) × 1 = 1.1.
        float scale = (float) Math.sqrt(B / A) * getScaleX();
        // A scale that would make the frame larger than the parent or smaller than 0.3 returns
        // here, which skips the rotation for that move as well.
        if (getWidth() * scale > parentWidth || getHeight() * scale > parentHeight || scale < .3f) {
            return;
        }

        setScaleX(scale);
        setScaleY(scale);
        // A child's scale multiplies with this frame's scale, so scaling the handles by 1 / scale
        // keeps them at their original on-screen size.
        float xs = 1 / scale;
        imgDelete.setScaleX(xs);
        imgDelete.setScaleY(xs);
        imgRotate.setScaleX(xs);
        imgRotate.setScaleY(xs);

        // Sign of the cross product of the two centre-relative vectors; with screen y pointing
        // down, a positive value means a clockwise turn.
        boolean clockwise = ((preX - cen.x) * (currentY - cen.y) - (preY - cen.y)
                * (currentX - cen.x)) > 0;
        double cosB = (A + B - C) / (2 * Math.sqrt(A) * Math.sqrt(B));

        // Rounding can push the cosine slightly outside [-1, 1], where Math.acos returns NaN and
        // the rotation would become NaN.
        if (cosB > 1) {
            cosB = 1;
        } else if (cosB < -1) {
            cosB = -1;
        }
        double radian = Math.acos(cosB);

        // Example: a previous point 100 px right of the centre and a current point 100 px below it
        // give A = B = 10000 and C = 20000, so cosB = 0 and the angle is 90 degrees; the cross
        // product is positive, so the rotation grows by 90.
        float newTateAngle = getRotation() + (float) (clockwise ? Math.toDegrees(radian) : -Math.toDegrees(radian));
        setRotation(newTateAngle);
    }
}
