/*
 * A GridView that remembers its column count and, before each measure, pads both sides by half the
 * width left over when the previously measured width is cut into whole equal columns, which
 * centers the columns.
 */
package com.braladex.polyglotgerman.lite.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class StatisticGridView extends GridView {

    /**
     * Set only through setNumColumns; while it is zero no padding is applied.
     */
    private int numColumns;

    public StatisticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticGridView(Context context) {
        super(context);
    }

    public StatisticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getMeasuredWidth is read before super.onMeasure, so it is the previous pass's width.
        // Example: width 1002 with 4 columns gives 1002/4*4 = 1000, leftover 2, padding 1 per
        // side.
        if (numColumns != 0 && getChildCount() != 0) {
            // center the columns by splitting the leftover width
            int padding = (getMeasuredWidth() - getMeasuredWidth() / numColumns * numColumns) / 2;
            setPadding(padding, 0, padding, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }
}
