package cz.norviro.media.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The manager for animated view.
 */
final class AnimationManager extends Handler implements Animation.AnimationListener {

    private static final String TAG = AnimationManager.class.getName();
    private static final boolean D = false;

    public static final int MSG_UPDATE = 1;
    public static final int MSG_FADE_OFF = 2;
    public static final int MSG_FADE_IN = 3;

    private final Animation mHideAnimation, mShowAnimation;
    private final AnimatedView mView;
    private int mTimeout;

    /**
     * The animation manager for the animated view.
     * 
     * @param view The animated view
     * @param fadeOutAnim The fade-out animation for view
     * @param fadeInAnim The fade-in animation for view
     */
    public AnimationManager(AnimatedView view, int fadeOutAnim, int fadeInAnim) {
        this.mView = view;
        this.mHideAnimation = AnimationUtils.loadAnimation(view.getContext(), fadeOutAnim);
        this.mShowAnimation = AnimationUtils.loadAnimation(view.getContext(), fadeInAnim);
        // Both animations report to this manager, so the callbacks below tell them apart by
        // comparing against these two fields.
        this.mHideAnimation.setAnimationListener(this);
        this.mShowAnimation.setAnimationListener(this);
    }

    /**
     * @return the fade-in animation
     */
    public Animation getShowAnimation() {
        return mShowAnimation;
    }

    /**
     * @return the fade-off animation
     */
    public Animation getHideAnimation() {
        return mHideAnimation;
    }

    /**
     * @return the devoted timeout for fade-off operation
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Show view and update msg. If the timeout is selected, then hide the view
     * after that timeout.
     * 
     * @param timeout if not positive, the view will not fade off, for positive
     *            values the view will automatically fade off after that timeout
     */
    public void fadeIn(int timeout) {
        // Stored even when not positive, so getTimeout reports that no automatic fade-off is
        // scheduled.
        this.mTimeout = timeout;
        if (mView.getVisibility() != View.VISIBLE) {
            sendEmptyMessage(MSG_FADE_IN);
        } else {
            // Restarts the update loop rather than starting a second one beside it.
            removeMessages(MSG_UPDATE);
            sendEmptyMessage(MSG_UPDATE);
        }
        // Drops any pending fade-off so each call restarts the countdown. For example,
        // fadeIn(3000) followed by fadeIn(3000) two seconds later hides the view three seconds
        // after the second call, not one.
        this.removeMessages(MSG_FADE_OFF);
        if (timeout > 0) {
            sendEmptyMessageDelayed(MSG_FADE_OFF, timeout);
        }
    }

    /**
     * Fade-off to swipe view away.
     */
    public void fadeOut(int timeout) {
        if (mView.getVisibility() == View.VISIBLE) {
            // Negative timeouts are clamped to 0, so the fade-off is posted at once. A fade-off
            // that is already pending is kept.
            sendEmptyMessageDelayed(MSG_FADE_OFF, timeout <= 0 ? 0 : timeout);
        }
    }

    /**
     * Start fluxing of update messages.
     */
    public void start() {
        // A negative timeout means no automatic fade-off, which start never schedules.
        this.mTimeout = -1;
        this.removeMessages(MSG_UPDATE);
        this.sendEmptyMessage(MSG_UPDATE);
    }

    /**
     * Stop all messages.
     */
    public void stop() {
        this.removeMessages(MSG_UPDATE);
        this.removeMessages(MSG_FADE_IN);
        this.removeMessages(MSG_FADE_OFF);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(this.mHideAnimation)) {
            this.mView.detach();
        } else if (animation.equals(this.mShowAnimation)) {
            // The update loop resumes only after the view has fully faded in.
            this.sendEmptyMessage(MSG_UPDATE);
        }
        // Re-enabled here because every animation start disables the view.
        mView.setEnabled(true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation.equals(this.mHideAnimation)) {
            // Stops the update loop so onUpdate is not called while the view fades away.
            this.removeMessages(MSG_UPDATE);
        } else if (animation.equals(this.mShowAnimation)) {
            this.mView.attach();
        }
        // Input is blocked for as long as either animation runs.
        mView.setEnabled(false);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Call update every 1/5 second
            case MSG_UPDATE:
                this.mView.onUpdate();
                // The loop reschedules itself and runs until stop() or the start of the hide
                // animation removes it.
                sendMessageDelayed(obtainMessage(MSG_UPDATE), 200);
                break;

            case MSG_FADE_OFF:
                this.mView.onAnimate(mHideAnimation);
                break;

            case MSG_FADE_IN:
                // Made visible before animating, otherwise the fade-in would not be seen.
                this.mView.setVisibility(View.VISIBLE);
                this.mView.onAnimate(mShowAnimation);
                break;

            default:
                break;
        }

    }
}
