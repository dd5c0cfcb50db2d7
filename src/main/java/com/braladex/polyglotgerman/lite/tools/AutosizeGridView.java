/*
 * A GridView that lets the normal layout run, then measures and places each child again so the
 * cells split the width evenly over the columns and the height over the rows in use. setNumColumns
 * records the column count, and layoutChildren does this extra work only while that count and the
 * child count are both non-zero.
 */
package com.braladex.polyglotgerman.lite.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Resize children elements for fill grid view without gaps
 *
 */
public class AutosizeGridView extends GridView {
    private int numColumns;
    public AutosizeGridView(Context context) {
        super(context);
    }

    public AutosizeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutosizeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ceiling of children over columns, e.g. 7 children in 3 columns gives 3 rows; 0 when no
     * columns are set or there are no children.
     */
    private int countRows() {
        int rows = 0;
        int cells = getChildCount();
        if (numColumns != 0 && cells != 0) {
            rows = cells / numColumns;
            if (cells % numColumns != 0)
                rows++;
        }
        return rows;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        int childCount = getChildCount();
        if (numColumns != 0 && childCount != 0) {
            int rowCount = countRows();
            // The height is divided by the rows plus half a row, e.g. 600 px and 3 rows gives 171.
            // The top offset below puts a quarter row, 42 px, above the first row, and the rest
            // stays below the last row.
            int rowHeight = (int) (getMeasuredHeight() / (rowCount + 0.5));
            int cellWidth = getMeasuredWidth() / numColumns;
            for (int index = 0; index < childCount; index++) {
                View child = getChildAt(index);

                // Row-major placement: in 3 columns, index 4 lands in column 1 of row 1.
                int left = (index % numColumns) * cellWidth;
                int top = (index / numColumns) * rowHeight + rowHeight/4;

                //set desired size of child
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));

                // set Parameters of child
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) child.getLayoutParams();
                layoutParams.width = cellWidth;
                layoutParams.height = rowHeight;

                //set bounds of child, and actual size of child
                child.layout(left, top, left+cellWidth, top + rowHeight);
            }
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }
}
