/*
 * Serves prefix completions from a list that is sorted whenever it is set. A lower-bound binary
 * search finds the first item not below the token, and a forward scan collects items that start
 * with it, up to the event's limit. Lookups and list swaps share one lock, the provider itself, so
 * a query sees either the old list or the new one.
 */
package jaco.swing.autocomplete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a sorted copy of the items, ordered by converter value (ignoring case when caseInsensitive
 * is set), and returns those starting with the token.
 */
public class DefaultCompletionProvider<E> implements CompletionProvider<E>
{
    protected List<E> sortedCompletionList;
    private ItemValueConverter<E> converter;
    private boolean caseInsensitive;

    /**
     * Set to this, so outside code that synchronizes on the provider also blocks lookups.
     */
    private final Object mutex;

    public DefaultCompletionProvider(Collection<E> completions)
    {
        this(completions, Autocomplete.DEFAULT_CONVERTER, false);
    }

    public DefaultCompletionProvider(Collection<E> completions, ItemValueConverter<E> converter, boolean caseInsensitive)
    {
        this.sortedCompletionList = new ArrayList<E>(completions);
        this.converter = converter;
        this.caseInsensitive = caseInsensitive;

        // Sorting at construction sets up the order that binarySearch relies on.
        this.sort(sortedCompletionList);

        mutex = this;
    }

    private void sort(List<E> listData)
    {
        Collections.sort(listData, new Comparator<E>()
        {
            public int compare(E o1, E o2)
            {
                String s1 = converter.getValue(o1);
                String s2 = converter.getValue(o2);
                return caseInsensitive ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
            }
        });
    }

    // Returns the negated index of the first value not below the key, so equal values are all found.
    private int binarySearch(String key)
    {
        int low = 0;
        int high = sortedCompletionList.size() - 1;

        while (low <= high)
        {
            // The unsigned shift halves the sum correctly even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            E midValue = sortedCompletionList.get(mid);
            int cmp;
            if(caseInsensitive)
            {
                cmp = converter.getValue(midValue).compareToIgnoreCase(key);
            }
            else
            {
                cmp = converter.getValue(midValue).compareTo(key);
            }

            if (cmp < 0)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        // Example: for values ant, bear, bee, cat and key be, mid 1 (bear) is not below be, so
        // high becomes 0; mid 0 (ant) is below, so low becomes 1 and the result is -1.
        return -(low);
    }

    @Override
    public Collection<E> getCompletions(TokenChangedEvent event)
    {
        synchronized (mutex)
        {
            String term = event.getToken();
            int limit = event.getLimitHint();

            // Math.abs undoes the negation. For an empty token every value compares at or above
            // it, so head is 0 and every item matches the prefix.
            int head = Math.abs(this.binarySearch(term));
            int tail = head;
            int count = 0;
            // Matches are contiguous in sorted order, so the scan stops at the first miss, and a
            // limit of zero or less gives an empty result. Continuing the example with limit 5,
            // bear and bee match and cat stops the scan, giving indexes 1 to 2.
            while (tail < sortedCompletionList.size() && count < limit)
            {
                String val = converter.getValue(sortedCompletionList.get(tail));
                // The prefix test ignores case only when caseInsensitive is set.
                if (!val.regionMatches(caseInsensitive, 0, term, 0, term.length()))
                {
                    break;
                }
                tail++;
                count++;
            }
            // Returns a read-only view of the current list, not a copy; setCompletions swaps in a
            // new list, so a view taken earlier keeps showing the old items.
            return Collections.unmodifiableCollection(sortedCompletionList.subList(head, tail));
        }
    }

    public List<E> getCompletions()
    {
        synchronized (mutex)
        {
            return Collections.unmodifiableList(sortedCompletionList);
        }
    }

    public void setCompletions(Collection<E> completions)
    {
        // The copy and sort happen outside the lock, so lookups wait only for the reference swap.
        List<E> newList = new ArrayList<E>(completions);
        this.sort(newList);

        synchronized (mutex)
        {
            this.sortedCompletionList = newList;
        }
    }

    public ItemValueConverter<E> getConverter()
    {
        return converter;
    }

    public void setConverter(ItemValueConverter<E> converter)
    {
        // Neither this setter nor setCaseInsensitive re-sorts the list; the order follows the
        // settings in force at the last sort.
        this.converter = converter;
    }

    public boolean isCaseInsensitive()
    {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive)
    {
        this.caseInsensitive = caseInsensitive;
    }
}
