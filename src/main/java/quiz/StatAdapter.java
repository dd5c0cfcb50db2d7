/*
 * Shows an answer-history byte array as square grid cells of a fixed side, one cell per byte.
 * setStatistic swaps in the array and tells the grid to redraw. getView colours each cell from its
 * byte.
 */
package quiz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/** The cells of the statistic grid: one square per recent answer, green good, red bad, grey none yet. */
public class StatAdapter extends BaseAdapter {
    private final Context context;
    private final int itemWidth;
    /**
     * Starts empty, so getCount is 0 until setStatistic is called.
     */
    private byte[] statistic = new byte[0];

    public StatAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void setStatistic(byte[] statistic) {
        // The array is kept as given, not copied. Later changes to the caller's array show on the
        // next redraw.
        this.statistic = statistic == null ? new byte[0] : statistic;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statistic.length;
    }

    @Override
    public Object getItem(int position) {
        return statistic[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : new View(context);
        // Set on every call, so a recycled view also gets the square size.
        cell.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        byte answer = statistic[position];
        // LessonStatus.GOOD (1) gives green and BAD (2) gives red. Any other value, such as 0 for
        // no answer yet, gives a translucent grey.
        cell.setBackgroundColor(answer == LessonStatus.GOOD ? 0xff009900 : answer == LessonStatus.BAD ? 0xffcc0000 : 0x40999999);
        return cell;
    }
}
