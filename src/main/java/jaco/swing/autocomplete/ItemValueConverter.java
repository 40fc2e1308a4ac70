/*
 * Maps an item to the string used for sorting, matching and display.
 */
package jaco.swing.autocomplete;

public interface ItemValueConverter<E>
{
    public String getValue(E item);
}
