package app.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Word diff over the longest common subsequence of two word lists. Words match ignoring case, as
 * the quiz's options do: a spoken answer has no case.
 */
public final class Differ {

    /** The differences that turn first into second, in order; empty when the lists are equal. */
    public static List<DiffOp> diff(List<String> first, List<String> second) {
        int n = first.size(), m = second.size();
        // common[i][j]: length of the longest common subsequence of first[i..] and second[j..]
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                common[i][j] = first.get(i).equalsIgnoreCase(second.get(j))
                        ? common[i + 1][j + 1] + 1
                        : Math.max(common[i + 1][j], common[i][j + 1]);

        List<DiffOp> ops = new ArrayList<>();
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && first.get(i).equalsIgnoreCase(second.get(j))) {
                i++;
                j++;
                continue;
            }
            // a run of unmatched words up to the next common word
            int startI = i, startJ = j;
            while (i < n || j < m) {
                if (i < n && j < m && first.get(i).equalsIgnoreCase(second.get(j)))
                    break;
                if (j >= m || (i < n && common[i + 1][j] >= common[i][j + 1]))
                    i++;
                else
                    j++;
            }
            int firstCount = i - startI, secondCount = j - startJ;
            DiffOp.DiffType type = firstCount == 0 ? DiffOp.DiffType.INSERT
                    : secondCount == 0 ? DiffOp.DiffType.DELETE : DiffOp.DiffType.CHANGE;
            ops.add(new DiffOp(type, startI, firstCount, startJ, secondCount));
        }
        return ops;
    }
}
