// Stand-in for the DragSortListView library view, written from its callers in this project: a ListView
// whose rows are reordered by long-pressing a row, dragging it and releasing it over another row, which
// calls DropListener.drop(from, to). getAdapter() returns the AdapterWrapper around the adapter set.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private AdapterWrapper adapterWrapper;
	private DropListener dropListener;
	private View dragView;
	private int dragFrom;
	private float downY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (dropListener == null) {
					return false;
				}
				// The pressed row follows the finger, lifted above its neighbours.
				dragFrom = position;
				dragView = view;
				dragView.setTranslationZ(8 * getResources().getDisplayMetrics().density);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		adapterWrapper = adapter == null ? null : new AdapterWrapper(adapter);
		super.setAdapter(adapterWrapper);
	}

	@Override
	public AdapterWrapper getAdapter() {
		return adapterWrapper;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragView.setTranslationY(0);
			dragView.setTranslationZ(0);
			dragView = null;
			int to = positionAt(ev.getY());
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != dragFrom) {
				dropListener.drop(dragFrom, to);
			}
			break;
		}
		return true;
	}

	/** The row whose slot (row plus the divider below it) holds y; above or below the rows gives the first or last. */
	private int positionAt(float y) {
		int last = getChildCount() - 1;
		for (int i = 0; i < last; i++) {
			if (y < getChildAt(i + 1).getTop()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + last;
	}

	/** What the list really shows: passes everything through to the adapter that was set. */
	public static class AdapterWrapper extends BaseAdapter {

		private final ListAdapter adapter;

		public AdapterWrapper(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		public ListAdapter getAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		/**
		 * Each row sits in an item container of the list's own, so a row's view may carry layout
		 * params of any kind (a dashboard card hides itself with ViewGroup.LayoutParams(0, 0)).
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView item = convertView instanceof ItemView ? (ItemView) convertView : new ItemView(parent.getContext());
			View child = adapter.getView(position, item.getChildCount() > 0 ? item.getChildAt(0) : null, item);
			if (child.getParent() != item) {
				if (child.getParent() != null) {
					((ViewGroup) child.getParent()).removeView(child);
				}
				item.removeAllViews();
				if (child.getLayoutParams() == null) {
					item.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				} else {
					item.addView(child);
				}
			}
			return item;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}
	}

	/** A row's container: lays out its one child by the child's own width and height, of any params type. */
	static class ItemView extends ViewGroup {

		ItemView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View child = getChildAt(0);
			int height = 0;
			if (child != null && child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = child.getMeasuredHeight();
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			View child = getChildAt(0);
			if (child != null) {
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}
}
