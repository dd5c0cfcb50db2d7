/*
 * A GridView that centers its columns. Once a column count is set and the grid has children, each
 * measure pass pads both sides with half the width left over after the whole columns.
 */
package com.talvenix.polyglotgerman.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class StatisticGridView extends GridView {
    private int columns;

    public StatisticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No padding is set before setNumColumns has been called or while the grid has no
        // children.
        if (columns != 0 && getChildCount() != 0) {
            // split the width left over by whole columns evenly to both sides
            int pad = (getMeasuredWidth() - getMeasuredWidth() / columns * columns) / 2;
            // The width used is the one from the previous measure pass. For example, 1003 px with
            // 4 columns leaves 3 px, so the padding is 1 px on each side.
            setPadding(pad, 0, pad, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // The count is kept here because onMeasure needs it.
        this.columns = numColumns;
        super.setNumColumns(numColumns);
    }
}
