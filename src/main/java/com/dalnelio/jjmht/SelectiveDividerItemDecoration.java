/*
 * Adds spacing between RecyclerView items and draws the theme's list divider before only those
 * items whose view holder opts in. getItemOffsets reserves room for the divider plus padding, and
 * adds extra edge spacing at the first counted item and the last item. onDraw paints the divider
 * in the leading strip of that reserved room, using the same position and shouldDivide test so
 * drawn dividers line up with the offsets. The orientation is fixed at construction and picks the
 * axis both methods use.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a view holder to decide, item by item, whether a divider goes before it;
     * holders that don't implement it fall back to includeByDefault.
     */
    public interface Selectable {
        /**
         * Called when the {@link Selectable} needs to determine whether it'll be chosen to have a list divider item.
         *
         * @return true if the {@link Selectable} will be chosen to have a list divider item, or false otherwise.
         */
        boolean isSelectable();
    }

    private Drawable divider;

    private int orientation;

    /**
     * When true, the start edge spacing goes to position 1 instead of position 0; the constructor
     * always sets it to true.
     */
    private boolean skipFirst;

    /**
     * padding is the gap placed after each divider, and edgeSpacing is the extra space at the
     * ends; both start as the material_padding dimension.
     */
    private int padding;
    private int edgeSpacing;
    private boolean includeByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 of the TypedArray matches the single requested attribute, and the array must be
        // recycled once the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.listDivider
        });
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two RecyclerView orientations are accepted, because both methods treat anything
        // other than VERTICAL as horizontal.
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirst = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable)
            return ((Selectable) holder).isSelectable();
        else
            return includeByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This is RecyclerView.NO_POSITION (-1) for a view without a layout position, which fails
        // the > 0 test below, so such a view gets no divider.
        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int startEdgePadding = 0;
        int endEdgePadding = 0;

        // Determine whether we apply padding to this item
        if (itemPosition == (skipFirst ? 1 : 0)) {
            // With skipFirst this is position 1, so position 0 gets no start spacing. When
            // itemCount is 2, position 1 takes this branch and not the last-item branch, so it
            // gets start spacing but no end spacing.
            startEdgePadding = edgeSpacing;
        } else if (itemPosition == (itemCount - 1)) {
            endEdgePadding = edgeSpacing;
        }

        // Example, vertical, with padding and edgeSpacing 16, a divider 1 px high and skipFirst: a
        // selectable position 1 gets top 1 + 16 + 16 = 33. A selectable last position gets top 1 +
        // 16 = 17 and bottom 16. Position 0 gets 0 and 0 unless it is the only item, in which case
        // its bottom is 16.
        if (itemPosition > 0 && shouldDivide(view, parent)) {
            // add padding on one side and the divider on the other
            if (orientation == RecyclerView.VERTICAL) {
                startEdgePadding += padding;
                // The divider takes the first getIntrinsicHeight pixels of the top offset, which
                // is where onDraw paints it; the padding follows below it.
                outRect.set(0, divider.getIntrinsicHeight() + startEdgePadding, 0, endEdgePadding);
            } else {
                startEdgePadding += padding;
                // Same layout along x: divider width first, then padding, both on the left.
                outRect.set(divider.getIntrinsicWidth() + startEdgePadding, 0, endEdgePadding, 0);
            }
        } else {
            // add padding on both sides
            if (orientation == RecyclerView.VERTICAL)
                outRect.set(0, startEdgePadding, 0, endEdgePadding);
            else
                outRect.set(startEdgePadding, 0, endEdgePadding, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            // The divider spans the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // As in getItemOffsets, only position 0 never gets a divider drawn.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // This is the top of the child's reserved area: its top margin is subtracted
                    // and its translation added, rounded by adding 0.5 before truncating, so the
                    // divider moves with items while they animate.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            // In horizontal mode the divider spans the parent's height inside its vertical padding
            // and sits at the left edge of each child's reserved area.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
