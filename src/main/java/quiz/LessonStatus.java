package quiz;

/**
 * One user's progress in one lesson. The rating bytes hold the last STAT_SIZE answers, oldest
 * first: 0 no answer yet, 1 good, 2 bad. The rating is 5 stars times the share of good answers
 * among them.
 */
public class LessonStatus {
    public static final int STAT_SIZE = 20;
    public static final byte GOOD = 1;
    public static final byte BAD = 2;

    public int id;
    public int status;
    public int totalGood;
    public int totalBad;
    public double ratingSummary;
    private byte[] data = new byte[STAT_SIZE];

    public void markLearned() {
        totalGood++;
        add(GOOD);
    }

    public void markRepeated() {
        totalBad++;
        add(BAD);
    }

    private void add(byte answer) {
        System.arraycopy(data, 1, data, 0, STAT_SIZE - 1);
        data[STAT_SIZE - 1] = answer;
        ratingSummary = getRating();
    }

    public float getRating() {
        int good = 0;
        for (byte b : data)
            if (b == GOOD)
                good++;
        return 5f * good / STAT_SIZE;
    }

    public byte[] getRatingBytes() {
        return data;
    }

    /** A missing or shorter blob keeps its answers as the newest ones. */
    public void setRatingBytes(byte[] bytes) {
        data = new byte[STAT_SIZE];
        if (bytes != null) {
            int n = Math.min(bytes.length, STAT_SIZE);
            System.arraycopy(bytes, bytes.length - n, data, STAT_SIZE - n, n);
        }
    }
}
