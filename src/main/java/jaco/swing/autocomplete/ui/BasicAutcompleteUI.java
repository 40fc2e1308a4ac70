/*
 * Provides the Swing UI for an Autocomplete component: a single-selection JList in a scroll pane,
 * wrapped in a panel inside a popup menu that opens under the token at the caret of an attached
 * text component. Document edits and caret moves call CompletionHandler.revalidate. If the token
 * at the caret no longer matches the one the list was built for, a 300 ms task goes on a shared
 * daemon timer. That task runs a SwingWorker that asks the completion provider for items off the
 * event thread, then fills the list model and shows the popup on the event thread. While the popup
 * is visible, a KeyEventDispatcher forwards the text component's key events to the autocomplete,
 * whose input map drives selection, acceptance and undo. installUI builds everything in order;
 * uninstallUI tears it down in reverse and nulls the fields.
 */
package jaco.swing.autocomplete.ui;

import jaco.swing.autocomplete.Autocomplete;
import jaco.swing.autocomplete.TokenChangedEvent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;

/**
 * The class that renders the autocomplete behavior.
 */
public class BasicAutcompleteUI extends AutocompleteUI {

    /*
     * Instance variables initialized at installation.
     */
    protected Autocomplete autocomplete;
    /**
     * Holds the wrapper panel, which holds the autocomplete, which holds the scroll pane and the
     * list, so the list is what the popup shows.
     */
    protected JPopupMenu popupMenu;
    protected JScrollPane scrollPane;
    /**
     * The list that renders the completions; its model is always listModel, which the completion
     * handler refills after each fetch.
     */
    protected JList list;
    /**
     * Wrapper panel placed in the popup; the hierarchy listener puts the autocomplete back into it
     * if it is moved elsewhere.
     */
    protected JComponent component;
    protected MouseListener mouseListener;
    protected MouseMotionListener mouseMotionListener;
    protected ListSelectionListener listSelectionListener;
    protected HierarchyListener hierarchyListener;
    protected PropertyChangeListener propertyChangeListener;
    protected PopupMenuListener popupMenuListener;
    /**
     * Registered with the toolkit for every mouse and mouse-motion event in the application, and
     * removed again in uninstallUI.
     */
    private MouseHandler mouseHandler;
    private TextComponentHandler textComponentHandler;
    /**
     * Created per text component in configureTextComponent and null while none is attached;
     * getToken, refresh and the popup listener call it directly, so they need a text component to
     * be set.
     */
    protected CompletionHandler completionHandler;
    /**
     * Created lazily by getKeyEventDispatcher and registered with the focus manager only while the
     * popup is visible.
     */
    private KeyEventDispatcher dispatcher;
    /**
     * Non-null exactly while the dispatcher is registered, so cleanUpDispatcher uses it both as
     * the flag and as the manager to unregister from.
     */
    private KeyboardFocusManager manager;
    /**
     * Both the list's data and the source for getCompletions and getCompletionCount.
     */
    private AutocompleteListModel listModel;
    /**
     * Without MULTILINE, "$" matches before a final line terminator or at the end of input, so the
     * first find gives the end of a line's text without its newline; for "abc\n" it starts at 3.
     */
    private static final Pattern PATTERN_LINE_END = Pattern.compile("$");
    // One daemon thread runs the reloads of every handler, so none is left behind or keeps the JVM
    // running.
    private static final Timer timer = new Timer(true);

    /**
     * Each component gets its own delegate, since all the state below belongs to one autocomplete.
     */
    public static ComponentUI createUI(JComponent c) {
        return new BasicAutcompleteUI();
    }

    /**
     * Install everything
     *
     * @param c
     */
    @Override
    public void installUI(JComponent c) {
        // The component must be an Autocomplete; any other JComponent fails this cast.
        autocomplete = (Autocomplete) c;
        // A vertical box layout lets the single scroll pane added in installComponents fill the
        // autocomplete.
        autocomplete.setLayout(new BoxLayout(autocomplete, BoxLayout.Y_AXIS));

        // Installed first so the handler sees mouse events from the start; it consumes those whose
        // source is the autocomplete itself.
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseHandler = new MouseHandler(), AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // Defaults must come before components because configureList copies the autocomplete's
        // fonts and colors, and components before listeners because the listeners attach to the
        // list and the popup.
        installDefaults();
        installComponents();
        installListeners();
        installKeyboardActions();

        // A text component may be attached now or later; a later one arrives through the
        // "textComponent" property change.
        JTextComponent jtc = autocomplete.getTextComponent();
        if (jtc != null) {
            configureTextComponent(jtc);
        }
    }

    /**
     * Uninstall things.
     *
     * @param c
     */
    @Override
    public void uninstallUI(JComponent c) {
        // The popup is hidden first so its will-become-invisible listener can still unregister the
        // dispatcher and reset the handler while everything exists.
        c.setLayout(null);
        popupMenu.setVisible(false);

        // Text component listeners are removed before the handler is dropped, so no further
        // document or caret event reaches a discarded handler.
        JTextComponent jtc = autocomplete.getTextComponent();
        if (jtc != null) {
            unconfigureTextComponent(jtc);
        }
        // Stops any running fetch and pending reload so neither fires into this delegate after
        // teardown.
        if (completionHandler != null) {
            cancelPendingInvocation();
        }
        textComponentHandler = null;

        // Listeners are removed before components because uninstallComponents nulls the list and
        // popup that uninstallListeners still dereferences.
        uninstallKeyboardActions();
        uninstallListeners();
        uninstallComponents();
        uninstallDefaults();

        // The toolkit listener is global, so it must be removed here or it would keep receiving
        // every mouse event in the application.
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseHandler);
        mouseHandler = null;
        completionHandler = null;
        autocomplete = null;
    }

    /**
     * Installs the defaults for painting the autocompletion.
     */
    public void installDefaults() {
        // installColorsAndFont only replaces values that are null or UIResource, so colors and
        // fonts set by the application are kept.
        LookAndFeel.installColorsAndFont(autocomplete, "List.background", "List.foreground", "List.font");
        Color sbg = autocomplete.getSelectionBackground();
        // Selection colors are only replaced when they are unset or came from the look and feel;
        // if the UIManager has no entry, a fresh JList supplies the default.
        if (sbg == null || sbg instanceof UIResource) {
            Color color = UIManager.getColor("List.selectionBackground");
            autocomplete.setSelectionBackground(color == null ? new JList().getSelectionBackground() : color);
        }
        Color sfg = autocomplete.getSelectionForeground();
        if (sfg == null || sfg instanceof UIResource) {
            Color color = UIManager.getColor("List.selectionForeground");
            autocomplete.setSelectionForeground(color == null ? new JList().getSelectionForeground() : color);
        }
    }

    /**
     * Creates the components that will display the text.
     */
    public void installComponents() {
        // The model starts with an immutable empty list and no token until the first fetch
        // completes.
        listModel = new AutocompleteListModel();
        list = new JList(listModel);
        configureList();
        scrollPane = new JScrollPane(list);
        configureScrollPane();
        autocomplete.add(scrollPane);
        // Reports itself visible whatever its own visible flag says.
        component = new JPanel() {
            @Override
            public boolean isVisible() {
                return true;
            }
        };
        component.setLayout(new BorderLayout());
        // The autocomplete is moved into the wrapper panel; the scroll pane was added to it first,
        // so the whole chain is in place before the popup is built.
        component.add(autocomplete);
        // The popup is created last because configurePopup inserts the finished wrapper panel into
        // it.
        popupMenu = new JPopupMenu();
        configurePopup();
    }

    /**
     * Installs listeners for catching the interesting events that will assist with autocompletion.
     */
    public void installListeners() {
        // Double-clicking accepts the selected completion, but only when the event's source is the
        // list.
        mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getSource() == list && e.getClickCount() > 1) {
                    acceptCompletion();
                }
            }
        };

        // trigger event on the real autocomplete
        list.addMouseListener(autocomplete.getHandler());
        autocomplete.addMouseListener(mouseListener);

        mouseMotionListener = new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
            }
        };

        // trigger event on the real autocomplete
        list.addMouseMotionListener(autocomplete.getHandler());
        autocomplete.addMouseMotionListener(mouseMotionListener);

        listSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                listSelectionChanged();
            }
        };

        // trigger event on the real autocomplete
        list.addListSelectionListener(autocomplete.getHandler());
        autocomplete.addListSelectionListener(listSelectionListener);

        // Showing the popup installs the key dispatcher; hiding it removes the dispatcher, cancels
        // pending work and resets the handler, so every hide empties the list and forgets the
        // token.
        popupMenuListener = new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                rewireKeyEventDispatcher();
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                cleanUpDispatcher();
                cancelPendingInvocation();
                // Requires a completion handler, so the popup is only expected to hide while a
                // text component is attached.
                completionHandler.reset();
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
            }
        };

        // trigger event on the real autocomplete
        popupMenu.addPopupMenuListener(autocomplete.getHandler());
        autocomplete.addPopupMenuListener(popupMenuListener);

        // Re-adds the autocomplete to the wrapper panel whenever its parent changes and it is no
        // longer inside that panel.
        hierarchyListener = new HierarchyListener() {
            @Override
            public void hierarchyChanged(final HierarchyEvent e) {
                // The flags must equal PARENT_CHANGED alone; an event that also carries other
                // change bits is ignored.
                if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED
                        && !component.isAncestorOf(autocomplete)) {
                    component.add(autocomplete);
                }
            }
        };
        autocomplete.addHierarchyListener(hierarchyListener);

        // Mirrors the autocomplete's properties onto the list and popup. A new completion provider
        // starts an immediate fetch, and a new text component moves all the listeners over.
        propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                Object oldValue = evt.getOldValue();
                Object newValue = evt.getNewValue();

                if (propertyName.equals("completionProvider")) {
                    refresh();
                } else if (propertyName.equals("textComponent")) {
                    textComponentChanged((JTextComponent) oldValue, (JTextComponent) newValue);
                } else if (propertyName.equals("selectionBackground")) {
                    list.setSelectionBackground(autocomplete.getSelectionBackground());
                } else if (propertyName.equals("selectionForeground")) {
                    list.setSelectionForeground(autocomplete.getSelectionForeground());
                } else if (propertyName.equals("maximumRowCount")) {
                    // Only shrinks the current model; raising the count does not bring back items
                    // already cut, which waits for the next fetch.
                    listModel.setSize(autocomplete.getMaximumRowCount());
                } else if (propertyName.equals("font")) {
                    list.setFont(autocomplete.getFont());
                } else if (propertyName.equals("background")) {
                    list.setBackground(autocomplete.getBackground());
                } else if (propertyName.equals("enabled")) {
                    list.setEnabled(autocomplete.isEnabled());
                } else if (propertyName.equals("foreground")) {
                    list.setForeground(autocomplete.getForeground());
                } else if (propertyName.equals("focusable")) {
                    // Focusability is copied to the popup, overriding the false set in
                    // configurePopup.
                    popupMenu.setFocusable(autocomplete.isFocusable());
                }
            }
        };
        autocomplete.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * Copies the autocomplete's look onto the list; called during installComponents, after
     * installDefaults has filled those values.
     */
    private void configureList() {
        list.setFont(autocomplete.getFont());
        list.setForeground(autocomplete.getForeground());
        list.setBackground(autocomplete.getBackground());
        list.setBorder(null);
        list.setCellRenderer(autocomplete.getRenderer());
        // Keeping the list unfocusable leaves focus in the text component, so typing keeps editing
        // the document while the popup is open.
        list.setFocusable(false);
        list.setEnabled(autocomplete.isEnabled());
        list.setLayoutOrientation(JList.VERTICAL);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectionForeground(autocomplete.getSelectionForeground());
        list.setSelectionBackground(autocomplete.getSelectionBackground());
    }

    /**
     * Binds into the autocomplete's WHEN_FOCUSED map; the keys get there because the dispatcher
     * redispatches the text component's key events to the autocomplete.
     */
    private void loadInputMap(InputMap map) {
        map.put(KeyStroke.getKeyStroke("pressed UP"), Actions.UP);
        map.put(KeyStroke.getKeyStroke("pressed KP_UP"), Actions.UP);
        map.put(KeyStroke.getKeyStroke("pressed DOWN"), Actions.DOWN);
        map.put(KeyStroke.getKeyStroke("pressed KP_DOWN"), Actions.DOWN);
        map.put(KeyStroke.getKeyStroke("pressed ENTER"), Actions.ENTER);
        map.put(KeyStroke.getKeyStroke("pressed ESCAPE"), Actions.HIDE);
        map.put(KeyStroke.getKeyStroke("pressed PAGE_DOWN"), Actions.PAGE_DOWN);
        map.put(KeyStroke.getKeyStroke("pressed PAGE_UP"), Actions.PAGE_UP);
        map.put(KeyStroke.getKeyStroke("pressed HOME"), Actions.HOME);
        map.put(KeyStroke.getKeyStroke("pressed END"), Actions.END);
    }

    /**
     * Registers each action under its NAME, the same strings loadInputMap stores, which is how a
     * key stroke finds its action.
     */
    private void putAction(ActionMap map, Action action) {
        map.put(action.getValue(Action.NAME), action);
    }

    /**
     * One Actions instance per key name; each decides what to do from its own name.
     */
    private void loadActionMap(ActionMap map) {
        putAction(map, new Actions(Actions.UP));
        putAction(map, new Actions(Actions.DOWN));
        putAction(map, new Actions(Actions.ENTER));
        putAction(map, new Actions(Actions.HIDE));
        putAction(map, new Actions(Actions.PAGE_DOWN));
        putAction(map, new Actions(Actions.PAGE_UP));
        putAction(map, new Actions(Actions.HOME));
        putAction(map, new Actions(Actions.END));
    }

    /**
     * Swaps the UI action and input maps of the autocomplete for null.
     */
    private void uninstallKeyboardActions() {
        SwingUtilities.replaceUIActionMap(autocomplete, null);
        SwingUtilities.replaceUIInputMap(autocomplete, JComponent.WHEN_FOCUSED, null);
    }

    /**
     * Writes the bindings into the maps returned by getInputMap and getActionMap.
     */
    private void installKeyboardActions() {
        loadInputMap(autocomplete.getInputMap(JComponent.WHEN_FOCUSED));
        loadActionMap(autocomplete.getActionMap());
    }

    private void configureScrollPane() {
        scrollPane.setBorder(null);
        scrollPane.setFocusable(false);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * The popup takes no focus and gets no border of its own; the wrapper panel goes in as its
     * first child.
     */
    private void configurePopup() {
        popupMenu.setBorder(BorderFactory.createEmptyBorder());
        popupMenu.setFocusable(false);
        popupMenu.insert(component, 0);
    }

    /**
     * Each text component gets its own CompletionHandler, and one TextComponentHandler listens to
     * its document, caret, keys and properties.
     */
    private void configureTextComponent(JTextComponent jtc) {
        completionHandler = createCompletionHandler(jtc);

        textComponentHandler = new TextComponentHandler();
        jtc.getDocument().addDocumentListener(textComponentHandler);
        jtc.addCaretListener(textComponentHandler);
        jtc.addKeyListener(textComponentHandler);
        jtc.addPropertyChangeListener(textComponentHandler);
        // Making the text component the invoker lets the popup position itself relative to it.
        popupMenu.setInvoker(jtc);
    }

    /**
     * Removes exactly the listener instance added in configureTextComponent, so it must run before
     * textComponentHandler is replaced or cleared.
     */
    private void unconfigureTextComponent(JTextComponent jtc) {
        jtc.getDocument().removeDocumentListener(textComponentHandler);
        jtc.removeCaretListener(textComponentHandler);
        jtc.removeKeyListener(textComponentHandler);
        jtc.removePropertyChangeListener(textComponentHandler);
        popupMenu.setInvoker(null);
        textComponentHandler = null;
    }

    /**
     * Subclasses can override this to supply their own handler for each text component.
     */
    protected CompletionHandler createCompletionHandler(JTextComponent jtc) {
        return new CompletionHandler(jtc);
    }

    /**
     * The old component is unwired before the new one is wired, since both use the same
     * textComponentHandler field.
     */
    private void textComponentChanged(JTextComponent oldTextComponent, JTextComponent newTextComponent) {
        if (oldTextComponent != null) {
            unconfigureTextComponent(oldTextComponent);
        }
        if (newTextComponent != null) {
            configureTextComponent(newTextComponent);
        }
    }

    /**
     * Removes any earlier registration first; cleanUpDispatcher also clears the dispatcher, so a
     * fresh one is created and registered.
     */
    private void rewireKeyEventDispatcher() {
        cleanUpDispatcher();
        // The current manager is stored so that cleanUpDispatcher later unregisters from the same
        // instance.
        manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(getKeyEventDispatcher());
    }

    private void cleanUpDispatcher() {
        if (manager != null) {
            manager.removeKeyEventDispatcher(dispatcher);
            dispatcher = null;
            manager = null;
        }
    }

    /**
     * Forwards key events from the attached text component to the autocomplete while the popup is
     * visible. Returning the consumed state tells the manager to stop dispatching, so keys handled
     * by the autocomplete's bindings never reach the text component.
     */
    private KeyEventDispatcher getKeyEventDispatcher() {
        if (dispatcher == null) {
            dispatcher = new KeyEventDispatcher() {
                @Override
                public boolean dispatchKeyEvent(final KeyEvent e) {
                    // Events from other components, and all events while the popup is hidden, pass
                    // through untouched.
                    if (e.getSource() == autocomplete.getTextComponent() && isMenuVisible()) {
                        manager.redispatchEvent(autocomplete, e);
                    }

                    return e.isConsumed();
                }
            };
        }

        return dispatcher;
    }

    /**
     * Turns a requested index into a valid selection. Stepping past an end from that end wraps
     * around, while jumping past an end from inside clamps to it. With 5 rows and row 4 selected,
     * 5 wraps to 0; with row 2 selected, 9 clamps to 4; with row 3 selected, -2 clamps to 0.
     */
    private void setSelectedListIndex(final int index) {
        int newIndex = index;
        int rowCount = list.getModel().getSize();
        // With nothing selected, a negative request picks the last row and any other picks the
        // first; with 5 rows, UP gives -2, which becomes 4.
        if (list.isSelectionEmpty()) {
            if (newIndex < 0) {
                newIndex = rowCount - 1;
            } else {
                newIndex = 0;
            }
        } else {
            // Clamping applies only when the current selection is not already at that end;
            // otherwise the wrap below applies.
            if (list.getSelectedIndex() < (rowCount - 1) && newIndex >= rowCount) {
                newIndex = rowCount - 1;
            } else if (list.getSelectedIndex() > 0 && newIndex < 0) {
                newIndex = 0;
            }
            // Reached when the selection was already at an end: row 0 and -1 becomes the last row,
            // or the last row and a past-end index becomes 0.
            if (newIndex < 0) {
                newIndex = rowCount - 1;
            } else if (newIndex >= rowCount) {
                newIndex = 0;
            }
        }

        // With an empty model, rowCount is 0, no index passes this check, and the selection is
        // cleared.
        if (newIndex > -1 && newIndex < rowCount) {
            // Moving the selection cancels any pending fetch or reload, so the list is not
            // replaced while the user is navigating it.
            cancelPendingInvocation();
            list.setSelectedIndex(newIndex);
            list.ensureIndexIsVisible(newIndex);
        } else {
            list.clearSelection();
        }
    }

    private void listSelectionChanged() {
    }

    /**
     * The selected item is turned into the text to insert by the autocomplete's value converter.
     */
    private String getSelectedCompletionAsString() {
        return autocomplete.getItemValueConverter().getValue(getSelectedCompletion());
    }

    /**
     * Returns a read-only view of the model's current list.
     */
    @Override
    public List getCompletions() {
        return listModel.getElements();
    }

    @Override
    public int getCompletionCount() {
        return listModel.getSize();
    }

    /**
     * Null when no token is known, which is the case before the first fetch completes and after
     * each reset.
     */
    @Override
    public String getToken() {
        if (completionHandler.getToken() == null) {
            return null;
        }
        return completionHandler.getToken().getValue();
    }

    /**
     * -1 stands for no current token.
     */
    @Override
    public int getTokenOffset() {
        if (completionHandler.getToken() == null) {
            return -1;
        }
        return completionHandler.getToken().getOffset();
    }

    /**
     * Reports 0 when there is no token, otherwise the length of the token text.
     */
    @Override
    public int getTokenLength() {
        String token = getToken();
        return (token != null) ? token.length() : 0;
    }

    /**
     * A single action class serves every key binding; the NAME passed to the constructor selects
     * the behaviour in actionPerformed.
     */
    class Actions extends AbstractAction {

        private static final String HIDE = "hidePopup";
        private static final String DOWN = "selectNext";
        private static final String UP = "selectPrevious";
        private static final String ENTER = "enterPressed";
        private static final String PAGE_DOWN = "pageDownPassThrough";
        private static final String PAGE_UP = "pageUpPassThrough";
        private static final String HOME = "homePassThrough";
        private static final String END = "endPassThrough";

        public Actions(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // getSelectedIndex gives -1 with nothing selected, so DOWN then asks for 0 and UP for
            // -2; setSelectedListIndex maps these to the first and last rows.
            String key = getName();
            int selectedIndex = list.getSelectedIndex();
            if (DOWN.equals(key)) {
                // Pre-increment passes the index after the current one.
                setSelectedListIndex(++selectedIndex);
            } else if (UP.equals(key)) {
                setSelectedListIndex(--selectedIndex);
            } else if (ENTER.equals(key)) {
                acceptCompletion();
            } else if (HIDE.equals(key)) {
                cancelAutocomplete();
            } else if (HOME.equals(key)) {
                setSelectedListIndex(0);
            } else if (END.equals(key)) {
                // With nothing selected, -1 is the index that selects the last row.
                setSelectedListIndex(list.isSelectionEmpty() ? -1 : list.getModel().getSize() - 1);
            } else if (PAGE_UP.equals(key)) {
                // A page is the visible row count minus one; with 8 visible rows the leap is 7, so
                // PAGE_DOWN from row 2 asks for 9. With nothing selected, -1 + 7 = 6 still selects
                // the first row.
                int leap = list.getVisibleRowCount() - 1;
                setSelectedListIndex(selectedIndex - leap);
            } else if (PAGE_DOWN.equals(key)) {
                int leap = list.getVisibleRowCount() - 1;
                setSelectedListIndex(selectedIndex + leap);
            }
        }

        protected String getName() {
            return (String) getValue(NAME);
        }
    }

    /**
     * Routed through the autocomplete's handler so listeners registered on the autocomplete
     * receive it.
     */
    protected void fireActionEvent(ActionEvent event) {
        autocomplete.getHandler().actionPerformed(event);
    }

    /**
     * Writes the original token back over the completion range unless the text has changed since
     * the list was built, then hides the popup, which also resets the handler.
     */
    private void cancelAutocomplete() {
        completionHandler.undoCompletion();
        setMenuVisible(false);
    }

    protected void cancelPendingInvocation() {
        completionHandler.cancelBackgroundFetchRequest();
        completionHandler.cancelPendingReloadTask();
    }

    /**
     * Does nothing while the popup is hidden, so a stray ENTER binding or double-click cannot
     * insert anything.
     */
    @Override
    public void acceptCompletion() {
        if (!isMenuVisible()) {
            return;
        }

        // Pending work is cancelled first so a reload cannot repopulate the list after the
        // insertion; the insertion's own document events are ignored because it sets the handler's
        // blocking flag.
        cancelPendingInvocation();
        if (!list.isSelectionEmpty()) {
            completionHandler.insertCompletion(getSelectedCompletionAsString());
            // Fired only when a completion was actually inserted; with no selection the popup just
            // closes.
            fireActionEvent(new ActionEvent(autocomplete, ActionEvent.ACTION_FIRST, "completionAccepted"));
        }
        setMenuVisible(false);
    }

    @Override
    public void refresh() {
        // Fetches completions for the token at the caret at once, skipping the 300 ms reload
        // delay.
        completionHandler.doAutocomplete();
    }

    /**
     * Returns without changes when no text component or no token exists; hides the popup when
     * there is nothing to list. Otherwise it sizes the popup and shows it under the token's start.
     */
    protected void showAutocomplete() {
        final JTextComponent jtc = autocomplete.getTextComponent();

        if (jtc == null || completionHandler.getToken() == null) {
            return;
        }

        // A model with no items or a list with no visible rows means nothing is shown.
        if (list.getModel().getSize() <= 0
                || list.getVisibleRowCount() <= 0) {
            setMenuVisible(false);
        } else {
            try {
                Dimension popupSize;
                if (!autocomplete.isPreferredSizeSet()) {
                    Insets insets = autocomplete.getInsets();
                    int dx = insets.left + insets.right;
                    int dy = insets.top + insets.bottom;

                    // Falls back to the height of row 0, but at least 16, when no fixed cell
                    // height is set.
                    int fixedCellHeight = (list.getFixedCellHeight() > 0)
                            ? list.getFixedCellHeight()
                            : Math.max(list.getCellBounds(0, 0).height, 16);

                    int width = scrollPane.getPreferredSize().width + dx;
                    // Height covers at most the visible row count; with 8 visible rows, 3 items,
                    // 18 px cells and 2 px vertical insets on each side, it is 3 * 18 + 4 = 58.
                    int height = Math.min(list.getVisibleRowCount(), listModel.getSize()) * fixedCellHeight + dy;
                    if (autocomplete.getCompletionBoundary() == Autocomplete.CompletionBoundary.NEWLINE) {
                        // if we want to show a new line then popup width should be the same as TextComponent width.
                        width = Math.max(width, jtc.getWidth() - dx);
                    }

                    popupSize = new Dimension(width, height);
                } else {
                    popupSize = autocomplete.getPreferredSize();
                }

                // The toolkit supplies the screen height for the flip test below.
                Toolkit toolkit = jtc.getToolkit();
                // The view rectangle of the token's first character anchors the popup.
                Rectangle rect = jtc.modelToView(completionHandler.getToken().getOffset());
                // Compared by identity, so only the exact LINE_START_PATTERN object puts the popup
                // at the left edge; any other delimiter aligns it with the token.
                int x = autocomplete.getDelimiter() == Autocomplete.LINE_START_PATTERN ? 0 : rect.x;
                int y = rect.y + rect.height;
                // Flips the popup above the line when it would pass the bottom of the screen. With
                // the line at y 400 and 16 px tall, the component at screen y 600, a 200 px popup
                // and a 1080 px screen, 416 + 600 + 200 > 1080 gives y = 200.
                if (y + jtc.getLocationOnScreen().y + popupSize.height > toolkit.getScreenSize().height) {
                    y = rect.y - popupSize.height;
                }

                popupMenu.setPopupSize(popupSize);
                popupMenu.show(jtc, x, y);
            } catch (BadLocationException ex) {
                Logger.getLogger(BasicAutcompleteUI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void show(Component invoker, int x, int y) {
        popupMenu.show(invoker, x, y);
    }

    @Override
    public Rectangle getCellBounds(int index0, int index1) {
        return list.getCellBounds(index0, index1);
    }

    @Override
    public void ensureIndexIsVisible(int index) {
        list.ensureIndexIsVisible(index);
    }

    @Override
    public int locationToIndex(Point location) {
        return list.locationToIndex(location);
    }

    @Override
    public Point indexToLocation(int index) {
        return list.indexToLocation(index);
    }

    @Override
    public int getFirstVisibleIndex() {
        return list.getFirstVisibleIndex();
    }

    @Override
    public int getLastVisibleIndex() {
        return list.getLastVisibleIndex();
    }

    /**
     * Reports false after uninstallComponents has cleared the popup.
     */
    @Override
    public boolean isMenuVisible() {
        if (popupMenu == null) {
            return false;
        }
        return popupMenu.isVisible();
    }

    @Override
    public boolean isPopupTrigger(MouseEvent e) {
        return popupMenu.isPopupTrigger(e);
    }

    @Override
    public Dimension getSize() {
        return popupMenu.getSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return popupMenu.getPreferredSize();
    }

    /**
     * Showing goes through showAutocomplete, which may do nothing when there is no token or may
     * hide when the list is empty; hiding, or showing with no text component, only toggles the
     * popup.
     */
    @Override
    public void setMenuVisible(boolean visible) {
        if (visible && autocomplete.getTextComponent() != null) {
            showAutocomplete();
        } else {
            popupMenu.setVisible(visible);
        }
    }

    @Override
    public void setMenuLocationInScreen(int x, int y) {
        popupMenu.setLocation(x, y);
    }

    @Override
    public void setMenuSize(Dimension size) {
        popupMenu.setPopupSize(size);
    }

    @Override
    public Object getSelectedCompletion() {
        return list.getSelectedValue();
    }

    @Override
    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    @Override
    public void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
    }

    @Override
    public void setSelectedCompletion(Object value) {
        list.setSelectedValue(value, true);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
    }

    //
    // Uninstalling
    //
    public void uninstallDefaults() {
    }

    /**
     * Breaks the popup, wrapper panel, autocomplete, scroll pane, list chain from the outside in
     * and nulls each field; list and popup are gone afterwards, which is why listeners are removed
     * before this runs.
     */
    public void uninstallComponents() {
        popupMenu.setVisible(false);
        popupMenu.remove(component);
        popupMenu = null;

        component.remove(autocomplete);
        component = null;

        autocomplete.remove(scrollPane);
        scrollPane.setViewportView(null);
        scrollPane = null;

        list = null;
        listModel = null;
    }

    /**
     * Removes each listener from the same objects installListeners added it to, using the list and
     * popup that still exist at this point.
     */
    public void uninstallListeners() {
        list.removeMouseListener(autocomplete.getHandler());
        autocomplete.removeMouseListener(mouseListener);
        mouseListener = null;

        list.removeMouseMotionListener(autocomplete.getHandler());
        autocomplete.removeMouseMotionListener(mouseMotionListener);
        mouseMotionListener = null;

        list.removeListSelectionListener(autocomplete.getHandler());
        autocomplete.removeListSelectionListener(listSelectionListener);

        popupMenu.removePopupMenuListener(autocomplete.getHandler());
        autocomplete.removePopupMenuListener(popupMenuListener);
        popupMenuListener = null;

        autocomplete.removeHierarchyListener(hierarchyListener);
        hierarchyListener = null;

        autocomplete.removePropertyChangeListener(propertyChangeListener);
        propertyChangeListener = null;
    }

    /**
     * Holds the completions together with the token text they were fetched for, and fires the list
     * events that keep the JList in step.
     */
    class AutocompleteListModel extends AbstractListModel {

        protected List elements;
        protected String token;

        /**
         * Starts with no token and an immutable empty list, so getSize is 0 before any fetch.
         */
        public AutocompleteListModel() {
            this(null, Collections.emptyList());
        }

        public AutocompleteListModel(String token, List elements) {
            this.token = token;
            this.elements = elements;
        }

        @Override
        public int getSize() {
            return elements.size();
        }

        @Override
        public Object getElementAt(int index) {
            return elements.get(index);
        }

        public void clear() {
            setElements(null, Collections.emptyList());
        }

        /**
         * Called when maximumRowCount changes.
         */
        public void setSize(int newSize) {
            int oldSize = elements.size();
            if (newSize > -1 && newSize < oldSize) {
                // Truncates to a view of the old list. For example, going from 10 items to 5 fires
                // a removal of indexes 5..9. A larger or negative size (no limit) does nothing.
                elements = elements.subList(0, newSize);
                fireIntervalRemoved(this, newSize, oldSize - 1);
            }
        }

        public String getToken() {
            return token;
        }

        /**
         * Callers get a read-only view, so the model's list can only be changed through
         * setElements and setSize.
         */
        public List getElements() {
            return Collections.unmodifiableList(elements);
        }

        /**
         * The given list is kept as is, not copied. Listeners see a full replacement: with 4 old
         * and 6 new items, rows 0..3 are removed and rows 0..5 are added.
         */
        public void setElements(String token, List newElements) {
            int oldSize = elements.size();
            this.token = token;
            elements = newElements;
            // Each event is skipped when its side is empty, since an interval of -1 would be
            // invalid.
            if (oldSize > 0) {
                fireIntervalRemoved(this, 0, oldSize - 1);
            }
            if (elements.size() > 0) {
                fireIntervalAdded(this, 0, elements.size() - 1);
            }
        }
    }

    /**
     * This class does the work of returning the tokens.
     */
    class CompletionHandler {

        /**
         * Holds per-text-component completion state: the token the list was built for, whether the
         * text has changed since then, a blocking flag that suppresses revalidation, the running
         * fetch and the pending reload.
         */
        protected final JTextComponent jtc;
        /**
         * Scratch buffer for document text, shared by findToken and getCompletionEndOffset; each
         * reads what it needs before the next getText overwrites it.
         */
        private final Segment segment = new Segment();
        /**
         * True while a completion is being written and until a later event-thread turn after a
         * revalidate, so document and caret events in that span do not start another check.
         */
        private volatile boolean blocking = false;
        /**
         * Set by every effective revalidate and cleared by reset; once set, undoCompletion leaves
         * the text alone.
         */
        private volatile boolean tokenDirty;
        /**
         * The token the current list was built for, set in updateAutocompleteMenu after reset has
         * cleared it.
         */
        private CompletionToken completionToken;
        /**
         * The fetch in progress, if any; replaced by each new fetch after the old one is
         * cancelled.
         */
        private CompletionWorker worker;
        /**
         * The pending delayed reload, if any; at most one exists because scheduling a new one
         * cancels the old.
         */
        private TimerTask reloadTask;

        public CompletionHandler(JTextComponent jtc) {
            this.jtc = jtc;
        }
        
        /**
         * Descends from the root to the leaf element containing the offset, so the inserted
         * completion takes the attributes of the text it replaces.
         */
        private AttributeSet getAttributeSet(Document doc, int offset) {
            Element element = doc.getDefaultRootElement();
            while (!element.isLeaf()) {
                element = element.getElement(element.getElementIndex(offset));
            }
            return element.getAttributes();
        }

        /**
         * Inserts the completion string into the text field.
         *
         * @param completion
         */
        public void insertCompletion(String completion) {
            // Needs a current token; nothing is written when the caret sits before the token's
            // start, since the range to replace would then be negative.
            if (jtc.getCaretPosition() < completionToken.getOffset()) {
                return;
            }

            try {
                // Blocking makes revalidate ignore the document events that this remove and insert
                // fire.
                blocking = true;
                int startOffset = completionToken.getOffset();
                Document doc = jtc.getDocument();
                AttributeSet attr = getAttributeSet(doc, startOffset);
                // Replaces from the token start to the caret or to the line end. For "foo bar"
                // with token "ba" at 4 and the caret at 6, CURSOR removes "ba" and keeps "r",
                // while other boundaries remove "bar".
                doc.remove(startOffset, getCompletionEndOffset() - startOffset);
                doc.insertString(startOffset, completion, attr);
            } catch (BadLocationException ex) {
                Logger.getLogger(BasicAutcompleteUI.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                blocking = false;
            }

        }

        /**
         * Writes the original token back over the same range, which only runs while no
         * revalidation has marked the text dirty.
         */
        public void undoCompletion() {
            if (completionToken != null && !tokenDirty) {
                insertCompletion(completionToken.getValue());
            }
        }

        /**
         * Also empties the model and selection, so the list stays in step with the cleared token.
         */
        public void reset() {
            completionToken = null;
            tokenDirty = false;
            blocking = false;

            // The selection is cleared before the model so no stale selected index is left when
            // the rows go away.
            list.clearSelection();
            listModel.clear();
        }

        /**
         * A token's offset in the document and its text; validateToken compares tokens with equals
         * over both fields.
         */
        class CompletionToken {

            int offset;
            String token;

            public CompletionToken(int offset, String token) {
                this.offset = offset;
                this.token = token;
            }

            public int getOffset() {
                return offset;
            }

            public String getValue() {
                return token;
            }

            /**
             * Combines the same two fields that equals compares, keeping equal tokens' hashes
             * equal.
             */
            @Override
            public int hashCode() {
                int hash = 3;
                hash = 79 * hash + this.offset;
                hash = 79 * hash + (this.token != null ? this.token.hashCode() : 0);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final CompletionToken other = (CompletionToken) obj;
                if (this.offset != other.offset) {
                    return false;
                }
                if ((this.token == null) ? (other.token != null) : !this.token.equals(other.token)) {
                    return false;
                }
                return true;
            }

            @Override
            public String toString() {
                return "CompletionToken{" + "offset=" + offset + ", token=" + token + '}';
            }
        }

        // depending on the boundary, this goes to the caret or to the end of the token's line.
        private int getCompletionEndOffset() {
            // With CURSOR the range ends at the caret; any other boundary ends it at the end of
            // the token's line.
            if (autocomplete.getCompletionBoundary() == Autocomplete.CompletionBoundary.CURSOR) {
                return jtc.getCaretPosition();
            } else {
                // Reads the whole line that holds the token's start, including its line
                // terminator.
                try {
                    Document doc = jtc.getDocument();
                    Element root = doc.getDefaultRootElement();
                    int index = root.getElementIndex(completionToken.getOffset());
                    Element element = root.getElement(index);
                    int start = element.getStartOffset();
                    int len = element.getEndOffset() - start;
                    doc.getText(start, len, segment);

                    // Cuts the segment at the line end; for a line "abc\n" starting at 10, the
                    // match starts at 3 and the result is 13.
                    Matcher m = PATTERN_LINE_END.matcher(segment);
                    if (m.find()) {
                        segment.count = m.start();
                    }

                    return start + segment.count;
                } catch (BadLocationException ex) {
                    Logger.getLogger(BasicAutcompleteUI.class.getName()).log(Level.SEVERE, null, ex);
                    // If the line cannot be read, the replaced range falls back to ending at the
                    // caret.
                    return jtc.getCaretPosition();
                }
            }
        }

        /**
         * The token runs from just after the last delimiter match before the caret to the caret
         * (CURSOR) or to the line end. For the line "say hel" with the caret at its end and a
         * delimiter matching single spaces, it is (4, "hel").
         */
        protected CompletionToken findToken() {
            try {
                // extract the text for the current line the cursor is on
                Document doc = jtc.getDocument();
                int dot = jtc.getCaretPosition();
                Element root = doc.getDefaultRootElement();
                int index = root.getElementIndex(dot);
                Element element = root.getElement(index);
                int start = element.getStartOffset();
                int len = element.getEndOffset() - start;
                doc.getText(start, len, segment);

                // With CURSOR the segment stops at the caret; otherwise it keeps the rest of the
                // line but not its line break.
                if (autocomplete.getCompletionBoundary() == Autocomplete.CompletionBoundary.CURSOR) {
                    // strip anything after the cursor
                    segment.count = dot - start;
                } else {
                    // remove trailing line break
                    Matcher m = PATTERN_LINE_END.matcher(segment);
                    if (m.find()) {
                        segment.count = m.start();
                    }
                }

                // try to match the token delimiter
                int offset = 0;
                // The delimiter pattern comes from the autocomplete, so its choice decides where
                // tokens start.
                Matcher matcher = autocomplete.getDelimiter().matcher(segment);
                // Only text before the caret is searched, so delimiters after the caret never move
                // the token start.
                matcher.region(0, dot - start);
                // The last match wins; with none, offset stays 0 and the token starts at the line
                // start.
                while (matcher.find()) {
                    offset = matcher.end();
                }

                // return the current token
                return new CompletionToken(start + offset, segment.subSequence(offset, segment.count).toString());
            } catch (BadLocationException ex) {
                // A null token makes fetchCompletions return an empty list and getToken report no
                // token.
                Logger.getLogger(BasicAutcompleteUI.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        /**
         * True only when the list was built for exactly the token now at the caret, with the same
         * offset and text; with no built token it is always false, which forces a reload.
         */
        private boolean validateToken() {
            if (completionToken == null) {
                return false;
            }
            // Recomputes the token from the current document and caret for comparison.
            CompletionToken newToken = findToken();
            return completionToken.equals(newToken);
        }

        /**
         * Computes the token now and starts a fetch, replacing any fetch still running.
         */
        public void doAutocomplete() {
            startCompletionWorker(findToken());
        }

        /**
         * Runs the provider off the event thread; results of a cancelled worker are dropped, so a
         * stale fetch never overwrites a newer one.
         */
        class CompletionWorker extends SwingWorker<List, Void> {

            CompletionToken token;

            public CompletionWorker(CompletionToken token) {
                this.token = token;
            }

            /**
             * Runs on the worker thread, so the provider is called there too.
             */
            @Override
            protected List doInBackground() {
                return fetchCompletions(token);
            }

            /**
             * SwingWorker calls done on the event thread; the update is still posted for a later
             * turn.
             */
            @Override
            protected void done() {
                try {
                    // Cancelled workers skip the update entirely.
                    if (!isCancelled()) {
                        // get does not block here because done runs after the computation has
                        // finished; a provider failure arrives as an ExecutionException.
                        final List completions = get();
                        // Fills the list and shows or hides the popup for the token this worker
                        // fetched.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                updateAutocompleteMenu(token, completions);
                                showAutocomplete();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // ignore it
                } catch (ExecutionException ex) {
                    Logger.getLogger(BasicAutcompleteUI.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        /**
         * Resets first, then installs the new items, and stores the token last because reset
         * clears it.
         */
        protected void updateAutocompleteMenu(CompletionToken token, List completions) {
            reset();
            String tokenValue = (token != null) ? token.getValue() : null;
            listModel.setElements(tokenValue, completions);
            completionToken = token;
        }

        /**
         * cancel(true) also interrupts the worker thread if the fetch is still running.
         */
        public void cancelBackgroundFetchRequest() {
            if (worker != null) {
                worker.cancel(true);
                worker = null;
            }
        }

        /**
         * Only one fetch is live at a time: the previous worker is cancelled before a new one
         * starts.
         */
        private void startCompletionWorker(CompletionToken completionToken) {
            cancelBackgroundFetchRequest();
            worker = new CompletionWorker(completionToken);
            worker.execute();
        }

        /**
         * Tokens shorter than the minimum prefix length, and null tokens, give an empty list
         * without calling the provider.
         */
        private List fetchCompletions(CompletionToken token) {
            if (token != null && token.getValue().length() >= autocomplete.getMinimumPrefixLength()) {
                // A negative maximum row count means no limit; the limit is also passed to the
                // provider in the event.
                int limit = autocomplete.getMaximumRowCount() > -1 ? autocomplete.getMaximumRowCount() : Integer.MAX_VALUE;
                TokenChangedEvent event = new TokenChangedEvent(autocomplete.getTextComponent().getDocument(),
                        token.getValue(), token.getOffset(), limit);
                Collection values = autocomplete.getCompletionProvider().getCompletions(event);
                // A List result is used as is; any other collection is copied into an ArrayList so
                // it can be cut with subList.
                List dataList = values instanceof List
                        ? (List) values
                        : new ArrayList(values);
                // Results at or over the limit are cut to it; with a maximum of 10 and 25 results,
                // the first 10 are kept.
                if (dataList.size() < limit) {
                    return dataList;
                } else {
                    return dataList.subList(0, limit);
                }
            }
            return Collections.emptyList();
        }

        /**
         * Returns false only while blocking. A disabled autocomplete returns true without doing
         * anything. Otherwise the token is marked dirty, and a check is posted that schedules a
         * reload when the token at the caret differs from the built one.
         */
        public boolean revalidate() {
            if (blocking) {
                return false;
            }

            // Disabled autocompletes do no reload work, and tokenDirty is left as it was.
            if (!autocomplete.isEnabled()) {
                return true;
            }

            try {
                // Blocking until a later event-thread turn merges the several document and caret
                // events of one edit into a single check.
                blocking = true;
                tokenDirty = true;

                // The check runs later on the event thread, after the document and caret have
                // settled.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!validateToken()) {
                            startReloadTimer();
                        }
                    }
                });
                return true;
            } catch (Exception e) {
                return true;
            } finally {
                // Queued after the check above, so blocking is cleared only once that check has
                // run.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        blocking = false;
                    }
                });
            }
        }

        /**
         * Cancelling a TimerTask that already ran does nothing harmful; the field is cleared
         * either way.
         */
        private void cancelPendingReloadTask() {
            if (reloadTask != null) {
                reloadTask.cancel();
                reloadTask = null;
            }
        }

        /**
         * Each call cancels the previous task, so a stream of edits fetches once, 300 ms after the
         * last edit that changed the token.
         */
        private void startReloadTimer() {
            cancelPendingReloadTask();
            // The timer thread only hands off; doAutocomplete runs on the event thread because it
            // reads the document and caret.
            reloadTask = new TimerTask() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            doAutocomplete();
                        }
                    });
                }
            };
            // The delay is in milliseconds on the shared daemon timer.
            timer.schedule(reloadTask, 300);
        }

        /**
         * Null until a fetch has completed and again after each reset.
         */
        public CompletionToken getToken() {
            return completionToken;
        }
    }

    /**
     * Listens to the text component's document, caret and UI changes to keep the completion up to date.
     */
    private class TextComponentHandler implements CaretListener, DocumentListener, KeyListener, PropertyChangeListener {

        /**
         * Inserts and removals both go through revalidate, which is skipped while a completion is
         * being written.
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
            completionHandler.revalidate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            completionHandler.revalidate();
        }

        /**
         * Attribute-only changes do not change the text, so they do not revalidate.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A look-and-feel change on the text component makes the autocomplete update its own
            // UI to match.
            if ("UI".equals(evt.getPropertyName())) {
                autocomplete.updateUI();
            }
        }

        private void handleKeyEvent(KeyEvent e) {
        }

        /**
         * Key events are passed to handleKeyEvent, which does nothing.
         */
        @Override
        public void keyTyped(final KeyEvent e) {
            handleKeyEvent(e);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            handleKeyEvent(e);
        }

        @Override
        public void keyReleased(final KeyEvent e) {
            handleKeyEvent(e);
        }

        /**
         * Only acts while the popup is visible. Moving the caret before the token's start hides
         * the popup, which also resets the handler; any other move revalidates the token.
         */
        @Override
        public void caretUpdate(final CaretEvent e) {
            if (BasicAutcompleteUI.this.isMenuVisible()) {
                // Checks the token first, since it is null until the first fetch completes.
                if (completionHandler.getToken() != null && completionHandler.getToken().getOffset() > e.getDot()) {
                    setMenuVisible(false);
                } else {
                    completionHandler.revalidate();
                }
            }
        }
    }

    /**
     * Consumes mouse events whose source is the autocomplete component itself.
     */
    private class MouseHandler implements AWTEventListener {

        /**
         * Sees every mouse event in the application because it is registered with the toolkit.
         */
        @Override
        public void eventDispatched(AWTEvent evt) {
            if (evt instanceof MouseEvent) {
                Component source = (Component) evt.getSource();
                MouseEvent e = (MouseEvent) evt;
                // isDescendingFrom is also true when source is the autocomplete itself, so only
                // events whose source is exactly the autocomplete are consumed.
                if (SwingUtilities.isDescendingFrom(source, autocomplete)
                        && source == autocomplete) {
                    e.consume();
                }
            }
        }
    }
}
