package app.diff;

/**
 * One difference between two word lists: firstCount words at firstIndex of the first list stand
 * where secondCount words at secondIndex of the second list should be.
 */
public class DiffOp {
    public enum DiffType {
        /** words only in the first list */
        DELETE,
        /** words only in the second list */
        INSERT,
        /** words of the first list standing in place of other words of the second */
        CHANGE
    }

    public final DiffType type;
    public final int firstIndex;
    public final int firstCount;
    public final int secondIndex;
    public final int secondCount;

    DiffOp(DiffType type, int firstIndex, int firstCount, int secondIndex, int secondCount) {
        this.type = type;
        this.firstIndex = firstIndex;
        this.firstCount = firstCount;
        this.secondIndex = secondIndex;
        this.secondCount = secondCount;
    }
}
