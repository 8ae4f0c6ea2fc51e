package com.cymeria.fedme.app.trails.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymeria.fedme.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LapSearchFiltersTest extends LapSearchTestSupport {

	@Test
	public void panelFiltersSearchAndReset() {
		LapSearchActivity a = open();
		a.findViewById(R.id.navBarListButton).performClick();
		a.findViewById(R.id.navBarSearchButton).performClick();
		waitFor(() -> a.findViewById(R.id.radioGroupItinerarioSendero) != null);
		RadioGroup itis = a.findViewById(R.id.radioGroupItinerarioSendero);
		LinearLayout aspectos = a.findViewById(R.id.layoutAspectosInteres);
		waitFor(() -> itis.getChildCount() == 2 && aspectos.getChildCount() == 6);
		assertEquals("Circular", ((RadioButton) itis.getChildAt(1)).getText().toString());
		assertEquals("Para hacer con niños", ((CheckBox) aspectos.getChildAt(5)).getText().toString());

		((EditText) a.findViewById(R.id.tbSearchText)).setText("sl-");
		((SeekBar) a.findViewById(R.id.seekBarLongitud)).setProgress(5);
		((SeekBar) a.findViewById(R.id.seekBarDesnivelPos)).setProgress(280);
		((SeekBar) a.findViewById(R.id.seekBarDesnivelNeg)).setProgress(300);
		((SeekBar) a.findViewById(R.id.seekBarTiempoEstimado)).setProgress(2);
		itis.getChildAt(1).performClick();
		aspectos.getChildAt(5).performClick();
		a.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> Collections.singletonList("1219").equals(ids(a)));

		a.findViewById(R.id.navBarSearchButton).performClick();
		a.findViewById(R.id.btnReset).performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.tbSearchText)).getText().toString());
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekBarLongitud)).getProgress());
		assertEquals("0 Kms.", ((TextView) a.findViewById(R.id.lblLongitudSel)).getText().toString());
		assertFalse(((RadioButton) itis.getChildAt(1)).isChecked());
		itis.getChildAt(1).performClick();
		assertTrue(((RadioButton) itis.getChildAt(1)).isChecked());
		assertFalse(((CheckBox) aspectos.getChildAt(5)).isChecked());
		a.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> Arrays.asList("1212", "1215", "1216", "1219", "1221", "1222", "1223", "1225").equals(ids(a)));
	}

	@Test
	public void installedAndAllFromMenuAndOfflineOnlyInstalled() {
		install("1212");
		LapSearchActivity a = open();
		a.findViewById(R.id.navBarListButton).performClick();
		waitFor(() -> ids(a) != null && ids(a).size() == 20);
		menu(a, R.id.installed_trails);
		waitFor(() -> Arrays.asList("1212").equals(ids(a)));
		assertEquals("Instalados", ((TextView) a.findViewById(R.id.navBarSubtitle)).getText().toString());
		menu(a, R.id.all_trails);
		waitFor(() -> ids(a) != null && ids(a).size() == 20);
		assertEquals("Todos", ((TextView) a.findViewById(R.id.navBarSubtitle)).getText().toString());

		networkOff();
		LapSearchActivity off = open();
		off.findViewById(R.id.navBarListButton).performClick();
		waitFor(() -> Arrays.asList("1212").equals(ids(off)));
	}
}
