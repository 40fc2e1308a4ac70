/*
 * Checks DefaultCompletionProvider directly by calling getCompletions with a hand-built
 * TokenChangedEvent whose last argument caps the result size. The tests cover prefix matching,
 * sorting, limits, case handling and whether the caller's lists are left as they were.
 */
package jaco.swing.autocomplete;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DefaultCompletionProviderTest {

    @Test
    public void completionsKeepToTheLimitHintAndNewItemsAreSorted() {
        List<String> items = new ArrayList<>(Arrays.asList("cherry", "apricot", "banana", "apple"));
        DefaultCompletionProvider<String> provider = new DefaultCompletionProvider<>(items);
        // A limit of 1 keeps only the first sorted match, a limit of 0 yields none, and an empty
        // token matches every item, which is cut here to the first two.
        assertEquals(Arrays.asList("apple"), find(provider, "ap", 1));
        assertEquals(Arrays.asList(), find(provider, "ap", 0));
        assertEquals(Arrays.asList("apple", "apricot"), find(provider, "", 2));

        List<String> newItems = new ArrayList<>(Arrays.asList("plum", "peach"));
        provider.setCompletions(newItems);
        assertEquals(Arrays.asList("peach", "plum"), find(provider, "p", 10));
        // Both source lists keep their original order, so the sorted results do not reorder the
        // lists the caller passed in.
        assertEquals(Arrays.asList("cherry", "apricot", "banana", "apple"), items);
        assertEquals(Arrays.asList("plum", "peach"), newItems);
    }

    @Test
    public void searchTakesEveryEqualValueAndStopsAtTheFirstOtherValue() {
        DefaultCompletionProvider<String> provider = new DefaultCompletionProvider<>(
                Arrays.asList("kotlin", "Java", "jav", "JAVA", "java", "javascript"), Autocomplete.DEFAULT_CONVERTER, true);
        assertEquals(Arrays.asList("Java", "JAVA", "java", "javascript"), find(provider, "java", 10));
        // A token that falls between items, as "javab" does, or past the last item, as "zz" does,
        // yields an empty list.
        assertEquals(Arrays.asList(), find(provider, "javab", 10));
        assertEquals(Arrays.asList(), find(provider, "zz", 10));
        assertEquals(Arrays.asList("kotlin"), find(provider, "K", 10));
    }

    private static List<String> find(DefaultCompletionProvider<String> provider, String token, int limit) {
        return new ArrayList<>(provider.getCompletions(new TokenChangedEvent(null, token, 0, limit)));
    }
}
