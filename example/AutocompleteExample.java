/*
 * Builds a window with two completers: a one-line field that is offered fruit names regardless of
 * case, and a text area that is offered whole SQL-like statements, with each line treated as a
 * single token. Both send their action events to one listener, which prints the accepted item.
 */
import jaco.swing.autocomplete.Autocomplete;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class AutocompleteExample {
    private static final String[] WORDS = {"apple", "apricot", "Avocado", "banana", "blackberry", "cherry",
            "grape", "lemon", "lime", "mango", "orange", "peach", "pear", "plum"};
    private static final String[] LINES = {"SELECT * FROM fruit", "SELECT name FROM fruit", "DELETE FROM fruit",
            "INSERT INTO fruit VALUES ()", "UPDATE fruit SET name = ''"};

    public static void main(String[] args) {
        // All components are created and wired on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JTextField field = new JTextField(30);
                JTextArea area = new JTextArea(10, 30);

                // The true flag ignores case, so typing "av" also offers "Avocado".
                Autocomplete<String> words = new Autocomplete<String>(WORDS, true);
                words.setTextComponent(field);

                Autocomplete<String> lines = new Autocomplete<String>(LINES, true);
                // With the line-start delimiter and the newline boundary, the token spans the
                // whole current line, so the spaces inside a statement do not split it.
                lines.setCompletionBoundary(Autocomplete.CompletionBoundary.NEWLINE);
                lines.setDelimiter(Autocomplete.LINE_START_PATTERN);
                lines.setTextComponent(area);

                ActionListener printer = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The event source is whichever completer fired, so one listener can serve
                        // both.
                        System.out.println(((Autocomplete<?>) e.getSource()).getSelectedCompletion());
                    }
                };
                words.addActionListener(printer);
                lines.addActionListener(printer);

                JFrame frame = new JFrame("Autocomplete example");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(field, BorderLayout.NORTH);
                frame.add(new JScrollPane(area), BorderLayout.CENTER);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
