/*
 * Base activity for screens that list items in a RecyclerView. onCreate fills the view with a
 * vertical LinearLayoutManager and the adapter the subclass returns from createAdapter, then loads
 * content unless a setup is still pending. The cursor, selected-position and release hooks pass to
 * the adapter only when it implements CursorAwareAdapter, PositionAwareAdapter or
 * ReleasableAdapter. On return from another activity with transitions enabled, the enter
 * transition waits for the list's next pre-draw.
 */
package com.callerio.exolyricswallpaper;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {

	protected RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter<ItemViewHolder> adapter;

	/**
	 * The instanceof test is also false for a null adapter, so an adapter without
	 * CursorAwareAdapter never sees the new cursor.
	 */
	protected final void updateCursor(Cursor newCursor) {
		if (adapter != null && adapter instanceof CursorAwareAdapter) {
			((CursorAwareAdapter) adapter).changeCursor(newCursor);
		}
	}

	@Override
	protected final void onItemPositionChanged(int mCurrentSelectedIndex) {
		if (adapter != null && adapter instanceof PositionAwareAdapter) {
			((PositionAwareAdapter) adapter).setCurrentPosition(mCurrentSelectedIndex);
		}
	}	

	/**
	 * Called once, from onCreate, after the layout manager is set; the result is kept and used by
	 * every adapter hook here.
	 */
	protected abstract RecyclerView.Adapter<ItemViewHolder> createAdapter();

	@Override
	public void onActivityReenter(int resultCode, Intent data) {

		super.onActivityReenter(resultCode, data);

		if (transitionsEnabled) {
			// Postpone the transition until the shared element is ready.
			supportPostponeEnterTransition();
			// The listener removes itself on its first pre-draw, so the postponed transition
			// restarts exactly once, after the list has laid out; returning true lets that frame
			// draw.
			recyclerView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
						supportStartPostponedEnterTransition();
						return true;
					}
				}
			);
		}
	}

	@Override
	public void onBackPressed() {
		if (recyclerView != null) {
			recyclerView.stopScroll();
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout in place by now must hold a view with id recycler, or the next line throws a
		// NullPointerException.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
		
		// Content loads now unless a setup is pending and not yet complete.
		if (!isSetupPending(this) || setupComplete) {
			loadContent();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null && adapter instanceof ReleasableAdapter) {
			((ReleasableAdapter) adapter).release();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
