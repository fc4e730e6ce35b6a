/*
 * Holds one Swing text field for entering an amount and hands it, with the caller's callback, to
 * an AnnecoinJInputUpdater that keeps the minimum and maximum bounds. The amount is read back by
 * parsing the trimmed text into annies.
 */
package anne.AnneWallet;

import anne.gui.AmountParser;
import anne.gui.AnnecoinJInputUpdater;
import anne.peer.ANNEColors;

import java.awt.Font;
import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class AnnecoinJInput
{
	public JTextField textField = null;
	private AnnecoinJInputUpdater au = null;
	
	public AnnecoinJInput(Consumer<Boolean> callback)
	{
		textField = new JTextField(20);
		textField.setForeground(ANNEColors.COLOR_BLACK);
		textField.setFont(new Font("Monospace",Font.BOLD, 14));
		au = new AnnecoinJInputUpdater(textField, callback);
		
	}
	
	public Long getAmountANNIES()
	{
		final String amountText = textField.getText().trim();
		return AmountParser.parseToAnnies(amountText);
	}	

	public void updateMinAnnies(Long minvalueannies)
	{
		au.updateMinAnnies(minvalueannies);
	}
	
	public void updateMaxAnnies(Long maxvalueannies)
	{
		au.updateMaxAnnies(maxvalueannies);
	}
	
	/**
	 * Sets the bounds to a maximum of 0 and a minimum of 1, clears the text, then puts back the
	 * look-and-feel default border and background.
	 */
	public void resetOnSwitch()
	{
		au.updateMaxAnnies(0L);
		au.updateMinAnnies(1L);
		au.resetTextField();
		
		textField.setBorder(UIManager.getBorder("TextField.border"));
		textField.setBackground(UIManager.getColor("TextField.background"));			
		textField.repaint();
	}
	
	/**
	 * Caps the maximum at the account's spendable-now amount and then gives the field focus.
	 */
	public void reInit(WalletAcct wa)
	{
		au.updateMaxAnnies(wa.getSpendableNowAnnies());
		textField.requestFocusInWindow();
	}
}
