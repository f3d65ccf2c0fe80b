/*
 * Checks that a TrailingWildcardMap still matches when a shorter prefix is added after longer
 * keys, with and without a trailing *, and that TrailingWildcardTree.findAllMatches returns the
 * value of every matching key.
 */
package cinnamon.shaded.datastructure;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrailingWildcardTest {
    @Test
    void sharedPrefixAddedLaterMatches() {
        assertTrue(new TrailingWildcardMap(List.of("abc", "abd", "ab")).matches("ab"));
    }

    @Test
    void findAllMatchesResultCanBeStoredByTypedCaller() {
        TrailingWildcardTree<String> tree = new TrailingWildcardTree<>(Map.of("a.*", "any", "a.b", "exact"), ConfigSplitter.PACKAGE);
        // var takes the declared return type, as a caller's own variable would
        var matches = tree.findAllMatches(ConfigSplitter.PACKAGE.apply("a.b"));
        // assertArrayEquals also checks order: the wildcard key's value comes before the exact
        // key's.
        assertArrayEquals(new Object[] {"any", "exact"}, matches);
    }

    @Test
    void wildcardSurvivesAddingShorterPrefix() {
        assertTrue(new TrailingWildcardMap(List.of("abc*", "ab")).matches("abcd"));
    }
}
