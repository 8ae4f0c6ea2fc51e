package com.cymeria.fedme.app.common.ui.custom_widgets;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView cuyo texto HTML tiene enlaces que se pueden seguir. Solo atiende los toques sobre un
 * enlace; el resto llega a la fila de la lista que la contiene (con LinkMovementMethod la vista se
 * haria clicable y la lista dejaria de recibir el click de la fila).
 */
public class LinkifiedTextView extends TextView {

	public LinkifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Layout layout = getLayout();
		if (getText() instanceof Spanned && layout != null) {
			// Converts view coordinates to layout coordinates: remove the padding, add the text's
			// own scroll.
			int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
			int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] links = ((Spanned) getText()).getSpans(off, off, ClickableSpan.class);
			if (links.length > 0) {
				if (event.getAction() == MotionEvent.ACTION_UP) links[0].onClick(this);
				// Every event of a touch on a link is consumed so that the UP arrives here. The
				// link fires on UP only.
				return true;
			}
		}
		// Returning false on DOWN hands the gesture to the parent, i.e. the list row.
		return false;
	}
}
