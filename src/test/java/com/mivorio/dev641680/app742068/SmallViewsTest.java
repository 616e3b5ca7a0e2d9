/*
 * Exercises the app's small custom views on a bare Activity: the scrim layout's painted insets,
 * the selective divider's offsets and drawing, the scrolling title's focus and the detaching
 * list's adapter release. Each test measures and lays out its view by hand with exact sizes, so
 * pixel and offset checks have fixed coordinates. Native graphics mode makes draw write real
 * pixels into the bitmaps. RowAdapter and SelectableHolder give the decoration a single row, at a
 * chosen position, whose holder reports itself selectable.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallViewsTest {
	/**
	 * JUnit creates a new instance for each test, so each test gets its own set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void scrimIsDrawnOverTheInsetsOnly() {
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// Top inset 50 and bottom inset 100 in a layout 1000 px tall. The scrim then covers y 0 to
		// 49 and y 900 to 999, so y 10 and y 950 are red and y 500 stays transparent.
		layout.fitSystemWindows(new Rect(0, 50, 0, 100));
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 1000);
		Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);

		layout.draw(new Canvas(bitmap));

		assertEquals(Color.RED, bitmap.getPixel(50, 10));
		assertEquals(Color.RED, bitmap.getPixel(50, 950));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 500));
	}

	@Test
	public void dividerGoesBeforeSelectedRowsOnly() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// Five rows, of which only row 2 has the selectable holder.
		list.setAdapter(new RowAdapter(5, 2));
		SelectiveDividerItemDecoration decoration =
				new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 1000);
		// The expected top offset of the selectable row is the material padding plus the divider's
		// intrinsic height; row 3 is not selectable and gets 0.
		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int dividerHeight = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
				.getDrawable(0).getIntrinsicHeight();

		Rect selected = new Rect();
		decoration.getItemOffsets(selected, list.getChildAt(2), list, null);
		Rect plain = new Rect();
		decoration.getItemOffsets(plain, list.getChildAt(3), list, null);

		assertEquals(padding + dividerHeight, selected.top);
		assertEquals(0, plain.top);
	}

	@Test
	public void dividerIsDrawnInTheGapBeforeTheRow() {
		// Both orientations run the same check; in the horizontal case the gap lies left of the
		// row instead of above it.
		for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
			RecyclerView list = new RecyclerView(activity);
			list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
			list.setAdapter(new RowAdapter(5, 2));
			list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, orientation));
			activity.setContentView(list);
			list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1000, 1000);
			Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

			list.draw(new Canvas(bitmap));

			// beside the selected row, where no row is: the divider lies in the space its offsets keep, not over the row
			View row = list.getChildAt(2);
			boolean vertical = orientation == LinearLayoutManager.VERTICAL;
			// One pixel before the row's leading edge lies in the gap kept by the offsets and must
			// be painted, while the row's own first pixel must stay transparent.
			assertNotEquals(Color.TRANSPARENT, vertical ? bitmap.getPixel(500, row.getTop() - 1) : bitmap.getPixel(row.getLeft() - 1, 500));
			assertEquals(Color.TRANSPARENT, vertical ? bitmap.getPixel(500, row.getTop()) : bitmap.getPixel(row.getLeft(), 500));
		}
	}

	@Test
	public void scrollingTextKeepsItsFocusWhenAnotherViewTakesIt() {
		FrameLayout root = new FrameLayout(activity);
		ScrollingTextView title = new ScrollingTextView(activity);
		EditText other = new EditText(activity);
		root.addView(title);
		root.addView(other);
		activity.setContentView(root);

		// Focus moves to the EditText, yet the title must still report itself focused.
		other.requestFocus();

		assertTrue(other.isFocused());
		assertTrue(title.isFocused());
	}

	@Test
	public void detachedListDropsItsAdapter() {
		FrameLayout root = new FrameLayout(activity);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// -1 matches no position, so no row is selectable here.
		list.setAdapter(new RowAdapter(3, -1));
		root.addView(list);
		activity.setContentView(root);
		assertNotNull(list.getAdapter());

		// Taking the list out of the window is what must make it drop its adapter.
		root.removeView(list);

		assertNull(list.getAdapter());
	}

	/** Rows of plain text; the row at selectedPosition says it is selectable. */
	private static final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int count;
		private final int selectedPosition;

		RowAdapter(int count, int selectedPosition) {
			this.count = count;
			this.selectedPosition = selectedPosition;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
			// View type 1 gets the selectable holder and every other row gets a plain anonymous
			// holder; all rows are fixed at 40 by 40 px.
			return viewType == 1 ? new SelectableHolder(view) : new RecyclerView.ViewHolder(view) {};
		}

		@Override
		public int getItemViewType(int position) {
			return position == selectedPosition ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText("row " + position);
		}

		@Override
		public int getItemCount() {
			return count;
		}
	}

	private static final class SelectableHolder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.Selectable {
		SelectableHolder(View view) {
			super(view);
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}
}
