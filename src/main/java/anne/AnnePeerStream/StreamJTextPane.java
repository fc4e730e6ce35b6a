/*
 * A read-only text pane that streams coloured log lines: append adds text at the end, keeps the
 * newest text once the pane holds more than its limit, and scrolls to the end. CDEBUG owns one per
 * stream (peers, signals, Tor, neurons, ANTOR, miner) and the peer console shows them.
 */
package anne.AnnePeerStream;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class StreamJTextPane extends JTextPane {

	private final int maxChars;

	public StreamJTextPane(int maxChars) {
		this.maxChars = maxChars;
		setEditable(false);
		setBackground(Color.BLACK);
	}

	/** Call on the Swing thread. */
	public void append(String text, AttributeSet style) {
		StyledDocument doc = getStyledDocument();
		try {
			doc.insertString(doc.getLength(), text, style);
			int excess = doc.getLength() - maxChars;
			if (excess > 0) {
				doc.remove(0, excess);
			}
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		setCaretPosition(doc.getLength());
	}
}
