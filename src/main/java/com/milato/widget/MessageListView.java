/*
 * A plain ListView subclass that only forwards the three standard view constructors, so layouts
 * can name it as its own type.
 */
package com.milato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The news list of the main screen.
 */
public class MessageListView extends ListView {
	public MessageListView(Context context) {
		super(context);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
