/*
 * Draws a rating as a ring: a full track circle, an arc from the top proportional to rating over
 * maxRating, and the rating number, optionally with a percent sign, centred inside. Stroke width,
 * text size and colours start from defaults and can be overridden by XML attributes. They are
 * built into three Paint objects during construction. onMeasure makes the view square and computes
 * the ring bounds that onDraw uses. Each setter updates its value and the paint it affects, then
 * posts a redraw.
 */
package com.braladex.polyglotgerman.lite.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.braladex.polyglotgerman.lite.R;

public class RatingView extends View {

    /**
     * Both setters clamp it to at most maxRating. A rating of 0 or less draws only the track, with
     * no arc and no number.
     */
    private int rating;
    /**
     * With the default of 3, a rating of 2 sweeps 240 degrees.
     */
    private int maxRating = 3;

    private int backgroundColor;

    private int progressColor;
    private int strokeWidth;

    private int textSize;
    private boolean showPercent;

    /**
     * bounds is filled in onMeasure and read in onDraw; textBounds is refilled on every draw.
     */
    private final RectF bounds = new RectF();
    private final Rect textBounds = new Rect();

    private Paint backgroundPaint, progressPaint;
    private TextPaint textPaint;


    public RatingView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public RatingView(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Without XML attributes the stroke is 2 dp. With attributes but no stroke width given, it
        // falls back to 3 dp below.
        strokeWidth = toPx(2);
        textSize = toPx(14);
        backgroundColor = 0x80ffffff;
        progressColor = 0xffffffff;

        if (attrs != null) {
            // Read as stroke width (dp), text size (dp), background color and progress color.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatingView, 0, 0);

            try {
                // Sizes are read as plain integers in dp and converted here, e.g. a text size of
                // 14 at density 2 gives 28 px.
                strokeWidth = toPx(attributes.getInt(R.styleable.RatingView_rating_stroke_width, 3));
                textSize = toPx(attributes.getInt(R.styleable.RatingView_rating_text_size, 14));
                backgroundColor = attributes.getColor(R.styleable.RatingView_rating_track_color, backgroundColor);
                progressColor = attributes.getColor(R.styleable.RatingView_rating_value_color, progressColor);
            } finally {
                attributes.recycle();
            }
        }

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(progressColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
    }

    /**
     * Rounds dp times the display density, e.g. 2 dp at density 2.625 gives 5.25, rounded to 5 px.
     */
    public int toPx(float dpValue) {

        Context context = getContext().getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(dm.density * dpValue);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // The arc starts at -90 degrees, the top, and sweeps clockwise by rating * 360 /
        // maxRating, e.g. rating 1 of 3 gives 120 degrees.
        canvas.drawArc(bounds, 0, 360, false, backgroundPaint);
        if (rating > 0) {
            float progress = rating * 360.0f / maxRating;
            canvas.drawArc(bounds, -90, progress, false, progressPaint);
        }

        String text = Integer.toString(rating);
        if (showPercent)
            text += "%";

        // The text bounds' centre lies above the baseline, so subtracting it moves the baseline
        // down by about half the glyph height. This centres the digits in the ring, one pixel
        // higher.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        if (rating > 0)
            canvas.drawText(text, bounds.centerX(),bounds.centerY() - textBounds.centerY() - 1, textPaint);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sides take the smaller measured size, so the view is square.
        int min = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(min, min);

        // A stroke is drawn centred on its path, so the ring is inset by the padding plus half the
        // stroke to keep its outer edge inside the view.
        int strokeOffset = strokeWidth / 2;
        bounds.set(getPaddingLeft() + strokeOffset, getPaddingTop() + strokeOffset,
                min - getPaddingRight() - strokeOffset, min - getPaddingBottom() - strokeOffset);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPaint.setColor(backgroundColor);
        // postInvalidate may be called from any thread; the redraw runs on the UI thread.
        postInvalidate();
    }

    /**
     * Lowering the maximum also clamps the current rating, e.g. rating 3 becomes 2 when the
     * maximum drops to 2.
     */
    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
        if (rating > maxRating)
            rating = maxRating;
        postInvalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
        textPaint.setColor(progressColor);
        postInvalidate();
    }

    public void setRating(int rating) {
        this.rating = rating;
        if (this.rating > maxRating)
            this.rating = maxRating;
        postInvalidate();
    }

    /**
     * Only the label changes; the arc still uses rating / maxRating, so 50% shows half a ring only
     * when maxRating is 100.
     */
    public void setShowPercent(boolean val) {
        showPercent = val;
        postInvalidate();
    }
}
