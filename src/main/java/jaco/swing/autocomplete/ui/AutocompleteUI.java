package jaco.swing.autocomplete.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.plaf.ComponentUI;

/**
 * Pluggable look-and-feel delegate for an autocomplete component. Being a ComponentUI, a concrete
 * subclass is what gets installed on the component, and every behavior declared here is left to
 * that subclass.
 */
public abstract class AutocompleteUI extends ComponentUI{
    public abstract boolean isMenuVisible();
    public abstract boolean isPopupTrigger(MouseEvent e);
    /**
     * Make list visible or invisible depending on the value of boolean <code>b</code>.
     * @param b boolean value
     */
    public abstract void setMenuVisible(boolean b);
    public abstract void setMenuLocationInScreen(int x, int y);
    public abstract Dimension getSize();
    public abstract Dimension getPreferredSize();
    public abstract void setMenuSize(Dimension d);
    public abstract void show(Component invoker, int x, int y);

    /**
     * Returns the bounds of the list items from <code>nFirst</code> to <code>nLast</code>.
     * @param nFirst first index
     * @param nLast last index
     */
    public abstract Rectangle getCellBounds(int nFirst, int nLast);
    public abstract void ensureIndexIsVisible(int nIndex);
    /**
     * Returns the cell index for the location in the list's coordinate system.
     * @param location the coordinates of the item
     * @return index of the item at the location
     */
    public abstract int locationToIndex(Point location);
    public abstract Point indexToLocation(int nIndex);
    public abstract int getFirstVisibleIndex();
    public abstract int getLastVisibleIndex();
    /**
     * Returns the currently selected index in the list.
     */
    public abstract int getSelectedIndex();
    /**
     * Completions are typed as Object, so the subclass decides what one is.
     */
    public abstract Object getSelectedCompletion();
    public abstract void setSelectedIndex(int nIndex);
    public abstract void setSelectedCompletion(Object oCompletion);
    public abstract String getToken();
    public abstract int getTokenOffset();
    public abstract int getTokenLength();
    public abstract void refresh();
    /**
     * Returns a raw List, so callers get no element type and must cast each completion themselves.
     */
    public abstract List getCompletions();
    public abstract int getCompletionCount();
    public abstract void acceptCompletion();
}
