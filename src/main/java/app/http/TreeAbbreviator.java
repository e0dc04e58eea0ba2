/*
 * Splits an ordered set of weighted keys into a few contiguous groups of roughly equal weight and
 * labels each group by its first and last key. It re-sorts the counts by the given comparator,
 * then walks them once. A group closes when it reaches its share of the weight still left, or when
 * the remaining keys must each get their own group.
 */
package app.http;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/*
    Сокращение длинного указателя разделов: соседние разделы объединяются в группы вида «А–В».
 */

public final class TreeAbbreviator {
    private TreeAbbreviator() {
    }

    /**
     * Merges adjacent keys, in comparator order, into at most maxLabels groups of about equal
     * weight (the counts). Returns, in order, the first key of each group mapped to its label: the
     * key itself for a single key, "first–last" otherwise.
     */
    public static Map<String, String> abbreviate(TreeMap<String, Integer> counts, int maxLabels, Comparator<String> comparator) {
        // Keys that the comparator ranks as equal collapse into one entry here.
        TreeMap<String, Integer> ordered = new TreeMap<>(comparator);
        ordered.putAll(counts);
        Map<String, String> result = new LinkedHashMap<>();
        if (ordered.isEmpty() || maxLabels < 1)
            return result;

        long total = 0;
        for (int c : ordered.values())
            total += c;
        int groupsLeft = Math.min(maxLabels, ordered.size());
        int keysLeft = ordered.size();

        String first = null, last = null;
        long inGroup = 0;
        for (Map.Entry<String, Integer> e : ordered.entrySet()) {
            if (first == null)
                first = e.getKey();
            last = e.getKey();
            inGroup += e.getValue();
            total -= e.getValue();
            keysLeft--;
            // Closes the group when it has its share, or when the remaining keys are just enough
            // for one group each.
            boolean full = inGroup * groupsLeft >= inGroup + total;
            if (keysLeft == 0 || (groupsLeft > 1 && (full || keysLeft < groupsLeft))) {
                result.put(first, first.equals(last) ? first : first + "–" + last);
                groupsLeft--;
                first = null;
                inGroup = 0;
            }
        }
        return result;
    }
}
