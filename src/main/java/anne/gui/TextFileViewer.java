/*
 * Shows a text file (the node's config) in an editable monospaced area, opened by itself on
 * construction. "save" writes the text back to the file; getText hands the text as it stands to
 * the caller (ANNE loads the node from it when the window closes).
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class TextFileViewer extends JFrame {
	private final Path path;
	private final JTextArea textArea = new JTextArea();
	private final JLabel status = new JLabel(" ");

	public TextFileViewer(String folder, String fileName) {
		this.path = Paths.get(folder, fileName);
		setTitle(path.toAbsolutePath().normalize().toString());
		IconFontSwing.register(FontAwesome.getIconFont());

		textArea.setFont(new Font("Monospaced", Font.PLAIN, 14));
		textArea.setBackground(ANNEColors.COLOR_MATTE);
		textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
		textArea.setCaretColor(ANNEColors.COLOR_WHITESMOKE);
		try {
			textArea.setText(Files.readString(path, StandardCharsets.UTF_8));
		} catch (IOException e) {
			status.setText("could not read " + path + ": " + e.getMessage());
		}
		textArea.setCaretPosition(0);

		JButton save = new JButton("save", IconFontSwing.buildIcon(FontAwesome.FLOPPY_O, 16, ANNEColors.COLOR_GREEN));
		save.addActionListener(e -> save());
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(save);
		bar.add(status);

		add(bar, BorderLayout.PAGE_START);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
		setSize(900, 600);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public String getText() {
		return textArea.getText();
	}

	private void save() {
		try {
			Files.writeString(path, textArea.getText(), StandardCharsets.UTF_8);
			status.setText("saved " + path.getFileName());
		} catch (IOException e) {
			status.setText("could not save: " + e.getMessage());
		}
	}
}
