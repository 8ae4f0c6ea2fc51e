package com.cymeria.fedme.app.common.ui.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView que, al llegar al final, pide la siguiente pagina a su EndlessListViewListener mientras
 * loadMoreItems sea true y no este ya cargando. La vista de "cargando" es una vista del layout de la
 * pantalla: se muestra solo mientras se pide una pagina.
 */
public class EndlessVerticalListView extends ListView implements AbsListView.OnScrollListener {

	public interface EndlessListViewListener {
		void onListViewRequestLoadData();
	}

	/**
	 * Set false once the last page is in, so reaching the end stops requesting.
	 */
	public boolean loadMoreItems = false;

	private boolean loading = false;
	private EndlessListViewListener listener;
	private View loadingView;

	public EndlessVerticalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setListener(EndlessListViewListener listener) {
		this.listener = listener;
	}

	public void setLoadingView(View view) {
		loadingView = view;
		hideFooterView();
	}

	public void hideFooterView() {
		if (loadingView != null) loadingView.setVisibility(View.GONE);
	}

	/**
	 * The caller must set this false when a page arrives, and hide the footer. Otherwise no
	 * further page is ever requested.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list counts as the end (0 >= 0), so the first page can be requested this way.
		if (loadMoreItems && !loading && listener != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before calling out, so scroll events during the request don't ask for the same
			// page twice.
			loading = true;
			if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
			listener.onListViewRequestLoadData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
