/*
 * A Swing component that stores the settings for a completion popup tied to a text component, and
 * passes selection, token, geometry, visibility and acceptance calls to a pluggable
 * AutocompleteUI. Each convenience constructor wraps its array or collection in a
 * DefaultCompletionProvider and stores the converter. It then installs the UI through updateUI, so
 * both are set before any UI exists. The component itself keeps only configuration: the provider,
 * converter, row limit, colours, boundary and delimiter. Events delivered to the shared inner
 * Handler are re-fired to the action, list-selection and popup listeners registered here, and
 * mouse events are passed back into this component's own processing.
 */
package jaco.swing.autocomplete;

import jaco.swing.autocomplete.ui.AutocompleteUI;
import jaco.swing.autocomplete.ui.BasicAutcompleteUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class Autocomplete<E> extends JComponent {
    /**
     * Key that updateUI looks up in UIManager; when the look and feel maps it to a UI class, that
     * class is used instead of BasicAutcompleteUI.
     */
    private static final String uiClassID = "AutocompleteUI";

    private JTextComponent textComponent;
    /**
     * Starts at -1; setMaximumRowCount turns any negative value into -1, so -1 is the only
     * negative this field ever holds.
     */
    private int maximumRowCount = -1;

    /**
     * Both colours are null until set, and their setters fire property changes named
     * selectionForeground and selectionBackground.
     */
    private Color selectionForeground;
    private Color selectionBackground;

    /**
     * Defaults to 0 and is stored as given, with no range check and no property change event.
     */
    private int minimumPrefixLength;

    /**
     * Created on first use by getHandler, so every caller shares one Handler.
     */
    private Handler handler;
    /**
     * Field initializers run before any constructor body, so the renderer already exists when init
     * calls updateUI; being final, getRenderer always returns this same instance.
     */
    private final ListCellRenderer renderer = new DefaultCellRenderer();
    private CompletionProvider<E> completionProvider;
    /**
     * Starts as DEFAULT_CONVERTER, which uses each item's toString; the two-argument provider
     * constructor keeps it when given a null converter.
     */
    private ItemValueConverter<E> itemValueConverter = DEFAULT_CONVERTER;

    /**
     * The boundary and delimiter defaults can be changed through setters that fire no property
     * change.
     */
    private CompletionBoundary completionBoundary = CompletionBoundary.CURSOR;
    private Pattern delimiter = WHITESPACE_PATTERN;

    /**
     * Two modes, with CURSOR as the field default; this class only stores the choice and prints it
     * in toString.
     */
    public static enum CompletionBoundary {
        CURSOR,
        NEWLINE
    }

    /**
     * Matches a run of one or more Java whitespace characters; it is the default delimiter.
     */
    public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\p{javaWhitespace}+");
    /**
     * Matches only the empty position at the start of the input.
     */
    public static final Pattern LINE_START_PATTERN = Pattern.compile("^");

    /**
     * Raw-typed so the one shared instance can be passed wherever an ItemValueConverter<E> is
     * expected.
     */
    public static final ItemValueConverter DEFAULT_CONVERTER = new DefaultItemValueConverter();

    private static class DefaultItemValueConverter<E> implements ItemValueConverter<E> {
        @Override
        public String getValue(E item) {
            // The item's own toString becomes its value, so a null item fails here with a
            // NullPointerException.
            return item.toString();
        }
    }

    /**
     * Arrays.asList wraps the array without copying, but the provider then copies it into its own
     * sorted list, so later changes to the array are not seen.
     */
    public Autocomplete(E[] completions, boolean caseInsensitive) {
        this(Arrays.asList(completions), DEFAULT_CONVERTER, caseInsensitive);
    }

    public Autocomplete(E[] completions, ItemValueConverter<E> converter, boolean caseInsensitive) {
        this(Arrays.asList(completions), converter, caseInsensitive);
    }

    public Autocomplete(Collection<E> completions, boolean caseInsensitive) {
        this(completions, DEFAULT_CONVERTER, caseInsensitive);
    }

    public Autocomplete(Collection<E> completions, ItemValueConverter<E> converter, boolean caseInsensitive) {
        // caseInsensitive only reaches the DefaultCompletionProvider, where it controls both sort
        // order and prefix matching.
        this(new DefaultCompletionProvider<E>(completions, converter, caseInsensitive), converter);
    }

    /**
     * Throws IllegalArgumentException on a null provider. A null converter is not stored, so the
     * field keeps DEFAULT_CONVERTER.
     */
    public Autocomplete(CompletionProvider<E> completionProvider, ItemValueConverter<E> converter) {
        if (completionProvider == null) {
            throw new IllegalArgumentException("autocompleteListener cannot be null");
        }
        this.completionProvider = completionProvider;
        if (converter != null) {
            this.itemValueConverter = converter;
        }
        // Runs after the provider and converter are stored, so both are in place when updateUI
        // installs the UI.
        init();
    }

    public ListCellRenderer getRenderer() {
        return renderer;
    }

    class DefaultCellRenderer extends JLabel implements
            ListCellRenderer<E> {

        @Override
        public Component getListCellRendererComponent(
                JList<? extends E> list, E value, int index,
                boolean isSelected, boolean cellHasFocus) {

            // The converter is read at render time, so a later setItemValueConverter changes the
            // text the next time cells are rendered.
            setText(itemValueConverter.getValue(value));

            // Selected cells take the list's selection colours. Other cells get opaque copies of
            // the list colours, because new Color(int) keeps only the red, green and blue bits and
            // sets alpha to 255.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(new Color(list.getBackground().getRGB()));
                setForeground(new Color(list.getForeground().getRGB()));
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // A JLabel is not opaque by default and would leave its background unpainted; this
            // lets the colours set above show.
            setOpaque(true);
            // The same label is returned for every cell, so each call must reset every property it
            // changes.
            return this;
        }
    }

    private void init() {
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        updateUI();
    }

    public void addActionListener(ActionListener listener) {
        // All three listener types share JComponent's listenerList, and the Handler reads that
        // same list when it re-fires events.
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    public ActionListener[] getActionListeners() {
        return listenerList.getListeners(ActionListener.class);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        listenerList.add(ListSelectionListener.class, listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        listenerList.remove(ListSelectionListener.class, listener);
    }

    public ListSelectionListener[] getListSelectionListener() {
        return listenerList.getListeners(ListSelectionListener.class);
    }

    public void addPopupMenuListener(PopupMenuListener listener) {
        listenerList.add(PopupMenuListener.class, listener);
    }

    public void removePopupMenuListener(PopupMenuListener listener) {
        listenerList.remove(PopupMenuListener.class, listener);
    }

    public PopupMenuListener[] getPopupMenuListeners() {
        return listenerList.getListeners(PopupMenuListener.class);
    }

    /**
     * This and the following accessors keep no state here; they return whatever the installed UI
     * reports.
     */
    public int getSelectedIndex() {
        return getUI().getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        getUI().setSelectedIndex(index);
    }

    public E getSelectedCompletion() {
        // The cast to E is unchecked because E is erased, so a wrong item type only fails where
        // the caller uses the result.
        return (E) getUI().getSelectedCompletion();
    }

    public void setSelectedCompletion(E completion) {
        getUI().setSelectedCompletion(completion);
    }

    public int getFirstVisibleIndex() {
        return getUI().getFirstVisibleIndex();
    }

    public int getLastVisibleIndex() {
        return getUI().getLastVisibleIndex();
    }

    public CompletionProvider<E> getCompletionProvider() {
        return completionProvider;
    }

    public void setCompletionProvider(CompletionProvider<E> completionProvider) {
        // Null is rejected, and the swap is announced as a completionProvider property change so
        // that registered property listeners can react.
        if (completionProvider == null) {
            throw new IllegalArgumentException("completionProvider cannot be null");
        }
        CompletionProvider<E> oldValue = this.completionProvider;
        this.completionProvider = completionProvider;
        firePropertyChange("completionProvider", oldValue, completionProvider);
    }

    public ItemValueConverter<E> getItemValueConverter() {
        return itemValueConverter;
    }

    public void setItemValueConverter(ItemValueConverter<E> itemValueConverter) {
        // No property event is fired; the renderer picks up the new converter on its next cell.
        this.itemValueConverter = itemValueConverter;
    }

    public List<E> getCompletions() {
        // The list comes from the UI rather than straight from the provider.
        return getUI().getCompletions();
    }

    public int getCompletionCount() {
        return getUI().getCompletionCount();
    }

    public String getToken() {
        return getUI().getToken();
    }

    public int getTokenOffset() {
        return getUI().getTokenOffset();
    }

    public int getTokenLength() {
        return getUI().getTokenLength();
    }

    public Rectangle getCellBounds(int index0, int index1) {
        return getUI().getCellBounds(index0, index1);
    }

    public void ensureIndexIsVisible(int index) {
        getUI().ensureIndexIsVisible(index);
    }

    public int locationToIndex(Point location) {
        return getUI().locationToIndex(location);
    }

    public Point indexToLocation(int index) {
        return getUI().indexToLocation(index);
    }

    /**
     * Acceptance and refresh are one-line hand-offs; any change to the text component comes from
     * the UI.
     */
    public void acceptCompletion() {
        getUI().acceptCompletion();
    }

    public void refresh() {
        getUI().refresh();
    }

    public int getMinimumPrefixLength() {
        return minimumPrefixLength;
    }

    public void setMinimumPrefixLength(int minimumPrefixLength) {
        this.minimumPrefixLength = minimumPrefixLength;
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        Color oldSelectionBackground = this.selectionBackground;
        this.selectionBackground = selectionBackground;
        firePropertyChange("selectionBackground", oldSelectionBackground, selectionBackground);
    }

    public Color getSelectionForeground() {
        return selectionForeground;
    }

    public void setSelectionForeground(Color selectionForeground) {
        Color oldSelectionForeground = this.selectionForeground;
        this.selectionForeground = selectionForeground;
        firePropertyChange("selectionForeground", oldSelectionForeground, selectionForeground);
    }

    public int getMaximumRowCount() {
        return maximumRowCount;
    }

    public void setMaximumRowCount(int maximumRowCount) {
        int oldMaximumRowCount = this.maximumRowCount;
        // Example: setMaximumRowCount(-7) stores -1, and if the old value was already -1, the int
        // firePropertyChange sees equal values and notifies nobody.
        this.maximumRowCount = maximumRowCount < 0 ? -1 : maximumRowCount;
        firePropertyChange("maximumRowCount", oldMaximumRowCount, this.maximumRowCount);
    }

    /**
     * Component visibility is redefined as the UI's menu state, so isVisible and setVisible report
     * and change the popup, not this component's own flag.
     */
    @Override
    public boolean isVisible() {
        return getUI().isMenuVisible();
    }

    @Override
    public void setLocation(int x, int y) {
        // Passes the coordinates to the UI as a screen location for the menu instead of moving
        // this component within a parent.
        getUI().setMenuLocationInScreen(x, y);
    }

    public void setPopupSize(Dimension size) {
        getUI().setMenuSize(size);
    }

    @Override
    public void setVisible(boolean visible) {
        getUI().setMenuVisible(visible);
    }

    public void show(Component invoker, int x, int y) {
        getUI().show(invoker, x, y);
    }

    /**
     * Narrows the parameter so only an AutocompleteUI can be installed here; JComponent.setUI
     * stores it in the ui field that getUI casts back.
     */
    public void setUI(AutocompleteUI ui) {
        super.setUI(ui);
    }

    /**
     * Prefers the UI class the look and feel registers under AutocompleteUI and falls back to
     * BasicAutcompleteUI without an entry. The renderer is a standalone label held in a field, so
     * its tree is updated separately to take the new look and feel.
     */
    public void updateUI() {
        if (UIManager.get(getUIClassID()) != null) {
            // UIManager.getUI returns a ComponentUI, so this cast fails if the registered class is
            // not an AutocompleteUI.
            setUI((AutocompleteUI) UIManager.getUI(this));
        } else {
            setUI(new BasicAutcompleteUI());
        }

        ListCellRenderer cellRenderer = getRenderer();
        if (cellRenderer instanceof Component) {
            SwingUtilities.updateComponentTreeUI((Component) cellRenderer);
        }
    }

    public AutocompleteUI getUI() {
        // ui is the protected JComponent field that setUI fills.
        return (AutocompleteUI) ui;
    }

    @Override
    public String getUIClassID() {
        return uiClassID;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    public void setTextComponent(JTextComponent textComponent) {
        Object oldValue = this.textComponent;
        this.textComponent = textComponent;

        // Compares by identity, so setting the same instance again fires nothing.
        if (oldValue != textComponent) {
            firePropertyChange("textComponent", oldValue, textComponent);
        }
    }

    public CompletionBoundary getCompletionBoundary() {
        return completionBoundary;
    }

    public void setCompletionBoundary(CompletionBoundary completionBoundary) {
        this.completionBoundary = completionBoundary;
    }

    public Pattern getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(Pattern delimiter) {
        this.delimiter = delimiter;
    }

    public void setDelimiter(String pattern) {
        // Compiles first, so an invalid expression throws PatternSyntaxException and leaves the
        // old delimiter in place.
        this.delimiter = Pattern.compile(pattern);
    }

    /**
     * Leaves out the provider, converter, colours and UI.
     */
    public String toString() {
        return "Autocomplete{"
                + "textComponent=" + textComponent
                + ", maximumRowCount=" + maximumRowCount
                + ", minimumPrefixLength=" + minimumPrefixLength
                + ", completionBoundary=" + completionBoundary
                + ", delimiter=" + delimiter
                + '}';
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * A single object for all the listener roles; it forwards what it receives to listeners
     * registered on the enclosing Autocomplete.
     */
    public class Handler implements ActionListener, ListSelectionListener, MouseListener, MouseMotionListener, PopupMenuListener {

        protected Handler() {
        }

        public void actionPerformed(ActionEvent e) {
            // EventListenerList stores each class and listener in alternating slots, so the loop
            // steps by two from the end and calls the most recently added listeners first.
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ActionListener.class) {
                    ((ActionListener) listeners[i + 1]).actionPerformed(e);
                }
            }
        }

        public void valueChanged(ListSelectionEvent e) {
            Object[] listeners = listenerList.getListenerList();
            // Same reverse walk as actionPerformed, but it calls only ListSelectionListener
            // entries.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ListSelectionListener.class) {
                    ((ListSelectionListener) listeners[i + 1]).valueChanged(e);
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // While this component is disabled, mouse events are dropped. Otherwise they go to
            // processMouseEvent, which hands them to mouse listeners registered on this component.
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseEvent(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseEvent(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseEvent(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseEvent(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            // Motion events go to processMouseMotionEvent instead, under the same enabled check.
            Autocomplete.this.processMouseMotionEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (!Autocomplete.this.isEnabled()) {
                return;
            }
            Autocomplete.this.processMouseMotionEvent(e);
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Each popup callback walks the shared list in reverse and passes the same event only
            // to PopupMenuListener entries.
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == PopupMenuListener.class) {
                    ((PopupMenuListener) listeners[i + 1]).popupMenuWillBecomeVisible(e);
                }
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == PopupMenuListener.class) {
                    ((PopupMenuListener) listeners[i + 1]).popupMenuWillBecomeInvisible(e);
                }
            }
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == PopupMenuListener.class) {
                    ((PopupMenuListener) listeners[i + 1]).popupMenuCanceled(e);
                }
            }
        }
    }
}
