/*
 * Exercises Autocomplete end to end: each test shows a real frame with a field and a text area,
 * attaches a completer, feeds it key presses or mouse clicks, and then checks the popup's token,
 * rows and selection and the text left behind. Every read and write of Swing state goes through
 * run or get, so it happens on the event dispatch thread. The test thread posts input and polls
 * with await until the popup reacts or five seconds pass. Each test starts from a fresh frame with
 * the field focused.
 */
package jaco.swing.autocomplete;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import jaco.swing.autocomplete.ui.AutocompleteUI;
import jaco.swing.autocomplete.ui.BasicAutcompleteUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the popup in a showing JFrame with key events posted to the system event queue.
 */
public class AutocompleteTest {
    private static final String[] WORDS = {"cherry", "apricot", "Avocado", "apple", "banana"};

    private JFrame frame;
    private JTextField field;
    private JTextArea area;

    /**
     * Focus is awaited before any test runs because post sends key events to whichever component
     * currently owns the focus.
     */
    @Before
    public void showFrame() throws Exception {
        run(() -> {
            frame = new JFrame("AutocompleteTest");
            field = new JTextField(30);
            area = new JTextArea(6, 30);
            frame.add(field, BorderLayout.NORTH);
            frame.add(area, BorderLayout.CENTER);
            frame.setBounds(100, 100, 400, 300);
            frame.setVisible(true);
        });
        focus(field);
    }

    @After
    public void disposeFrame() throws Exception {
        run(() -> frame.dispose());
    }

    @Test
    public void typingAPrefixOffersTheSortedMatchesAndANonMatchOffersNothing() throws Exception {
        // WORDS is unsorted and holds "Avocado", so expecting exactly apple then apricot from a
        // case-sensitive "ap" checks both the sorting and the case rule; the space before "ap"
        // ends the "zz" token.
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(Arrays.asList(WORDS), false), field);
        type("zz");
        awaitNoPopup(ac, "zz");
        type(" ap");
        awaitPopup(ac, "ap");
        assertEquals(Arrays.asList("apple", "apricot"), get(ac::getCompletions));
    }

    @Test
    public void caseInsensitiveMatchesAnyCaseAndCaseSensitiveOnlyTheExactCase() throws Exception {
        // With true, a lowercase "a" still matches "Apricot", while "Banana" is left out because
        // matching is on the prefix.
        Autocomplete<String> any = attach(() -> new Autocomplete<>(new String[] {"Banana", "apple", "Apricot", "cherry"}, true), field);
        type("a");
        awaitPopup(any, "a");
        assertEquals(Arrays.asList("apple", "Apricot"), get(any::getCompletions));

        // Attached to the area rather than the field, so the two completers listen to different
        // components.
        Autocomplete<String> exact = attach(() -> new Autocomplete<>(new String[] {"apple", "Apple", "banana"}, false), area);
        focus(area);
        type("A");
        awaitPopup(exact, "A");
        assertEquals(Arrays.asList("Apple"), get(exact::getCompletions));
    }

    @Test
    public void keysMoveTheSelectionEnterAcceptsAndEscapeKeepsTheToken() throws Exception {
        // rows(12) supplies a11 down to a00, so the sorted list runs from a00 to a11 and index i
        // holds the row numbered i.
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(rows(12), false), field);
        List<String> commands = listenForActions(ac);
        type("a");
        awaitPopup(ac, "a");
        // From no selection, down picks row 0; up from row 0 wraps to the last row, 11, and down
        // from 11 wraps back; a page down from row 0 lands on row 7, and a page up returns to 0.
        assertEquals(0, select(ac, VK_DOWN));
        assertEquals(11, select(ac, VK_UP));
        assertEquals(0, select(ac, VK_DOWN));
        assertEquals(7, select(ac, VK_PAGE_DOWN));
        assertEquals(0, select(ac, VK_PAGE_UP));
        assertEquals(11, select(ac, VK_END));
        assertEquals(0, select(ac, VK_HOME));
        // Down moves to row 1, "a01", and enter replaces the token "a" with it, fires one action
        // with the command completionAccepted and hides the popup.
        press(VK_DOWN, VK_ENTER);
        assertEquals("a01", get(field::getText));
        assertEquals(Arrays.asList("completionAccepted"), commands);
        assertFalse(get(ac::isVisible));

        // Escape hides the popup but leaves the typed "a" as it was.
        type(" a");
        awaitPopup(ac, "a");
        assertEquals(11, select(ac, VK_END));
        press(VK_ESCAPE);
        assertFalse(get(ac::isVisible));
        assertEquals("a01 a", get(field::getText));
    }

    @Test
    public void doubleClickAcceptsTheRow() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(rows(3), false), field);
        type("a");
        awaitPopup(ac, "a");
        // Row 1 is located in list coordinates and converted to screen coordinates because Robot
        // moves the real pointer; the point sits 5 pixels inside the left edge, at the row's
        // vertical middle.
        Point row = get(() -> {
            Rectangle cell = ac.getCellBounds(1, 1);
            Point p = new Point(cell.x + 5, cell.y + cell.height / 2);
            SwingUtilities.convertPointToScreen(p, list(ac));
            return p;
        });
        Robot robot = new Robot();
        robot.mouseMove(row.x, row.y);
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        // Robot input arrives asynchronously, so the result is polled rather than read at once.
        await("double click", () -> field.getText().equals("a01"));
        assertFalse(get(ac::isVisible));
    }

    @Test
    public void delimiterStartsTheTokenAndNewlineReplacesTheWholeLine() throws Exception {
        Autocomplete<String> words = attach(() -> new Autocomplete<>(WORDS, false), field);
        // With only comma and semicolon as delimiters, the spaces in "x y,ap" no longer split
        // tokens, so the token starts after the comma, at offset 4.
        run(() -> words.setDelimiter("[,;]"));
        type("x y,ap");
        awaitPopup(words, "ap");
        assertEquals(4, (int) get(words::getTokenOffset));

        Autocomplete<String> lines = attach(() -> new Autocomplete<>(new String[] {"SELECT a", "SELECT b"}, false), area);
        // Caret 4 sits at the start of the empty middle line of "one\n\nthree", just after
        // "one\n".
        run(() -> {
            lines.setCompletionBoundary(Autocomplete.CompletionBoundary.NEWLINE);
            lines.setDelimiter(Autocomplete.LINE_START_PATTERN);
            area.setText("one\n\nthree");
            area.setCaretPosition(4);
        });
        focus(area);
        type("SELECT ");
        // The trailing space stays in the token because only a line start delimits it.
        awaitPopup(lines, "SELECT ");
        // Up from no selection picks the last row, "SELECT b", which replaces the whole middle
        // line while the lines around it stay unchanged.
        press(VK_UP, VK_ENTER);
        assertEquals("one\nSELECT b\nthree", get(area::getText));
    }

    @Test
    public void minimumPrefixAndMaximumRowCountLimitTheRows() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(rows(12), false), field);
        run(() -> {
            ac.setMinimumPrefixLength(2);
            ac.setMaximumRowCount(3);
        });
        // One character is below the minimum of two, so no popup appears; "a0" reaches the
        // minimum, and the cap of 3 rows holds although ten rows match.
        type("a");
        awaitNoPopup(ac, "a");
        type("0");
        awaitPopup(ac, "a0");
        assertEquals(3, (int) get(ac::getCompletionCount));
        // Changing the cap leaves the current rows as they are; the new value applies only once
        // typing " a0" triggers another fetch, which then returns all ten a0 rows.
        run(() -> ac.setMaximumRowCount(-1));
        assertEquals(3, (int) get(ac::getCompletionCount));
        type(" a0");
        await("all ten rows", () -> ac.getCompletionCount() == 10);
    }

    @Test
    public void ownProviderItemsAreShownAndInsertedThroughTheConverter() throws Exception {
        // The provider ignores the event and always returns 7 and 42, so any typed token shows
        // both.
        CompletionProvider<Integer> provider = event -> Arrays.asList(7, 42);
        Autocomplete<Integer> ac = attach(() -> new Autocomplete<>(provider, (Integer i) -> "#" + i), field);
        type("x");
        awaitPopup(ac, "x");
        assertEquals(Arrays.asList(7, 42), get(ac::getCompletions));
        // The renderer draws each item through the converter, so item 42 at index 1 shows as
        // "#42".
        assertEquals("#42", get(() -> ((JLabel) ac.getRenderer().getListCellRendererComponent(list(ac), 42, 1, false, false)).getText()));
        press(VK_UP, VK_ENTER);
        assertEquals("#42", get(field::getText));

        // With a null converter, accepting item 7 inserts its plain text, "7".
        Autocomplete<Integer> plain = attach(() -> new Autocomplete<>(provider, null), area);
        focus(area);
        type("y");
        awaitPopup(plain, "y");
        press(VK_DOWN, VK_ENTER);
        assertEquals("7", get(area::getText));
    }

    @Test
    public void listenersReceiveThePopupsEvents() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(WORDS, false), field);
        List<String> events = listenForActions(ac);
        run(() -> {
            ac.addListSelectionListener(e -> events.add("selection"));
            ac.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    events.add("shown");
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    events.add("hidden");
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        });
        type("b");
        awaitPopup(ac, "b");
        press(VK_DOWN, VK_ENTER);
        // containsAll checks that each of the four events arrived without fixing their order, and
        // the list's contents become the failure message.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("shown", "selection", "completionAccepted", "hidden")));
    }

    @Test
    public void popupIsControlledFromCode() throws Exception {
        // The text is set before attaching, and refresh computes the token from it without any
        // typing: "a0" starts at offset 2 in "x a0", has length 2, and matches a00 to a09.
        run(() -> field.setText("x a0"));
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(rows(12), false), field);
        run(ac::refresh);
        awaitPopup(ac, "a0");
        assertEquals(2, (int) get(ac::getTokenOffset));
        assertEquals(2, (int) get(ac::getTokenLength));
        assertEquals(10, (int) get(ac::getCompletionCount));
        assertEquals("a09", get(() -> ac.getCompletions().get(9)));

        run(() -> {
            // After scrolling to row 9, a first visible index above 0 shows that the popup
            // displays fewer than ten rows at once.
            ac.setSelectedIndex(9);
            ac.ensureIndexIsVisible(9);
        });
        assertEquals("a09", get(ac::getSelectedCompletion));
        assertTrue(get(ac::getFirstVisibleIndex) > 0);
        assertEquals(9, (int) get(ac::getLastVisibleIndex));
        // indexToLocation and locationToIndex round-trip row 3, and the bounds of rows 0 and 1
        // together measure twice the height of row 0, which holds when the rows share one height.
        assertEquals(3, (int) get(() -> ac.locationToIndex(ac.indexToLocation(3))));
        assertEquals(2 * get(() -> ac.getCellBounds(0, 0)).height, get(() -> ac.getCellBounds(0, 1)).height);

        run(() -> {
            // Selecting by value picks "a05", and accepting it replaces "a0", so the text becomes
            // "x a05".
            ac.setSelectedCompletion("a05");
            ac.acceptCompletion();
        });
        assertEquals("x a05", get(field::getText));
        assertFalse(get(ac::isVisible));

        run(() -> {
            // The popup can be shown, sized and placed directly; the checks read the enclosing
            // JPopupMenu, which is where the size and the screen location land.
            ac.show(field, 0, 0);
            ac.setPopupSize(new Dimension(120, 60));
            ac.setLocation(150, 160);
        });
        assertTrue(get(ac::isVisible));
        JPopupMenu popup = get(() -> (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, ac));
        assertEquals(new Dimension(120, 60), get(popup::getSize));
        assertEquals(new Point(150, 160), get(popup::getLocationOnScreen));
        run(() -> ac.setVisible(false));
        assertFalse(get(ac::isVisible));
    }

    @Test
    public void newTextComponentAndProviderTakeOverAtRunTime() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(WORDS, false), field);
        // Moving the completer to the area must not add another thread named Timer-, and all such
        // threads must be daemons so that they cannot keep the JVM running.
        int timers = timerThreads().size();
        run(() -> ac.setTextComponent(area));
        assertEquals(timers, timerThreads().size());
        assertTrue(timerThreads().stream().allMatch(Thread::isDaemon));
        // Focus is still on the field, which is no longer attached, so typing there yields no
        // token even after the reload delay.
        type("ap");
        settle();
        assertNull(get(ac::getToken));

        focus(area);
        type("ap");
        awaitPopup(ac, "ap");
        // Swapping the provider while the popup is open fetches again for the current token "ap"
        // and lists the matches in sorted order, dropping "zebra".
        run(() -> ac.setCompletionProvider(new DefaultCompletionProvider<>(Arrays.asList("apex", "zebra", "ape"))));
        await("the new provider's items", () -> ac.getCompletions().equals(Arrays.asList("ape", "apex")));
    }

    @Test
    public void lookAndFeelSettingsReachTheListAndAUiSwitchKeepsCompleting() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(WORDS, false), field);
        Font font = new Font(Font.MONOSPACED, Font.BOLD, 17);
        // Each setter on the completer must reach the inner JList; disabling the completer also
        // stops completion, so typing "ap" leaves the token null.
        run(() -> {
            ac.setSelectionBackground(Color.RED);
            ac.setSelectionForeground(Color.YELLOW);
            ac.setFont(font);
            ac.setForeground(Color.BLUE);
            ac.setBackground(Color.GREEN);
            ac.setEnabled(false);
        });
        JList<?> list = get(() -> list(ac));
        assertEquals(Arrays.asList(Color.RED, Color.YELLOW, font, Color.BLUE, Color.GREEN, false),
                get(() -> Arrays.asList(list.getSelectionBackground(), list.getSelectionForeground(), list.getFont(),
                        list.getForeground(), list.getBackground(), list.isEnabled())));
        type("ap");
        settle();
        assertNull(get(ac::getToken));

        // Updating the component tree installs a new UI object, and the red selection background
        // set earlier must survive the switch.
        AutocompleteUI before = get(ac::getUI);
        run(() -> {
            ac.setEnabled(true);
            SwingUtilities.updateComponentTreeUI(frame);
        });
        assertNotSame(before, get(ac::getUI));
        assertEquals(Color.RED, get(() -> list(ac).getSelectionBackground()));
        type(" ch");
        awaitPopup(ac, "ch");

        run(() -> {
            // Toggling focusable off and on must leave the enclosing popup menu focusable too.
            ac.setFocusable(false);
            ac.setFocusable(true);
        });
        assertTrue(get(() -> SwingUtilities.getAncestorOfClass(JPopupMenu.class, ac).isFocusable()));

        // Registering OwnUI under the key AutocompleteUI makes updateUI build the UI through
        // OwnUI.createUI; the key is cleared in finally so that later tests get the default UI
        // again.
        UIManager.put("AutocompleteUI", OwnUI.class.getName());
        try {
            assertTrue(get(() -> {
                Autocomplete<String> unattached = new Autocomplete<>(WORDS, false);
                unattached.updateUI();
                return unattached.getUI();
            }) instanceof OwnUI);
        } finally {
            UIManager.put("AutocompleteUI", null);
        }
    }

    @Test
    public void enterWithNothingSelectedClosesWithoutInserting() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(WORDS, false), field);
        List<String> commands = listenForActions(ac);
        type("ap");
        awaitPopup(ac, "ap");
        press(VK_ENTER);
        assertFalse(get(ac::isVisible));
        assertEquals("ap", get(field::getText));
        assertEquals(Collections.emptyList(), commands);
    }

    @Test
    public void pagingStopsOnTheEndRowBeforeItWraps() throws Exception {
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(rows(12), false), field);
        type("a");
        awaitPopup(ac, "a");
        // From row 8, a page down stops on the last row, 11, instead of reaching 15 or wrapping,
        // and only a page down from that end row wraps to 0; paging up mirrors this, going from 0
        // to 11 and from 3 to 0.
        run(() -> ac.setSelectedIndex(8));
        assertEquals(11, select(ac, VK_PAGE_DOWN));
        assertEquals(0, select(ac, VK_PAGE_DOWN));
        assertEquals(11, select(ac, VK_PAGE_UP));
        run(() -> ac.setSelectedIndex(3));
        assertEquals(0, select(ac, VK_PAGE_UP));
    }

    @Test
    public void cursorBoundaryReplacesUpToTheCaretAndNewlineUpToTheLineEnd() throws Exception {
        // In "x bar\ny" the caret at 4 sits between "ba" and "r": the cursor boundary replaces
        // just "ba", which leaves the "r" after "barn", while the newline boundary takes "bar" up
        // to the line end.
        assertEquals("x barnr\ny", acceptBarn(Autocomplete.CompletionBoundary.CURSOR, "ba"));
        assertEquals("x barn\ny", acceptBarn(Autocomplete.CompletionBoundary.NEWLINE, "bar"));
    }

    private String acceptBarn(Autocomplete.CompletionBoundary boundary, String token) throws Exception {
        run(() -> {
            area.setText("x bar\ny");
            area.setCaretPosition(4);
        });
        Autocomplete<String> ac = attach(() -> new Autocomplete<>(new String[] {"bar", "barn"}, false), area);
        run(() -> {
            ac.setCompletionBoundary(boundary);
            ac.refresh();
        });
        awaitPopup(ac, token);
        run(() -> {
            ac.setSelectedCompletion("barn");
            ac.acceptCompletion();
            // The text component is cleared before the second call attaches a fresh completer to
            // the same area.
            ac.setTextComponent(null);
        });
        return get(area::getText);
    }

    /**
     * Public, with a static createUI(JComponent), which is the form UIManager looks up by
     * reflection when it creates a UI.
     */
    public static class OwnUI extends BasicAutcompleteUI {
        public static ComponentUI createUI(JComponent c) {
            return new OwnUI();
        }
    }

    /**
     * Rows are built in descending order, a11 first for a count of 12, so tests can see that the
     * completer sorts them.
     */
    private static List<String> rows(int count) {
        List<String> rows = new ArrayList<>();
        for (int i = count - 1; i >= 0; i--) {
            rows.add(String.format("a%02d", i));
        }
        return rows;
    }

    /**
     * Matches java.util.Timer's default thread names, which are Timer- followed by a number.
     */
    private static List<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    private static JList<?> list(Autocomplete<?> ac) {
        // Reaches the popup's JList as the view of the scroll pane that is the completer's first
        // child.
        return (JList<?>) ((JScrollPane) ac.getComponent(0)).getViewport().getView();
    }

    private static List<String> listenForActions(Autocomplete<?> ac) throws Exception {
        // Synchronized because listeners add to the list on the event dispatch thread while the
        // test thread reads it.
        List<String> commands = Collections.synchronizedList(new ArrayList<>());
        run(() -> ac.addActionListener(e -> commands.add(e.getActionCommand())));
        return commands;
    }

    private static <E> Autocomplete<E> attach(Callable<Autocomplete<E>> create, JTextComponent target) throws Exception {
        // The completer is built and attached on the event dispatch thread.
        Autocomplete<E> ac = get(create);
        run(() -> ac.setTextComponent(target));
        return ac;
    }

    private static int select(Autocomplete<?> ac, int key) throws Exception {
        press(key);
        return get(ac::getSelectedIndex);
    }

    private static void focus(Component c) throws Exception {
        run(c::requestFocusInWindow);
        await("focus", c::isFocusOwner);
    }

    private static void type(String text) throws Exception {
        for (char ch : text.toCharArray()) {
            // Each character becomes a press, typed and release triple; the typed event carries
            // the character itself, so uppercase letters arrive without a shift modifier.
            int code = KeyEvent.getExtendedKeyCodeForChar(ch);
            post(KEY_PRESSED, code, CHAR_UNDEFINED);
            post(KEY_TYPED, VK_UNDEFINED, ch);
            post(KEY_RELEASED, code, CHAR_UNDEFINED);
        }
        // The empty task queues up behind the posted key events, so invokeAndWait returns only
        // once those events have been dispatched.
        run(() -> { });
    }

    private static void press(int... codes) throws Exception {
        for (int code : codes) {
            post(KEY_PRESSED, code, CHAR_UNDEFINED);
            post(KEY_RELEASED, code, CHAR_UNDEFINED);
        }
        run(() -> { });
    }

    private static void post(int id, int code, char ch) {
        // Events go to the current focus owner with no modifiers, which is why tests call focus
        // before typing.
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new KeyEvent(owner, id, System.currentTimeMillis(), 0, code, ch));
    }

    private static void awaitPopup(Autocomplete<?> ac, String token) throws Exception {
        // The token check keeps a popup that is still showing from an earlier token from passing.
        await("popup for " + token, () -> ac.isVisible() && token.equals(ac.getToken()));
    }

    /**
     * A fetch that finds nothing keeps its token while the popup stays hidden.
     */
    private static void awaitNoPopup(Autocomplete<?> ac, String token) throws Exception {
        await("fetch for " + token, () -> token.equals(ac.getToken()));
        assertFalse(get(ac::isVisible));
    }

    /**
     * Waits past the 300 ms reload for a check that nothing happened.
     */
    private static void settle() throws Exception {
        Thread.sleep(700);
        run(() -> { });
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls the condition on the event dispatch thread every 20 ms and fails after five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!get(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void run(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static <T> T get(Callable<T> query) throws Exception {
        FutureTask<T> task = new FutureTask<>(query);
        // The FutureTask runs on the event dispatch thread; get then returns its result or throws
        // an ExecutionException that wraps whatever the query threw.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
