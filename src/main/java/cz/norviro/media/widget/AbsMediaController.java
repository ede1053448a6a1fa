/*
 * Base for an on-screen media controller whose subclasses inflate their layout in onCreate()
 * through setContentView(). Click and seek-bar listeners are then installed on every descendant of
 * that layout. Built with a Context only, the controller floats in its own system window, which is
 * sized and placed over the anchor view; built from XML, it stays where its layout puts it.
 * MediaPlayerControl calls are forwarded to the player from setMediaPlayer(). Starting, seeking or
 * setting a new player brings up a loading view that disables the controls until polling every 100
 * ms sees the player playing at a new position. show() and hide() attach and detach the controller
 * and fade it through AnimationManager, or only toggle visibility while loading.
 */
package cz.norviro.media.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;

import cz.norviro.media.Reflection;

import java.lang.ref.WeakReference;

public abstract class AbsMediaController extends FrameLayout implements AnimatedView,
        MediaController.MediaPlayerControl {

    private static final boolean D = false;
    private static final String TAG = AbsMediaController.class.getName();
    /**
     * Timeout that show() passes to AnimationManager.fadeIn when no other is given.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    // Fallback values for older API levels
    protected static int MATCH_PARENT = Build.VERSION.SDK_INT < 8 ? -1
            : ViewGroup.LayoutParams.MATCH_PARENT;
    protected static int WRAP_CONTENT = Build.VERSION.SDK_INT < 8 ? -2
            : ViewGroup.LayoutParams.WRAP_CONTENT;
    protected static int SYSTEM_UI_FLAG_VISIBLE = Build.VERSION.SDK_INT < 14 ? 0
            : View.SYSTEM_UI_FLAG_VISIBLE;
    protected static int SYSTEM_UI_FLAG_LOW_PROFILE = Build.VERSION.SDK_INT < 14 ? 1
            : View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Shared listener for every control; it holds the controller through a WeakReference and drops
     * events once that reference is cleared.
     */
    private static final class UIHandler implements OnClickListener, SeekBar.OnSeekBarChangeListener {

        private final WeakReference<AbsMediaController> mController;

        public UIHandler(AbsMediaController mediaController) {
            mController = new WeakReference<AbsMediaController>(mediaController);
        }

        @Override
        public void onClick(View v) {
            AbsMediaController controller = mController.get();
            if (controller != null) {
                controller.onClick(v);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            AbsMediaController controller = mController.get();
            if (controller != null && fromUser) {
                controller.onSeeking(seekBar, progress, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Don't use
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AbsMediaController controller = mController.get();
            if (controller != null) {
                controller.onSeeking(seekBar, seekBar.getProgress(), false);
            }
        }

    }

    /**
     * This handler will take care of starting/ending loader
     */
    private static final class LoadingHandler extends Handler {

        private static final int kWhatCheck = 3;
        private static final int kWhatStop = 2;
        private static final int kWhatStart = 1;
        private static final int kWhatKill = 4;

        private final WeakReference<AbsMediaController> mController;
        private View mView;
        /**
         * Player position when the loader appeared; the load counts as done once the position
         * differs from it.
         */
        private int mStartPosition;

        public LoadingHandler(AbsMediaController mediaController) {
            mController = new WeakReference<AbsMediaController>(mediaController);
        }

        public void setLoadingView(int viewId) {
            AbsMediaController controller = mController.get();
            if (controller != null) {
                LayoutInflater inflate = (LayoutInflater) controller
                        .getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = inflate.inflate(viewId, null);
            }
        }

        /**
         * start() runs kWhatStart at once through dispatchMessage, so that message never waits in
         * the queue; in practice, a queued kWhatCheck is what marks a load in progress.
         */
        public final boolean isCompleted() {
            return (!hasMessages(kWhatStart) && !hasMessages(kWhatCheck));
        }

        public void start() {
            if (mView != null) {
                // A loader already showing is taken down first, so it is added only once.
                stop();
                // dispatchMessage handles the message on the calling thread right away, so the
                // loading view is added before start() returns.
                dispatchMessage(obtainMessage(kWhatStart));
            }
        }

        public void stop() {
            // Clearing pending checks and running kWhatKill at once removes the loader without
            // showing the controller.
            if (!isCompleted()) {
                removeMessages(kWhatCheck);
                dispatchMessage(obtainMessage(kWhatKill));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the controller has been collected are dropped.
            final AbsMediaController controller = mController.get();
            if (controller != null) {
                switch (msg.what) {
                    case kWhatStart:
                        // Set new layout
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        controller.addView(mView, params);
                        // Disable controller
                        controller.setEnabled(false);

                        // Schedule check to be sure that media controller
                        // works
                        mStartPosition = controller.mPlayerStub.getCurrentPosition();
                        // The first check is queued without delay; later ones follow every 100 ms.
                        sendEmptyMessage(kWhatCheck);
                        break;
                    case kWhatStop:
                        // No check is queued any more at this point, so show() sees the load
                        // completed and fades in.
                        controller.show();
                        //$FALL-THROUGH$
                    case kWhatKill:
                        // Enable controller
                        controller.setEnabled(true);
                        controller.removeView(mView);
                        break;
                    case kWhatCheck:
                        MediaController.MediaPlayerControl stub = controller.mPlayerStub;
                        if (stub != null && stub.isPlaying()
                                && stub.getCurrentPosition() != mStartPosition) {
                            sendEmptyMessage(kWhatStop);
                        } else {
                            sendEmptyMessageDelayed(kWhatCheck, 100);
                        }
                        break;
                }
            }
        }

    }

    /**
     * View that the floating window is sized and placed over, and to which unhandled touches are
     * passed on.
     */
    private View mAnchor;
    private AnimationManager mAnimManager;
    private WindowManager mWindowManager;
    /**
     * The inflated controller layout, set once by setContentView().
     */
    private View mRoot;
    /**
     * True between attach() and detach().
     */
    private boolean mAttached;
    /**
     * Set only by the Context-only constructor; null means there is no floating window.
     */
    private WindowManager.LayoutParams mDecorLayoutParams;
    /**
     * Player that every MediaPlayerControl call forwards to; the forwarding methods need it to be
     * non-null.
     */
    private MediaController.MediaPlayerControl mPlayerStub;
    private LoadingHandler mLoadingHandler;

    /**
     * Used when inflated from XML: the layout is built at once and no floating window is made.
     */
    public AbsMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public AbsMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(false);
    }

    /**
     * Context only: prepares a floating window and leaves adding the layout to setAnchorView().
     */
    public AbsMediaController(Context context) {
        super(context);
        init(true);
    }

    private void init(boolean createWindow) {
        // Handler's no-argument constructor binds to the current thread's Looper, so the
        // controller must be created on a thread that has one, such as the main thread.
        mLoadingHandler = new LoadingHandler(this);

        if (createWindow) {
            mDecorLayoutParams = createFloatingWindowLayout();
            initFloatingWindow();
        } else {
            makeControllerView();
        }
    }

    private void initFloatingWindow() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    /**
     * Starts full screen at the top-left; updateFloatingWindowLayout() later moves and resizes it
     * to the anchor. TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission.
     */
    private static WindowManager.LayoutParams createFloatingWindowLayout() {
        WindowManager.LayoutParams decorParams = new WindowManager.LayoutParams();
        decorParams.gravity = Gravity.TOP | Gravity.LEFT;
        decorParams.width = MATCH_PARENT;
        decorParams.height = MATCH_PARENT;
        decorParams.format = PixelFormat.TRANSLUCENT;
        decorParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        decorParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        decorParams.token = null;
        return decorParams;
    }

    /**
     * Clamps negative screen coordinates to 0; for example, an anchor starting at x = -20 is
     * placed at 0.
     */
    private static int toUInt(int value) {
        return value >= 0 ? value : 0;
    }

    /**
     * Updates layout that is used for MediaToller
     * 
     * @see #createFloatingWindowLayout()
     */
    private void updateFloatingWindowLayout() {
        // A controller inflated from XML has no floating window to place.
        if (mAnchor != null && mDecorLayoutParams != null) {
            final int[] coordinates = new int[2];
            mAnchor.getLocationOnScreen(coordinates);

            WindowManager.LayoutParams decorParams = mDecorLayoutParams;
            decorParams.width = mAnchor.getWidth();
            decorParams.height = mAnchor.getHeight();
            decorParams.x = toUInt(coordinates[0]);
            decorParams.y = toUInt(coordinates[1]);

            // Before attach() the window has not been added, so only the params change, and
            // attach() uses them when it adds the window.
            if (mAttached) {
                mWindowManager.updateViewLayout(AbsMediaController.this, decorParams);
            }
        }
    }

    /**
     * Each descendant, view groups included, gets a click listener, except seek bars, which get
     * the seek listener instead; all of them share one UIHandler.
     */
    private void installListeners(ViewGroup group) {
        // Install listeners
        final UIHandler uiHandler = new UIHandler(this);
        View btn = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            btn = group.getChildAt(i);
            // Special handling for SeekBar
            if (btn instanceof SeekBar) {
                ((SeekBar) btn).setOnSeekBarChangeListener(uiHandler);
            } else {
                btn.setOnClickListener(uiHandler);
            }
            // Reqursively call handling for all ViewGroup
            if (btn instanceof ViewGroup) {
                installListeners((ViewGroup) btn);
            }
        }
    }

    /**
     * Creates the controller view and installs listeners
     */
    private void makeControllerView() {
        // Each call runs the subclass's onCreate() again, but setContentView() inflates only while
        // mRoot is null, so later calls keep the same root.
        onCreate();

        if (mRoot == null) {
            throw new RuntimeException(
                    "Root can't be null!You must call setContentView(int resId) in onCreate()");
        }

        // Install listener only for view groups
        if (mRoot instanceof ViewGroup) {
            installListeners((ViewGroup) mRoot);
        }
    }

    /**
     * This method can be used only in method onCreate()
     * 
     * @param resId
     * @param fadeOutRes
     * @param fadeInRes
     */
    protected void setContentView(int resId, int fadeOutRes, int fadeInRes) {
        // Calls after the first are ignored, keeping the first layout and animations.
        if (mRoot == null) {
            LayoutInflater inflate = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRoot = inflate.inflate(resId, null);
            mAnimManager = new AnimationManager(this, fadeOutRes, fadeInRes);
        }
    }

    /**
     * Finds a view in the root layout by its id
     * 
     * @param viewId
     * @return
     */
    protected View getViewById(int viewId) {
        // Valid only once setContentView() has inflated the root.
        if (mRoot == null) {
            throw new IllegalStateException();
        }
        return mRoot.findViewById(viewId);
    }

    /**
     * Sets the loading view and starts the loader
     * 
     * @param viewId
     */
    protected void setLoadingView(int viewId) {
        mLoadingHandler.setLoadingView(viewId);
        // Without a player the loader waits for setMediaPlayer to start it.
        if (mPlayerStub != null) {
            mLoadingHandler.start();
        }
    }

    /**
     * Override this method to init media controller!
     */
    protected abstract void onCreate();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // hide() also detaches, so the floating window is removed along with it.
        hide();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateFloatingWindowLayout();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    public void show(int timeout) {
        attach();

        // While loading, the controller is only made visible, so the loader stays on screen
        // without the fade.
        if (mLoadingHandler.isCompleted()) {
            mAnimManager.fadeIn(timeout);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mLoadingHandler.isCompleted()) {
            mAnimManager.stop();
        } else {
            setVisibility(View.INVISIBLE);
        }

        detach();
    }

    /**
     * A null player ends any load and hides the controller; a non-null player starts the loader,
     * which does nothing until a loading view has been set.
     */
    public final void setMediaPlayer(final MediaController.MediaPlayerControl player) {
        mPlayerStub = player;
        if (player == null) {
            mLoadingHandler.stop();
            hide();
        } else {
            mLoadingHandler.start();
        }
    }

    private static void setEnabledAll(ViewGroup group, View[] ignoreViews, boolean enabled) {
        // Set 'enabled'
        View btn = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            btn = group.getChildAt(i);
            for (int x = 0; ignoreViews != null && x < ignoreViews.length; x++) {
                if (btn.equals(ignoreViews[x])) {
                    continue;
                }
            }
            btn.setEnabled(enabled);

            // Recursively continue for ViewGroup
            if (btn instanceof ViewGroup) {
                setEnabledAll((ViewGroup) btn, ignoreViews, enabled);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEnabledAll(this, null, enabled);
    }

    public void setAnchorView(View view) {
        // Destroy old draw cache
        if (mAnchor != null) {
            mAnchor.destroyDrawingCache();
        }
        mAnchor = view;

        // Hide status bar
        setStatusBarVisibility(false);

        // Update anchor view
        removeAllViews();
        // removeAllViews above clears the old content, so the root is re-created if needed, its
        // listeners are reinstalled, and it is added again to fill the controller.
        makeControllerView();
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(AbsMediaController.MATCH_PARENT,
                AbsMediaController.MATCH_PARENT);
        addView(mRoot, frameParams);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a load runs, every touch is refused and nothing reaches the controls.
        if (!mLoadingHandler.isCompleted()) {
            return false;
        }

        // Dispatch only to controller
        boolean handled = super.dispatchTouchEvent(event);
        // A touch that no control took toggles the controller and is also passed to the anchor,
        // over which the floating window is laid at the anchor's size.
        if (!handled) {
            // Clicked on the free space
            // Show media toller
            if (mAttached) {
                hide();
            } else {
                show();
            }

            // Dispatch touch event to anchor view
            if (mAnchor != null) {
                mAnchor.dispatchTouchEvent(event);
            }
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: // Fall trought
            case KeyEvent.KEYCODE_MENU:
                // Back and menu detach the controller and are consumed; other keys go to the
                // children as usual.
                detach();
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }

        return handled;
    }

    /**
     * Applies low-profile or visible mode through reflection on API 11 and later; returns true
     * whenever the call was tried, even if the method was missing.
     */
    private boolean setStatusBarVisibility(final boolean show) {
        boolean result = false;
        if (mAnchor != null && Build.VERSION.SDK_INT >= 11) {
            try {
                Reflection.callMethod(mAnchor, "setSystemUiVisibility",
                        show ? SYSTEM_UI_FLAG_VISIBLE : SYSTEM_UI_FLAG_LOW_PROFILE);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Unable to setSystemUiVisibility!", e);
            }
            result = true;
        }
        return result;
    }

    @Override
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public void attach() {
        if (!mAttached) {
            // Starts invisible; show() then fades it in or makes it visible.
            setVisibility(View.INVISIBLE);
            setStatusBarVisibility(true);
            // mWindowManager is only set by the Context-only constructor; a controller inflated
            // from XML already stands in its layout.
            if (mWindowManager != null) {
                mWindowManager.addView(AbsMediaController.this, mDecorLayoutParams);
            }
            mAttached = true;
        }
    }

    @Override
    public void detach() {
        if (mAttached) {
            // GONE also takes the controller out of layout when it sits in an XML layout.
            setVisibility(View.GONE);
            setStatusBarVisibility(false);
            if (mWindowManager != null) {
                mWindowManager.removeView(AbsMediaController.this);
            }
            mAttached = false;
        }
    }

    /**
     * Any click or seek re-shows the controller with AnimationManager's current timeout;
     * subclasses override these methods to act on their controls.
     */
    protected void onClick(View v) {
        show(mAnimManager.getTimeout());
    }

    protected void onSeeking(SeekBar seekBar, int progress, boolean fromUser) {
        show(mAnimManager.getTimeout());
    }

    /**
     * Each method below forwards to the player from setMediaPlayer() and needs one to be set.
     */
    @Override
    public final boolean canPause() {
        return mPlayerStub.canPause();
    }

    @Override
    public final boolean canSeekBackward() {
        return mPlayerStub.canSeekBackward();
    }

    @Override
    public final boolean canSeekForward() {
        return mPlayerStub.canSeekForward();
    }

    @Override
    public final int getBufferPercentage() {
        return mPlayerStub.getBufferPercentage();
    }

    @Override
    public final int getCurrentPosition() {
        return mPlayerStub.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return mPlayerStub.getDuration();
    }

    @Override
    public final boolean isPlaying() {
        return mPlayerStub.isPlaying();
    }

    @Override
    public final void pause() {
        mPlayerStub.pause();
        // Pausing ends any load, since the position will not move.
        mLoadingHandler.stop();
    }

    @Override
    public final void seekTo(int pos) {
        mPlayerStub.seekTo(pos);
        // Shows the loader until the player plays at a position other than the one read when the
        // loader appeared.
        mLoadingHandler.start();
    }

    @Override
    public final void start() {
        mPlayerStub.start();
        mLoadingHandler.start();
    }

}
