/*
 * Relays each scroll change of this ScrollView to the one listener registered, passing the new and
 * old offsets.
 */
package com.cymeria.fedme.app.common.ui.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView que avisa a su OnScrollViewListener de cada desplazamiento.
 */
public class CustomScrollView extends ScrollView {

	public interface OnScrollViewListener {
		void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
	}

	private OnScrollViewListener onScrollViewListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener l) {
		this.onScrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// super runs first, and when no listener is set the change is simply not passed on.
		if (onScrollViewListener != null) onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
