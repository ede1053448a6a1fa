/*
 * Subclasses the platform VideoView without changes and forwards each of the three standard view
 * constructors, so layouts and code can create it under this name.
 */
package com.milato.media;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform VideoView under the project's name, as the Google engine's players and
 * DiasMediaControllerGoogle use it.
 */
public class VideoView extends android.widget.VideoView {
	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
