/*
 * Watches an amount field: after each edit it checks the amount against the bounds (min to max
 * annies), marks the field green or red, and tells the callback whether the amount is usable.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AnnecoinJInputUpdater implements DocumentListener {
	private final JTextField textField;
	private final Consumer<Boolean> callback;
	private Long minAnnies = 1L;
	private Long maxAnnies = 0L;

	public AnnecoinJInputUpdater(JTextField textField, Consumer<Boolean> callback) {
		this.textField = textField;
		this.callback = callback;
		textField.getDocument().addDocumentListener(this);
	}

	public void updateMinAnnies(Long minAnnies) {
		this.minAnnies = minAnnies;
		check();
	}

	public void updateMaxAnnies(Long maxAnnies) {
		this.maxAnnies = maxAnnies;
		check();
	}

	public void resetTextField() {
		textField.setText("");
	}

	/** Usable: an amount within min..max. An empty field is neither marked nor usable. */
	private void check() {
		String text = textField.getText().trim();
		if (text.isEmpty()) {
			callback.accept(false);
			return;
		}
		Long annies = AmountParser.parseToAnnies(text);
		boolean ok = annies != null && annies >= minAnnies && annies <= maxAnnies;
		textField.setBorder(BorderFactory.createLineBorder(ok ? ANNEColors.COLOR_GREEN : ANNEColors.COLOR_RED, 2));
		callback.accept(ok);
	}

	@Override
	public void insertUpdate(DocumentEvent e) { check(); }

	@Override
	public void removeUpdate(DocumentEvent e) { check(); }

	@Override
	public void changedUpdate(DocumentEvent e) { check(); }
}
