package com.cymeria.fedme.app.common.ui.custom_widgets;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

import com.cymeria.fedme.app.common.log.Milog;

import java.lang.reflect.Field;

/**
 * PopupMenu que muestra los iconos de sus items.
 */
public class IconizedPopupMenu extends PopupMenu {

	public interface OnMenuItemClickListener extends PopupMenu.OnMenuItemClickListener {
	}

	public IconizedPopupMenu(Context context, View anchor) {
		super(context, anchor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			setForceShowIcon(true);
		} else {
			// Antes de API 29 el helper interno (mPopup) solo se puede forzar por reflexion
			try {
				Field f = PopupMenu.class.getDeclaredField("mPopup");
				f.setAccessible(true);
				Object helper = f.get(this);
				helper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(helper, true);
			} catch (Exception e) {
				// Any failure, such as the field or method not being found, is only logged. The
				// menu still shows, without icons.
				Milog.d("No se pueden forzar los iconos del menu: " + e);
			}
		}
	}
}
