/*
 * Draws dividers between RecyclerView items only where a view holder opts in, and adds extra
 * spacing near the start and end of the list. The divider drawable comes from the theme's
 * listDivider attribute when the decoration is built. getItemOffsets reserves room for each
 * divider plus padding, and onDraw paints the drawable into that gap. Both use the same test
 * (position above 0 and isDecorated), so painted dividers always land in reserved space.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * View holders that implement this choose per item whether a divider goes before them; other
	 * holders fall back to defaultSelected.
	 */
	public interface Selectable {
		boolean isSelectable();
	}

	private Drawable divider;
	private int orientation;
	private boolean includeFirst;
	private int padding;
	private int spacing;
	/**
	 * Nothing here assigns this field, so it keeps Java's default of false.
	 */
	private boolean defaultSelected;


	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// The attribute array has a single entry, so the drawable is read from index 0.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
		divider = typedArray.getDrawable(0);
		typedArray.recycle();
		// This check runs after the drawable is read; any value other than the two
		// LinearLayoutManager constants throws.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException(
					"invalid orientation");
		}
		this.orientation = orientation;
		includeFirst = true;
		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Edge spacing starts equal to the material padding resource.
		spacing = padding;
	}


	/**
	 * Looks up the child's view holder, so this only gives a correct answer for children currently
	 * attached to the parent.
	 */
	private boolean isDecorated(View child, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
		if (viewHolder instanceof Selectable) {
			return ((Selectable)viewHolder).isSelectable();
		}
		return defaultSelected;
	}


	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		int position = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();

		int beginSpacing = 0;
		int endSpacing = 0;

		// With includeFirst true, position 1 gets the leading spacing. Because of the else-if, a
		// two-item list gives position 1 leading spacing but no trailing spacing.
		if (position == (includeFirst ? 1 : 0)) {
			beginSpacing = spacing;
		} else if (position == itemCount - 1) {
			endSpacing = spacing;
		}

		// Example, vertical: padding 16 px and divider height 2 px. Decorated position 1 gets a
		// top offset of 16 + 16 + 2 = 34 px.
		if (position > 0 && isDecorated(view, parent)) {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, beginSpacing + padding + divider.getIntrinsicHeight(), 0, endSpacing);
			} else {
				outRect.set(beginSpacing + padding + divider.getIntrinsicWidth(), 0, endSpacing, 0);
			}
		} else {
			// Undecorated items, and position 0, get only the edge spacing.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, beginSpacing, 0, endSpacing);
			} else {
				outRect.set(beginSpacing, 0, endSpacing, 0);
			}
		}
	}


	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

		if (orientation == LinearLayoutManager.VERTICAL) {

			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();

			// Position 0 never gets a divider, as in getItemOffsets.
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && isDecorated(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// The divider sits in the gap just above the child's top edge outside its margin
					// and follows its translation, rounded to the nearest pixel, e.g. 2.6 + 0.5
					// truncates to 3.
					int top = child.getTop() - params.topMargin - dividerHeight + (int) (child.getTranslationY() + 0.5f);
					int bottom = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}

		} else {

			// Mirrors the vertical case: the divider spans the parent's padded height and sits
			// just left of each child's margin.
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && isDecorated(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					int left = child.getLeft() - params.leftMargin - dividerWidth + (int) (child.getTranslationX() + 0.5f);
					int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
