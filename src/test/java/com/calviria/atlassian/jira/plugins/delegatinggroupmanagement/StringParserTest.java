/*
 * Pins down the comma-string conversions of StringParser in both directions. Splitting turns a
 * blank inner entry into an empty string, drops the trailing one and maps null to an empty list.
 * Joining trims entries, skips nulls and maps null to an empty string.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StringParserTest {

    @Test
    void listsRoundTripThroughCommaStrings() {
        assertEquals(List.of("a", "", "b"), StringParser.stringToList("a, ,b,"));
        assertEquals(List.of(), StringParser.stringToList(null));
        assertEquals("a,b", StringParser.listToString(Arrays.asList(" a", null, "b")));
        assertEquals("", StringParser.listToString(null));
        assertEquals("1,2", StringParser.listLongToString(Arrays.asList(1L, null, 2L)));
        // The leading space before the first id is accepted when parsing.
        assertEquals(List.of(1L, 2L), StringParser.stringToListLong(" 1,2"));
        assertEquals("3", StringParser.listIntegerToString(Arrays.asList(null, 3)));
    }

    @Test
    void emptyIdEntriesAreRejected() {
        // Unlike stringToList, an empty entry between commas is not skipped here, so it fails as a
        // number.
        assertThrows(NumberFormatException.class, () -> StringParser.stringToListLong("1,,2"));
    }
}
