/*
 * Static Swing helpers that build scaled image labels and modal dialogs for the application's
 * frames. The image helpers take a file, an icon, or a file's system icon. They scale it so that
 * one side meets the preview bound and the other keeps the aspect ratio. The prompt helpers dim
 * the owner frame, either with a translucent glass pane or with the panel returned by
 * scatutils.addBlur. They then show a modal JDialog, remove the dimming and report the user's
 * answer through a Consumer callback. The message helpers show HTML or escaped, pretty-printed
 * JSON in a scroll pane, with ENTER bound to dispose the dialog. Some add export buttons that pass
 * the JSON to a2aFileChooser.
 */
package anne.gui;

import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.utils.scatutils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

/**
 * Holds no state: every member is static and each call builds fresh components, so the calls have
 * no required order. As Swing components, they are meant to be created and shown on the event
 * dispatch thread.
 */
public class JAVAGUIUTILS {

	/**
	 * Build a label showing the image read from the given file, scaled to fit the
	 * preview bounds while keeping its aspect ratio.
	 * 
	 * @param myimageFile, the input image file
	 * @return the label, or null if the file could not be read as an image
	 * @throws IOException
	 */
	public static final JLabel getScaledImageLbl(File myimageFile, int PREVIEW_WIDTH, int PREVIEW_HEIGHT)
			throws IOException {
		// ImageIO.read returns null when no installed reader recognises the file, which becomes a
		// null label here. A file that cannot be read at all throws IOException to the caller
		// instead.
		final BufferedImage myBufferedImage = ImageIO.read(myimageFile);
		if (myBufferedImage == null) return null;
		int width, height;
		// Only a strictly wider image is fitted to PREVIEW_WIDTH. Square and portrait images take
		// the else branch and are fitted to PREVIEW_HEIGHT. For example, 800x400 with
		// PREVIEW_WIDTH 200 gives a height of 400/800*200 = 100.
		if (myBufferedImage != null && myBufferedImage.getWidth(null) > myBufferedImage.getHeight(null)) {
			// sizes depend on small image to keep image within the bounds of the screen
			width = PREVIEW_WIDTH;
			// The division is done in double before multiplying so the ratio keeps its fraction.
			// The int cast then truncates, so 1000x333 at width 300 gives 99.9, stored as 99.
			height = (int) ((double) myBufferedImage.getHeight(null)
					/ (double) myBufferedImage.getWidth(null) * PREVIEW_WIDTH);
		}
		else {
			height = PREVIEW_HEIGHT;
			// Worked example for the else branch: a 300x900 image with PREVIEW_HEIGHT 150 gets
			// width 300/900*150 = 50, so the label is 50x150.
			width = (int) ((double) myBufferedImage.getWidth(null)
					/ (double) myBufferedImage.getHeight(null) * PREVIEW_HEIGHT);
		}
		// The scaled image is shared by the ImageIcon and by the paint override below. Both draw
		// the same pixels.
		final Image scaledImage = myBufferedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// The override first lets the label paint its icon through super, then draws the same
		// scaled image again at the label's top-left corner without an image observer.
		JLabel pic = new JLabel(new ImageIcon(scaledImage)) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(scaledImage, 0, 0, null);
			}
		};
		return pic;
	}

	/**
	 * Resize the image icon
	 * 
	 * @param imageico
	 * @param PREVIEW_WIDTH
	 * @param PREVIEW_HEIGHT
	 * @return the label, or null if the icon has no image
	 * @throws IOException
	 */
	public static final JLabel getScaledImageLbl(ImageIcon imageico, int PREVIEW_WIDTH, int PREVIEW_HEIGHT) throws IOException {
		// Same fitting rule as the File overload, applied to the icon's image. The width and
		// height are read with a null observer.
		Image myBufferedImage = imageico.getImage();
		if (myBufferedImage == null) return null;
		int width, height;
		if (myBufferedImage != null && myBufferedImage.getWidth(null) > myBufferedImage.getHeight(null)) {
			// sizes depend on small image to keep image within the bounds of the screen
			width = PREVIEW_WIDTH;
			// Example: a 1024x768 icon with PREVIEW_WIDTH 320 takes this branch and gets height
			// 768/1024*320 = 240.
			height = (int) ((double) myBufferedImage.getHeight(null)
					/ (double) myBufferedImage.getWidth(null) * PREVIEW_WIDTH);
		} else {
			height = PREVIEW_HEIGHT;
			width = (int) ((double) myBufferedImage.getWidth(null)
					/ (double) myBufferedImage.getHeight(null) * PREVIEW_HEIGHT);
		}
		final Image scaledImage = myBufferedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		JLabel pic = new JLabel(new ImageIcon(scaledImage)) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(scaledImage, 0, 0, null);
			}
		};
		return pic;
	}
	
	/**
	 * Build a label showing the system icon of the given file, scaled to fit the
	 * preview bounds.
	 * 
	 * @param myimageFile, the input file
	 * @return the label, or null if there is no file or no icon
	 * @throws IOException
	 */
	public static final JLabel getScaledImageICOLbl(File myimageFile, int PREVIEW_WIDTH, int PREVIEW_HEIGHT)
			throws IOException {

		// A null file returns before any chooser is created.
		if (myimageFile == null) return null;
		// The chooser is never shown. It only serves to ask the current look and feel for the icon
		// it would display next to this file.
		JFileChooser chooser = new JFileChooser();
		Icon icon = chooser.getIcon(myimageFile);
		if (icon == null) return null;
		// These sizes become the buffer size. A zero or negative value would make the
		// BufferedImage constructor throw IllegalArgumentException.
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();

		// Create an empty image
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// The icon is painted into an ARGB buffer so that its transparent areas survive and it can
		// be scaled like any Image. The Graphics is disposed as soon as painting ends.
		Graphics g = bufferedImage.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		// Image to scaled image
		Image myBufferedImage = bufferedImage;
		int w, h;
		// A square icon takes the else branch. For example, 16x16 with PREVIEW_HEIGHT 64 becomes
		// 64x64.
		if (myBufferedImage != null && myBufferedImage.getWidth(null) > myBufferedImage.getHeight(null)) {
			// sizes depend on small image to keep image within the bounds of the screen
			w = PREVIEW_WIDTH;
			h = (int) ((double) myBufferedImage.getHeight(null)
					/ (double) myBufferedImage.getWidth(null) * PREVIEW_WIDTH);
		}
		else {
			h = PREVIEW_HEIGHT;
			w = (int) ((double) myBufferedImage.getWidth(null)
					/ (double) myBufferedImage.getHeight(null) * PREVIEW_HEIGHT);
		}
		final Image scaledImage = myBufferedImage.getScaledInstance(w, h, Image.SCALE_SMOOTH);
		JLabel pic = new JLabel(new ImageIcon(scaledImage)) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(scaledImage, 0, 0, null);
			}
		};
		return pic;
	}
	
	/**
	 * Turns btn into a container with BorderLayout and puts a small info button on its east edge.
	 * Clicking that button opens a 300x200 showDialogue with the given text. The ancestor window
	 * is cast to JFrame, so btn is expected to sit inside a JFrame.
	 */
	public final static void addInfoBtn(JButton btn, final String info) {
	    JButton infoButton = new JButton();
	    btn.setLayout(new BorderLayout());
	    
	    // Set the info icon
	    infoButton.setIcon(IconFontSwing.buildIcon(FontAwesome.INFO, 14, ANNEColors.COLOR_BLACK));
	    
	    // Add the button to the right of the original button
	    btn.add(infoButton, BorderLayout.EAST);
	    
	    // Add action listener to display info dialog
	    infoButton.addActionListener(e -> {
	    	// The owner window is looked up at click time, not when the info button is added. So
	    	// btn may be placed into its frame after this method runs.
	    	JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(btn);
	    	showDialogue(parentFrame, "info", info, 300, 200, null);
	    });
	}
	
	/**
	 * 
	 * Application-wide confirm
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe (JFrame)
	 * @param header (String)
	 * @param msg    (String)
	 */
	public final static void confirm(final JFrame jframe, String header, String msg, Consumer<Void> callback_no_arg) {
		// Yes/No confirmation that runs its callback only on Yes. The call blocks until the user
		// answers, because showConfirmDialog is modal.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18, ANNEColors.COLOR_RED);

	    // Create a semi-transparent JPanel to use as the blurry background
	    final JPanel blurPanel = new JPanel();
	    // An alpha of 150 out of 255 darkens the frame to about 59% black while the question is
	    // open.
	    blurPanel.setBackground(new Color(0, 0, 0, 150)); // Set a semi-transparent background color
	    blurPanel.setBounds(0, 0, jframe.getWidth(), jframe.getHeight()); // Set the size of the blurry panel
	    jframe.add(blurPanel); // Add the blurry panel to the main frame

	    // The panel becomes the frame's glass pane and covers everything above the content. It
	    // stays installed afterwards and is only hidden.
	    jframe.setGlassPane(blurPanel);
	    jframe.getGlassPane().setVisible(true);

	    // Show a confirmation dialog with the main frame as the parent
	    int result = JOptionPane.showConfirmDialog(jframe, msg, header, JOptionPane.YES_NO_OPTION, -1, okayicon);
	    if (result == JOptionPane.YES_OPTION) {
	        // If the user clicked "Yes", hide the blurry panel and perform the desired action
	        jframe.getGlassPane().setVisible(false);
	        blurPanel.setVisible(false);
		    // The Consumer<Void> receives null. Only the fact that it is called carries meaning.
		    callback_no_arg.accept(null);
	    } else {
	        // If the user clicked "No", hide the blurry panel
	        jframe.getGlassPane().setVisible(false);
	        blurPanel.setVisible(false);
	    }
	}

	/**
	 * 
	 * Application-wide confirm
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe (JFrame)
	 * @param header (String)
	 * @param msg    (String)
	 */
	public final static void confirm2(final JFrame jframe, String header, String msg, Consumer<String> callback_no_arg) {
		// Same dimming and dialog as confirm, but the callback always runs. It receives "yes" only
		// for YES_OPTION, and "no" for No as well as for closing the box.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18, ANNEColors.COLOR_RED);

	    // Create a semi-transparent JPanel to use as the blurry background
	    final JPanel blurPanel = new JPanel();
	    blurPanel.setBackground(new Color(0, 0, 0, 150)); // Set a semi-transparent background color
	    blurPanel.setBounds(0, 0, jframe.getWidth(), jframe.getHeight()); // Set the size of the blurry panel
	    jframe.add(blurPanel); // Add the blurry panel to the main frame

	    jframe.setGlassPane(blurPanel);
	    jframe.getGlassPane().setVisible(true);
	    // Show a confirmation dialog with the main frame as the parent
	    int result = JOptionPane.showConfirmDialog(jframe, msg, header, JOptionPane.YES_NO_OPTION, -1, okayicon);
	    if (result == JOptionPane.YES_OPTION) {
	        // If the user clicked "Yes", hide the blurry panel and perform the desired action
	        jframe.getGlassPane().setVisible(false);
	        blurPanel.setVisible(false);
		    callback_no_arg.accept("yes");
	    } else {
	        // If the user clicked "No", hide the blurry panel
	        jframe.getGlassPane().setVisible(false);
	        blurPanel.setVisible(false);
		    callback_no_arg.accept("no");
	    }
	}

	/**
	 * Convenience overloads that default the dialog to 300x150. The text variants without a
	 * default text pass null, which leaves the field empty and OK disabled.
	 */
	public final static void confirmWithInput(final JFrame jframe, String title, String prompt, Consumer<String> callback) {
		confirmWithInput(jframe, title, prompt, callback, 300, 150);
	}
	public final static void confirmWithInput_nopw(final JFrame jframe, String title, String prompt, Consumer<String> callback, String defaultText) {
		confirmWithInput_nopw(jframe, title, prompt, callback, 300, 150, defaultText);
	}
	public final static void confirmWithInput_nopw(final JFrame jframe, String title, String prompt, Consumer<String> callback) {
		confirmWithInput_nopw(jframe, title, prompt, callback, 300, 150, null);
	}

	/**
	 * 
	 * Application-wide password prompt
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe (JFrame)
	 * @param title  (String)
	 * @param prompt (String)
	 */
	public final static void confirmWithInput(final JFrame jframe, String title, String prompt, 
			Consumer<String> callback, int w, int h) {
		// The whole dialog is built later on the event dispatch thread, so this method returns at
		// once. The entered text arrives only through the callback.
		SwingUtilities.invokeLater(() -> {
			// The panel returned here must be handed back to scatutils.removeBlur. The OK, Cancel
			// and window-close paths below do so before calling the callback.
			final JPanel blurPanel = scatutils.addBlur(jframe);

			JDialog dialog = new JDialog(jframe, title, true);
			dialog.setTitle(title);
			dialog.setSize(w, h);
			dialog.setLayout(new FlowLayout());
			dialog.setLocationRelativeTo(jframe);

			JLabel label = new JLabel(prompt);
			label.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
			// Use JPasswordField instead of JTextField
			final JPasswordField passwordField = new JPasswordField(Math.round(w / 20));
			final JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("CANCEL");
			// OK starts disabled and is only enabled through the document listener. So the
			// callback never receives an empty or whitespace-only password from the OK path.
			okButton.setEnabled(false);

			passwordField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					toggleOkButton();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					toggleOkButton();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					toggleOkButton();
				}

				// Every insert, remove or attribute change rechecks the whole field. A field
				// holding only spaces counts as blank.
				private void toggleOkButton() {
					char[] password = passwordField.getPassword();
					// Convert char array to a String
					String enteredPassword = new String(password);
					okButton.setEnabled(!enteredPassword.trim().isEmpty());
				}
			});

			// The blur is removed before the callback so that the callback can open another dialog
			// on a clear frame. The dialog is disposed only after the callback returns.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					scatutils.removeBlur(jframe, blurPanel);

					char[] password = passwordField.getPassword();
					// Convert char array to a String
					String enteredPassword = new String(password);
					callback.accept(enteredPassword);

					// Close the password input dialog after executing the callback
					dialog.dispose();
				}
			});
			// Add KeyListener to handle Enter key press for JDialog
			dialog.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						okButton.doClick();
					}
				}
			});

			// Cancel reports null. This lets callers tell a cancel apart from an entry, because OK
			// never delivers a blank string.
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					scatutils.removeBlur(jframe, blurPanel);
					callback.accept(null);
					// Close the password input dialog
					dialog.dispose();
				}
			});

			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					scatutils.removeBlur(jframe, blurPanel);
					callback.accept(null);
					dialog.dispose();
				}
			});

			dialog.add(label);
			dialog.add(passwordField);
			dialog.add(okButton);
			dialog.add(cancelButton);

			dialog.setVisible(true);
		});
	}

	/**
	 * Show a preview of configuration changes before requiring password confirmation
	 */
	public final static void confirmChangesWithInput(final JFrame jframe, String title, String previewMessage, 
			String prompt, Consumer<String> callback, int w, int h) {
		// A two-step flow: a modal preview of the changes, then a password dialog. One blur panel
		// is shared across both steps and removed only by the final OK, or by Cancel or closing
		// either dialog.
		SwingUtilities.invokeLater(() -> {
			final JPanel blurPanel = scatutils.addBlur(jframe);

			// Create preview dialog
			JDialog previewDialog = new JDialog(jframe, title, true);
			previewDialog.setTitle(title);
			// The preview dialog is 100 pixels taller than the later password dialog, to leave
			// room for the text area. For example, w=400,h=150 gives a preview of 400x250.
			previewDialog.setSize(w, h + 100); // Extra height for preview text
			previewDialog.setLayout(new BorderLayout());
			previewDialog.setLocationRelativeTo(jframe);

			// Preview text area
			JTextArea previewArea = new JTextArea(previewMessage);
			previewArea.setEditable(false);
			previewArea.setBackground(ANNEColors.COLOR_DARK_GRAY);
			previewArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
			previewArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
			JScrollPane scrollPane = new JScrollPane(previewArea);
			scrollPane.setBorder(BorderFactory.createTitledBorder("Changes to be applied:"));

			// Buttons panel
			JPanel buttonPanel = new JPanel(new FlowLayout());
			JButton proceedButton = new JButton("PROCEED TO PASSWORD");
			JButton cancelButton = new JButton("CANCEL");

			// The preview is disposed first and the password dialog opens from this same click
			// handler. The blur panel is passed along so that the next step can remove it.
			proceedButton.addActionListener(e -> {
				previewDialog.dispose();
				showPasswordDialog(jframe, prompt, callback, blurPanel, w, h);
			});

			cancelButton.addActionListener(e -> {
				scatutils.removeBlur(jframe, blurPanel);
				callback.accept(null);
				previewDialog.dispose();
			});

			previewDialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					scatutils.removeBlur(jframe, blurPanel);
					callback.accept(null);
					previewDialog.dispose();
				}
			});

			buttonPanel.add(proceedButton);
			buttonPanel.add(cancelButton);

			previewDialog.add(scrollPane, BorderLayout.CENTER);
			previewDialog.add(buttonPanel, BorderLayout.SOUTH);

			previewDialog.setVisible(true);
		});
	}

	/**
	 * Called only from the preview's proceed handler, so it already runs on the event dispatch
	 * thread and is not deferred again. Unlike confirmWithInput, Enter here clicks OK only while
	 * OK is enabled.
	 */
	private static void showPasswordDialog(JFrame jframe, String prompt, Consumer<String> callback, 
			JPanel blurPanel, int w, int h) {
		JDialog passwordDialog = new JDialog(jframe, "Enter Password", true);
		passwordDialog.setSize(w, h);
		passwordDialog.setLayout(new FlowLayout());
		passwordDialog.setLocationRelativeTo(jframe);

		JLabel label = new JLabel(prompt);
		label.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
		JPasswordField passwordField = new JPasswordField(Math.round(w / 20));
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("CANCEL");
		okButton.setEnabled(false);

		passwordField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { toggleOkButton(); }
			@Override
			public void removeUpdate(DocumentEvent e) { toggleOkButton(); }
			@Override
			public void changedUpdate(DocumentEvent e) { toggleOkButton(); }
			private void toggleOkButton() {
				// Same rule as in confirmWithInput: OK is enabled only when the trimmed password
				// text is not empty.
				okButton.setEnabled(!new String(passwordField.getPassword()).trim().isEmpty());
			}
		});

		okButton.addActionListener(e -> {
			scatutils.removeBlur(jframe, blurPanel);
			// The password characters are copied into a String for the callback.
			callback.accept(new String(passwordField.getPassword()));
			passwordDialog.dispose();
		});

		cancelButton.addActionListener(e -> {
			scatutils.removeBlur(jframe, blurPanel);
			callback.accept(null);
			passwordDialog.dispose();
		});

		passwordDialog.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && okButton.isEnabled()) {
					okButton.doClick();
				}
			}
		});

		passwordDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				scatutils.removeBlur(jframe, blurPanel);
				callback.accept(null);
				passwordDialog.dispose();
			}
		});

		passwordDialog.add(label);
		passwordDialog.add(passwordField);
		passwordDialog.add(okButton);
		passwordDialog.add(cancelButton);
		passwordDialog.setVisible(true);
	}

	/**
	 * 
	 * Application-wide text input prompt
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe      (JFrame)
	 * @param title       (String)
	 * @param prompt      (String)
	 * @param defaultText (String) initial text of the input field, may be null
	 */
	public final static void confirmWithInput_nopw(final JFrame jframe, String title, String prompt, 
			Consumer<String> callback, int w, int h, String defaultText) {
		// Runs directly, without invokeLater, so setVisible below blocks the caller until the
		// dialog closes. By the time this method returns, the callback has already run.
		final JPanel blurPanel = scatutils.addBlur(jframe);
		
		JDialog dialog = new JDialog(jframe, title, true);
		dialog.setTitle(title);
		
		dialog.setSize(w, h);
		dialog.setLayout(new FlowLayout());
		dialog.setLocationRelativeTo(jframe);

		JLabel label = new JLabel(prompt);
		label.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));

		// Like the password prompt, the field width is w/20 columns with integer division: w=300
		// gives 15.
		final JTextField inputField = new JTextField(Math.round(w/20));
		if (defaultText != null) {
			inputField.setText(defaultText);
		}
		final JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("CANCEL");
		// Start enabled only when the default text is already non-blank
		okButton.setEnabled(defaultText != null && !defaultText.trim().isEmpty());

		// Keep the OK button in sync with the input field content
		inputField.getDocument().addDocumentListener(new DocumentListener() {
		    @Override
		    public void insertUpdate(DocumentEvent e) {
		        toggleOkButton();
		    }

		    @Override
		    public void removeUpdate(DocumentEvent e) {
		        toggleOkButton();
		    }

		    @Override
		    public void changedUpdate(DocumentEvent e) {
		        toggleOkButton();
		    }

		    private void toggleOkButton() {
		        // Enable the OK button if the inputField has non-whitespace text, disable otherwise
		        String enteredText = inputField.getText();
		        okButton.setEnabled(!enteredText.trim().isEmpty());
		    }
		});	
		
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The frame's glass pane is hidden before removeBlur is called. After that the
				// entered text, which OK guarantees is non-blank, goes to the callback.
				jframe.getGlassPane().setVisible(false);
				scatutils.removeBlur(jframe, blurPanel);
				String enteredText = inputField.getText();
				callback.accept(enteredText);
				// Close the input dialog after executing the callback
				dialog.dispose();
			}
		});
		
		// Closing the window from its title bar removes the blur and disposes the dialog without
		// calling the callback, unlike Cancel, which reports null.
		dialog.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				scatutils.removeBlur(jframe, blurPanel);
				dialog.dispose();
			}
		});
		
		// Add KeyListener to handle Enter key press for JDialog
		dialog.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyPressed(KeyEvent e) {
		        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		            okButton.doClick();
		        }
		    }
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scatutils.removeBlur(jframe, blurPanel);
				callback.accept(null);
				// Close the input dialog
				dialog.dispose();
			}
		});

		dialog.add(label);
		dialog.add(inputField);
		dialog.add(okButton);
		dialog.add(cancelButton);

		dialog.setVisible(true);
	}

	/**
	 * 
	 * Application-wide choice between two buttons; the callback receives "btn1"
	 * or "btn2"
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe (JFrame)
	 * @param title  (String)
	 * @param prompt (String)
	 */
	public final static void confirmWithDual(final JFrame jframe, String title, String prompt, String btn1_text, 
			String btn2_text, Consumer<String> callback, int w, int h) {
		// Deferred to the event dispatch thread like confirmWithInput. It dims the frame with its
		// own glass pane and reports "btn1" or "btn2", never the button captions. No other outcome
		// reaches the callback.
		SwingUtilities.invokeLater(() -> {
		    // Create a semi-transparent JPanel to use as the blurry background
		    final JPanel blurPanel = new JPanel();
		    blurPanel.setBackground(new Color(0, 0, 0, 150)); // Set a semi-transparent background color
		    blurPanel.setBounds(0, 0, jframe.getWidth(), jframe.getHeight()); // Set the size of the blurry panel
		    jframe.add(blurPanel); // Add the blurry panel to the main frame
	
		    jframe.setGlassPane(blurPanel);
		    jframe.getGlassPane().setVisible(true);
	
		    JDialog dialog = new JDialog(jframe, title, true);
		    dialog.setTitle(title);
		    dialog.setSize(w, h);
		    dialog.setLayout(new FlowLayout());
		    dialog.setLocationRelativeTo(jframe);
	
		    JLabel label = new JLabel(prompt);
		    JButton btn1 = new JButton(btn1_text);
		    JButton btn2 = new JButton(btn2_text);
	
		    btn1.setEnabled(true);
	
		    btn1.setEnabled(true);	    
	
		    btn1.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
					// The dimming is hidden before the callback runs, so the callback works on an
					// undimmed frame. The dialog is disposed afterwards.
					jframe.getGlassPane().setVisible(false);
					blurPanel.setVisible(false);
		            // Report the chosen button to the callback
		            callback.accept("btn1");
	
		            // Close the dialog after executing the callback
		            dialog.dispose();
		        }
		    });
	
		    btn2.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
					jframe.getGlassPane().setVisible(false);
					blurPanel.setVisible(false);
		            // Report the chosen button to the callback
		            callback.accept("btn2");
	
		            // Close the dialog after executing the callback
		            dialog.dispose();
		        }
		    });
	
		    dialog.add(label);
		    dialog.add(btn1);
		    dialog.add(btn2);
	
		    dialog.setVisible(true);
		});
	}

	/**
	 * Short form: a null anchor and zero geometry select the defaults, a 500x200 dialog placed
	 * relative to jframe.
	 */
	public final static JDialog info(JFrame jframe, String title, String msg) {
		return info(jframe, title, msg, null, 0,0,0,0);
	}

	/**
	 * Short form of warn with the same defaults as info: 500x200, placed relative to jframe.
	 */
	public final static JDialog warn(JFrame jframe, String title, String msg) {
		return warn(jframe, title, msg, null, 0,0,0,0);
	}

	/**
	 * Modal warning that shows msg as HTML styled by the css/p2pchat.css stylesheet. It returns
	 * only after the dialog has closed.
	 */
	public final static JDialog warn(JFrame jframe, String title, String msg, Component relativeTo, int x, int y, int w,
			int h) {
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18, ANNEColors.COLOR_RED);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		final JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		if (relativeTo != null) {
			dialog.setLocationRelativeTo(relativeTo);
		} else {
			dialog.setLocationRelativeTo(jframe);
		}
		// The default 500x200 applies when either w or h is zero. For example, w=600,h=0 still
		// gives 500x200.
		if (w != 0 && h != 0) {
			dialog.setSize(w, h);
		} else {
			dialog.setSize(500, 200);
		}
		// An explicit position is used only when both coordinates are non-zero. So x=0,y=50 keeps
		// the relative placement above.
		if (x != 0 && y != 0) {
			dialog.setLocation(x, y);
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		dialog.getRootPane().setBackground(ANNEColors.COLOR_BLACK);
		dialog.getRootPane().setForeground(ANNEColors.COLOR_RED);

		JEditorPane messagesTextArea = new JEditorPane();
		messagesTextArea.setEditable(false);
		messagesTextArea.setFont(new Font("Arial", Font.PLAIN, 16));
		messagesTextArea.setContentType("text/html");
		messagesTextArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		messagesTextArea.setOpaque(false);

		// Wrap the message in an HTML body
		String htmlContent = "<html><head><style>body { word-wrap: break-word; }</style></head><body>" + msg
				+ "</body></html>";
		messagesTextArea.setText(htmlContent);

		// Load the CSS file from resources
		URL cssFileUrl = NetworkParametersAnneBase.getInstance().getClass().getClassLoader()
				.getResource("css/p2pchat.css");

		// Apply the stylesheet to the document
		HTMLDocument doc = (HTMLDocument) messagesTextArea.getDocument();
		doc.getStyleSheet().importStyleSheet(cssFileUrl);

		JScrollPane sp = new JScrollPane(messagesTextArea);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		dialog.add(sp, BorderLayout.CENTER);
		swingutils.removeBorder(sp);

		// Close the dialog on ENTER
		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes ENTER close the dialog wherever focus is inside it, not
		// only in the editor pane.
		messagesTextArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "closeDialog");
		messagesTextArea.getActionMap().put("closeDialog", closeAction);

		// Modal, so this returns only after the dialog is closed. The returned dialog is no longer
		// showing.
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Popup a warning dialogue with an export button
	 * 
	 * @param jframe
	 * @param title
	 * @param msg
	 * @param jsonGoodies
	 * @param csvGoodies
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return the dialog
	 */
	public final static JDialog warn_with_save(JFrame jframe, String title, String msg, JsonObject jsonGoodies,
			JsonObject csvGoodies, int x, int y, int w, int h) {
		// Same HTML warning as warn, but the message pane sits in the north region without a
		// scroll pane, above a row of export buttons.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18, ANNEColors.COLOR_RED);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		final JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		dialog.setLocationRelativeTo(jframe);
		if (w != 0 && h != 0) {
			dialog.setSize(w, h);
		} else {
			dialog.setSize(500, 200);
		}
		if (x != 0 && y != 0) {
			dialog.setLocation(x, y);
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		dialog.getRootPane().setBackground(ANNEColors.COLOR_BLACK);
		dialog.getRootPane().setForeground(ANNEColors.COLOR_RED);

		JEditorPane messagesTextArea = new JEditorPane();
		messagesTextArea.setEditable(false);
		messagesTextArea.setFont(new Font("Arial", Font.PLAIN, 16));
		messagesTextArea.setContentType("text/html");
		messagesTextArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		messagesTextArea.setOpaque(false);

		// Wrap the message in an HTML body
		String htmlContent = "<html><head><style>body { word-wrap: break-word; }</style></head><body>" + msg
				+ "</body></html>";
		messagesTextArea.setText(htmlContent);

		// Load the CSS file from resources
		URL cssFileUrl = NetworkParametersAnneBase.getInstance().getClass().getClassLoader()
				.getResource("css/p2pchat.css");

		// Apply the stylesheet to the document
		HTMLDocument doc = (HTMLDocument) messagesTextArea.getDocument();
		doc.getStyleSheet().importStyleSheet(cssFileUrl);

		// The content pane uses BorderLayout, so the button panel added below without a constraint
		// goes to the center region.
		dialog.add(messagesTextArea, BorderLayout.NORTH);

		JPanel btns = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton exportToJson = new JButton("export json");
		exportToJson.setBackground(ANNEColors.COLOR_YELLOW);
		exportToJson.setForeground(ANNEColors.COLOR_BLACK);
		exportToJson.setFont(new Font("Arial", Font.PLAIN, 20));
		exportToJson.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes the JSON to a2aFileChooser.saveLocalJson while the dialog stays open. The
				// user can export and still read the message.
				a2aFileChooser.saveLocalJson(jsonGoodies);
			}
		});
		btns.add(exportToJson);

		JButton exportToCsv = new JButton("export csv");
		exportToCsv.setBackground(ANNEColors.COLOR_WHITESMOKE);
		exportToCsv.setForeground(ANNEColors.COLOR_BLUE);
		exportToCsv.setFont(new Font("Arial", Font.PLAIN, 20));
		exportToCsv.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				a2aFileChooser.saveLocalCSV(csvGoodies);
			}
		});
		btns.add(exportToCsv);
		// The CSV button is built and wired but hidden, so only the JSON export is shown.
		exportToCsv.setVisible(false);
		dialog.add(btns);

		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		messagesTextArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "closeDialog");
		messagesTextArea.getActionMap().put("closeDialog", closeAction);

		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * For a json object, popup a dialog showing it pretty-printed, optionally with
	 * an export button
	 */
	public final static JDialog popup_json(JFrame jframe, String title, JsonObject goodies, int x, int y, int w, int h,
			Boolean bDOEXPORTBTN) {
		// Shows goodies as pretty-printed JSON inside pre tags. An export-to-JSON row is added
		// only when bDOEXPORTBTN is true.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.FILE_ARCHIVE_O, 18, ANNEColors.COLOR_YELLOW);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		final JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		dialog.setLocationRelativeTo(jframe);
		if (w != 0 && h != 0) {
			dialog.setSize(w, h);
		} else {
			w = 500;
			h = 200;
			dialog.setSize(500, 200);
		}
		if (x != 0 && y != 0) {
			dialog.setLocation(x, y);
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		dialog.getRootPane().setBackground(ANNEColors.COLOR_BLACK);
		dialog.getRootPane().setForeground(ANNEColors.COLOR_YELLOW);

		// Convert the JSON object to a pretty-printed string
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// The text is escaped before it is placed in the HTML. Keys or values containing <, > or &
		// therefore appear literally instead of being parsed as tags.
		String prettyJson = gson.toJson(goodies);

		JEditorPane messagesTextArea = new JEditorPane();
		messagesTextArea.setFont(new Font("Arial", Font.PLAIN, 11));
		messagesTextArea.setEditable(false);
		messagesTextArea.setContentType("text/html");
		messagesTextArea.setText("<html><body><pre>" + escapeHtml(prettyJson) + "</pre></body></html>");

		JScrollPane spX = new JScrollPane(messagesTextArea);
		spX.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		spX.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		dialog.add(spX, BorderLayout.CENTER);
		swingutils.removeBorder(spX);
		// bDOEXPORTBTN is a Boolean that is unboxed here, so passing null throws
		// NullPointerException.
		if (bDOEXPORTBTN) {
			JPanel btns = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JButton exportToJSON = new JButton("export json");
			exportToJSON.setBackground(ANNEColors.COLOR_YELLOW);
			exportToJSON.setForeground(ANNEColors.COLOR_BLACK);
			exportToJSON.setFont(new Font("Arial", Font.PLAIN, 20));
			exportToJSON.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Exports the same object that is displayed, not the pretty-printed text.
					a2aFileChooser.saveLocalJson(goodies);
				}
			});
			btns.add(exportToJSON);
			dialog.add(btns, BorderLayout.SOUTH);
		}

		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		messagesTextArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "closeDialog");
		messagesTextArea.getActionMap().put("closeDialog", closeAction);

		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * FOR A json object, popup a dialog with an export button
	 * 
	 * @param jframe
	 * @param title
	 * @param goodies
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return the dialog
	 */
	public final static JDialog json_pretty_with_save(JFrame jframe, String title, JsonObject goodies, int x, int y,
			int w, int h) {
		// Like popup_json with export enabled, but always adds the button row and keeps the
		// editor's default font. The CSV export beside the JSON one is built but hidden.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.FILE_ARCHIVE_O, 18, ANNEColors.COLOR_YELLOW);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		final JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		dialog.setLocationRelativeTo(jframe);
		if (w != 0 && h != 0) {
			dialog.setSize(w, h);
		} else {
			w = 500;
			h = 200;
			dialog.setSize(500, 200);
		}
		if (x != 0 && y != 0) {
			dialog.setLocation(x, y);
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		dialog.getRootPane().setBackground(ANNEColors.COLOR_BLACK);
		dialog.getRootPane().setForeground(ANNEColors.COLOR_YELLOW);

		// Convert the JSON object to a pretty-printed string
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String prettyJson = gson.toJson(goodies);

		JEditorPane messagesTextArea = new JEditorPane();
		messagesTextArea.setEditable(false);
		messagesTextArea.setContentType("text/html");
		messagesTextArea.setText("<html><body><pre>" + escapeHtml(prettyJson) + "</pre></body></html>");

		JScrollPane spX = new JScrollPane(messagesTextArea);
		spX.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		spX.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		dialog.add(spX, BorderLayout.CENTER);
		swingutils.removeBorder(spX);

		JPanel btns = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton exportToJSON = new JButton("export json");
		exportToJSON.setBackground(ANNEColors.COLOR_YELLOW);
		exportToJSON.setForeground(ANNEColors.COLOR_BLACK);
		exportToJSON.setFont(new Font("Arial", Font.PLAIN, 20));
		exportToJSON.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				a2aFileChooser.saveLocalJson(goodies);
			}
		});
		btns.add(exportToJSON);

		JButton exportToCSV = new JButton("export csv");
		exportToCSV.setBackground(ANNEColors.COLOR_BLUE);
		exportToCSV.setForeground(ANNEColors.COLOR_WHITESMOKE);
		exportToCSV.setFont(new Font("Arial", Font.PLAIN, 20));
		exportToCSV.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The CSV export receives the same JsonObject as the JSON export.
				a2aFileChooser.saveLocalCSV(goodies);
			}
		});
		btns.add(exportToCSV);
		exportToCSV.setVisible(false);
		dialog.add(btns, BorderLayout.SOUTH);

		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		messagesTextArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "closeDialog");
		messagesTextArea.getActionMap().put("closeDialog", closeAction);

		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * & is replaced first so that the entities added later are not escaped twice. For example,
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null str throws NullPointerException.
	 */
	public static String escapeHtml(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Application-wide info
	 * <p>
	 * availability: anywhere
	 * 
	 * @param jframe (JFrame)
	 * @param title  (String)
	 * @param msg    (String)
	 */
	public final static JDialog info(JFrame jframe, String title, String msg, Component relativeTo, int x, int y, int w,
			int h) {
		// Same HTML dialog as warn, but with an info icon and the root pane colours left
		// unchanged. The dialog is placed relative to jframe.
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.INFO_CIRCLE, 18, ANNEColors.COLOR_WHITESMOKE);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		if (relativeTo != null) {
			dialog.setLocationRelativeTo(jframe);
		} else {
			dialog.setLocationRelativeTo(jframe);
		}
		// Same geometry rules as warn: a zero w or h means 500x200, and x and y must both be
		// non-zero to be used.
		if (w != 0 && h != 0) {
			dialog.setSize(w, h);
		} else {
			dialog.setSize(500, 200);
		}
		if (x != 0 && y != 0) {
			dialog.setLocation(x, y);
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});

		JEditorPane messagesTextArea = new JEditorPane();
		messagesTextArea.setEditable(false);
		messagesTextArea.setFont(new Font("Arial", Font.PLAIN, 16));
		messagesTextArea.setContentType("text/html");
		messagesTextArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		messagesTextArea.setOpaque(false);

		// Wrap the message in an HTML body
		String htmlContent = "<html><head><style>body { word-wrap: break-word; }</style></head><body>" + msg
				+ "</body></html>";
		messagesTextArea.setText(htmlContent);

		// Load the CSS file from resources
		URL cssFileUrl = NetworkParametersAnneBase.getInstance().getClass().getClassLoader()
				.getResource("css/p2pchat.css");

		// Apply the stylesheet to the document
		HTMLDocument doc = (HTMLDocument) messagesTextArea.getDocument();
		doc.getStyleSheet().importStyleSheet(cssFileUrl);

		JScrollPane sp = new JScrollPane(messagesTextArea);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		dialog.add(sp, BorderLayout.CENTER);
		swingutils.removeBorder(sp);

		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		messagesTextArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "closeDialog");
		messagesTextArea.getActionMap().put("closeDialog", closeAction);

		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Plain-text variant: msg goes into a JTextArea that wraps at word boundaries. w and h are
	 * Integer and are unboxed, so null sizes throw. An optional extra label is added after the
	 * text area.
	 */
	public final static void info(JFrame jframe, String title, String msg, Integer w, Integer h, JLabel extra) {
		Icon okayicon = IconFontSwing.buildIcon(FontAwesome.INFO_CIRCLE, 18, ANNEColors.COLOR_WHITESMOKE);
		// Convert Icon to Image
		Image iconImage = ((ImageIcon) okayicon).getImage();
		JDialog dialog = new JDialog(jframe, title, true);
		dialog.setIconImage(iconImage); // Set the window icon
		dialog.setSize(w, h);
		dialog.setLocationRelativeTo(jframe);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		JTextArea popupMsgArea = new JTextArea(msg);
		popupMsgArea.setLineWrap(true);
		popupMsgArea.setWrapStyleWord(true);
		dialog.add(popupMsgArea);
		if (extra != null) {
			dialog.add(extra);
		}
		dialog.setSize(w, h);
		dialog.setLocationRelativeTo(jframe);
		dialog.setVisible(true);
	}

	/**
	 * The parameters arrive as h, w but are passed to setSize as (w, h). Callers must give the
	 * height first.
	 */
	public final static void showSimpleDialogue(JFrame jframe, String title, String msg, int h, int w) {
		JDialog dialog = new JDialog(jframe, title, true);
		dialog.setSize(w, h);
		dialog.setLocationRelativeTo(jframe);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		// The message is plain text that wraps at word boundaries, with no HTML or escaping.
		JTextArea popupMsgArea = new JTextArea(msg);
		popupMsgArea.setLineWrap(true);
		popupMsgArea.setWrapStyleWord(true);
		dialog.add(popupMsgArea);
		dialog.setVisible(true);
	}

	/**
	 * Used by addInfoBtn with 300x200 and no extra label. It is a modal plain-text dialog centred
	 * on jframe that blocks until closed.
	 */
	public final static void showDialogue(JFrame jframe, String title, String msg, Integer w, Integer h, JLabel extra) {
		JDialog dialog = new JDialog(jframe, title, true);
		dialog.setSize(w, h);
		dialog.setLocationRelativeTo(jframe);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		JTextArea popupMsgArea = new JTextArea(msg);
		popupMsgArea.setLineWrap(true);
		popupMsgArea.setWrapStyleWord(true);
		dialog.add(popupMsgArea);
		// The extra label is added to the content pane only when one is given.
		if (extra != null) {
			dialog.add(extra);
		}
		dialog.setSize(w, h);
		dialog.setLocationRelativeTo(jframe);
		dialog.setVisible(true);
	}

}
