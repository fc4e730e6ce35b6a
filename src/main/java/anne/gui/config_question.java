/*
 * One question of the config builder: a prompt, the answer field, an error line and the back,
 * next and (optional) alternative buttons. prop is the config key the answer is written under.
 * A default value fills the field, or, as an example only, shows greyed in the empty field.
 * "next" (or enter) runs the validate callback where one is set (it moves on itself when the
 * answer is good), else goes on to the next question; the builder runs onLoadCallback before it
 * shows this question.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class config_question extends JPanel {
	public final String prop;
	public String comment = null;
	public String comment2 = null;
	public String comment3 = null;
	public config_question cg_prev = null;
	public config_question cg_next = null;
	public Consumer<config_question> onLoadCallback = null;
	private Consumer<config_question> validateCallback = null;
	private Consumer<config_question> altCallback = null;

	private final config_builder builder;
	private final JTextField field = new JTextField();
	private final JLabel errorLbl = new JLabel(" ");
	private final JButton backBtn = new JButton("back");
	private final JButton nextBtn = new JButton("next");
	private final JButton altBtn = new JButton();

	public config_question(config_builder builder, String prompt, String prop) {
		this.builder = builder;
		this.prop = prop;
		setLayout(new BorderLayout());
		setBackground(ANNEColors.COLOR_MATTE);
		setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));

		JLabel promptLbl = new JLabel(prompt);
		promptLbl.setFont(new Font("Arial", Font.BOLD, 20));
		promptLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
		JLabel propLbl = new JLabel(prop);
		propLbl.setFont(new Font("Monospaced", Font.PLAIN, 12));
		propLbl.setForeground(ANNEColors.COLOR_GRAY);
		field.setFont(new Font("Monospaced", Font.PLAIN, 16));
		field.setPreferredSize(new Dimension(480, 34));
		errorLbl.setForeground(ANNEColors.COLOR_RED);
		errorLbl.setFont(new Font("Arial", Font.BOLD, 13));

		JPanel middle = new JPanel(new GridLayout(4, 1, 0, 6));
		middle.setOpaque(false);
		middle.add(promptLbl);
		middle.add(propLbl);
		middle.add(field);
		middle.add(errorLbl);
		add(middle, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		altBtn.setVisible(false);
		buttons.add(backBtn);
		buttons.add(altBtn);
		buttons.add(nextBtn);
		add(buttons, BorderLayout.PAGE_END);

		backBtn.addActionListener(e -> builder.doPrev(this, cg_prev));
		altBtn.addActionListener(e -> altCallback.accept(this));
		nextBtn.addActionListener(e -> next());
		field.addActionListener(e -> next());
	}

	private void next() {
		setErrorDisplay(" ");
		if (validateCallback != null) {
			validateCallback.accept(this);
		} else {
			builder.doNext(this, cg_next);
		}
	}

	/** The answer as typed. */
	public String getAnswer() {
		return field.getText();
	}

	/** The value written to the config. */
	public String getValue() {
		return getAnswer();
	}

	public void setValueString(String value) {
		field.setText(value);
	}

	/** bExampleOnly: show value greyed in the empty field as an example, without answering it. */
	public void setDefaultValue(String value, boolean bExampleOnly) {
		if (bExampleOnly) {
			field.putClientProperty("JTextField.placeholderText", value);
		} else {
			field.setText(value);
		}
	}

	public void setErrorDisplay(String msg) {
		errorLbl.setText(msg);
	}

	public void setNext(config_question next) {
		this.cg_next = next;
	}

	public void setPrev(config_question prev) {
		this.cg_prev = prev;
	}

	public void setValidate(Consumer<config_question> validate) {
		this.validateCallback = validate;
	}

	public void setOnLoad(Consumer<config_question> onLoad) {
		this.onLoadCallback = onLoad;
	}

	public void setAltOption(String label, Consumer<config_question> alt) {
		this.altCallback = alt;
		altBtn.setText(label);
		altBtn.setVisible(true);
	}

	/** Called once this question is on screen: lays it out and puts the cursor in the field. */
	public void ready() {
		backBtn.setVisible(cg_prev != null);
		revalidate();
		field.requestFocusInWindow();
	}
}
