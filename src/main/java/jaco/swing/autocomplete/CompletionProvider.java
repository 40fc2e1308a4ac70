/*
 * Supplies the candidate items for the token in a TokenChangedEvent.
 */
package jaco.swing.autocomplete;

import java.util.Collection;

public interface CompletionProvider<E>
{
    public Collection<E> getCompletions(TokenChangedEvent event);
}
