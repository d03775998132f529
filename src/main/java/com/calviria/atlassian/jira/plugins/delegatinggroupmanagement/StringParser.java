/*
 * Converts between comma-separated strings and lists of strings, longs or integers. Pieces are
 * trimmed when splitting and when joining. Null or empty input becomes an empty list or "".
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringParser {

    /**
     * String.split drops trailing empty pieces but keeps inner ones, so "a,b," gives [a, b] while
     * "a,,b" gives [a, "", b].
     */
    public static List<String> stringToList(String s) {
        if (s == null || s.isEmpty()) return new ArrayList<>();
        String[] split = s.split(",");
        List<String> result = new ArrayList<>(split.length);
        for (String fromSplit : split) {
            if (fromSplit == null) continue;
            result.add(fromSplit.trim());
        }
        return result;
    }

    /**
     * Drops null elements and trims the rest before joining, so [" a", null, "b "] gives "a,b".
     */
    public static String listToString(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        list = list.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .collect(Collectors.toList());
        return String.join(",", list);
    }

    public static String listLongToString(List<Long> list) {
        if (list == null || list.isEmpty()) return "";
        List<String> strings = new ArrayList<>(list.size());
        for (Long l : list) {
            if (l == null) continue;
            strings.add(String.valueOf(l));
        }
        return listToString(strings);
    }

    /**
     * Each trimmed piece goes through Long.valueOf, so " 3, 7" gives [3, 7]. A non-numeric or
     * empty inner piece throws NumberFormatException.
     */
    public static List<Long> stringToListLong(String s) {
        if (s == null || s.isEmpty()) return new ArrayList<>();
        List<Long> longs = new ArrayList<>();
        for (String string : s.split(",")) {
            if (string == null) continue;
            longs.add(Long.valueOf(string.trim()));
        }
        return longs;
    }

    /**
     * Null elements are skipped before joining, as in listLongToString.
     */
    public static String listIntegerToString(List<Integer> list) {
        if (list == null || list.isEmpty()) return "";
        List<String> strings = new ArrayList<>(list.size());
        for (Integer l : list) {
            if (l == null) continue;
            strings.add(String.valueOf(l));
        }
        return listToString(strings);
    }
}
