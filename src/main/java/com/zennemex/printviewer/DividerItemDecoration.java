/*
 * Draws a theme-supplied divider drawable between the children of a RecyclerView and reserves
 * space for it. The constructor reads the list divider from the context's theme and fixes the
 * orientation. getItemOffsets adds the divider's size to one side of every child, and onDraw
 * paints the drawable next to each child on that same side: below it in vertical mode, to its
 * right otherwise. Both methods branch on the same orientation field, so they always agree on
 * which side the divider goes.
 */
package com.zennemex.printviewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds only the theme's listDivider attribute, so index 0 of the styled attributes is that
     * drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    private int orientation;

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(DividerItemDecoration.ATTRS);
        this.divider = styledAttributes.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read; the drawable itself
        // stays usable afterwards.
        styledAttributes.recycle();

        // A vertical list: dividers are drawn below each child
        this.orientation = RecyclerView.VERTICAL;
    }

    @Override
    public final void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        int left, right, top, bottom;

        if (this.orientation == RecyclerView.VERTICAL) {
            // Dividers span the list's width inside its padding, so they line up with the content
            // rather than with the view's edges.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child whose bottom is at 200 px with a 4 px bottom margin and a 2 px
                // drawable gets a divider from 204 to 206.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + this.divider.getIntrinsicHeight();

                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
            }
        } else {
            // In the other orientation the divider spans the list's height inside its padding and
            // sits just right of each child's right margin.
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                left = child.getRight() + params.rightMargin;
                right = left + this.divider.getIntrinsicHeight();

                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
            }
        }
    }

    @Override
    public final void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        if (this.orientation == RecyclerView.VERTICAL) {
            // Only the bottom side gets an offset, so every item, the last one included, is
            // followed by space as tall as the drawable.
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
        }
    }
}
