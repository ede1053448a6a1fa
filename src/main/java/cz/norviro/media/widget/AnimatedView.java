package cz.norviro.media.widget;

import android.content.Context;
import android.view.animation.Animation;

/**
 * The view operations an animation helper drives on its host: context, visibility, enabling,
 * window attach and detach, and animation callbacks.
 */
public interface AnimatedView {

    Context getContext();
    int getVisibility();
    void setVisibility(int visibility);
    void setEnabled(boolean enabled);
    void onAnimate(Animation animation);
    void onUpdate();
    void attach();
    void detach();

}
