/*
 * The wallet window the main window opens over itself: the accounts this node can spend from
 * (its own, and those added with a seed and pin), the chosen one's balance, a form to send
 * annecoin, and a list of what happened to them (payments coming in, identities confirmed). The
 * node pushes in the mode, the next block estimate and each new block. One wallet at a time:
 * instance is the open one.
 */
package anne.AnneWallet;

import anne.ANNE;
import anne.ANNEGUI;
import anne.gui.AmountParser;
import anne.gui.GUI_PREFS;
import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.utils.Conversions;

import brs.Account;
import brs.Transaction;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ANNEWallet extends JFrame {
	public static ANNEWallet instance = null;
	/** The network's lowest fee for a payment. */
	public static final long FEE_ANNIES = 100L;

	private final ANNEGUI annegui;
	private final JComboBox<String> accounts = new JComboBox<String>();
	private final JLabel balanceLbl = label("", 22, ANNEColors.COLOR_GREEN);
	private final JLabel spendableLbl = label("", 13, ANNEColors.COLOR_WHITESMOKE);
	private final JLabel modeLbl = label("", 13, ANNEColors.COLOR_YELLOW);
	private final JLabel estLbl = label("", 13, ANNEColors.COLOR_TEIL);
	private final JLabel heightLbl = label("", 13, ANNEColors.COLOR_WHITESMOKE);
	private final JTextField recipient = new JTextField(22);
	private final JPasswordField pin = new JPasswordField(10);
	private final JButton sendBtn = new JButton("send");
	private final DefaultListModel<String> events = new DefaultListModel<String>();
	private AnnecoinJInput amount = null;

	public ANNEWallet(ANNEGUI annegui, int w, int h, int x, int y) {
		this.annegui = annegui;
		instance = this;
		setTitle("ANNE wallet");
		setBounds(x, y, w, h);
		getContentPane().setBackground(ANNEColors.COLOR_MATTE);
		setLayout(new BorderLayout(8, 8));

		JPanel top = new JPanel(new GridLayout(3, 2, 8, 4));
		top.setBackground(ANNEColors.COLOR_BLACK);
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JButton addAcct = new JButton("add account");
		addAcct.addActionListener(e -> addAccount());
		JPanel acctRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		acctRow.setOpaque(false);
		acctRow.add(accounts);
		acctRow.add(addAcct);
		top.add(acctRow);
		top.add(modeLbl);
		top.add(balanceLbl);
		top.add(estLbl);
		top.add(spendableLbl);
		top.add(heightLbl);
		add(top, BorderLayout.PAGE_START);

		amount = new AnnecoinJInput(ok -> sendBtn.setEnabled(ok));
		JPanel send = new JPanel(new FlowLayout(FlowLayout.LEFT));
		send.setBackground(ANNEColors.COLOR_MATTE);
		send.add(label("to nid", 13, ANNEColors.COLOR_WHITESMOKE));
		send.add(recipient);
		send.add(label("annecoin", 13, ANNEColors.COLOR_WHITESMOKE));
		send.add(amount.textField);
		send.add(label("pin", 13, ANNEColors.COLOR_WHITESMOKE));
		send.add(pin);
		sendBtn.setEnabled(false);
		sendBtn.addActionListener(e -> send());
		send.add(sendBtn);
		add(send, BorderLayout.CENTER);

		JList<String> list = new JList<String>(events);
		list.setBackground(ANNEColors.COLOR_BLACK);
		list.setForeground(ANNEColors.COLOR_WHITESMOKE);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new java.awt.Dimension(w, h / 2));
		add(sp, BorderLayout.PAGE_END);

		accounts.addActionListener(e -> refresh());
	}

	private static JLabel label(String text, int size, java.awt.Color color) {
		JLabel l = new JLabel(text);
		l.setFont(new Font("Arial", Font.BOLD, size));
		l.setForeground(color);
		return l;
	}

	/** Fills the accounts (the node's first) once the window is shown. */
	public void init() {
		accounts.removeAllItems();
		if (ANNE.annode_nid != null) {
			accounts.addItem(Conversions.getUnsignedString(ANNE.annode_nid));
		}
		for (String key : GUI_PREFS.getPrefKeysStartingWith(WalletAcct.ESEED_PREF)) {
			accounts.addItem(key.substring(WalletAcct.ESEED_PREF.length()));
		}
		if (annegui != null) {
			heightLbl.setText("block " + annegui.getBlockHeight());
		}
		refresh();
	}

	private WalletAcct active() {
		String nidstr = (String) accounts.getSelectedItem();
		return nidstr == null ? null : new WalletAcct(Conversions.getSignedLong(nidstr));
	}

	private boolean isOurs(Long nid) {
		if (nid == null) { return false; }
		for (int i = 0; i < accounts.getItemCount(); i++) {
			if (Conversions.getSignedLong(accounts.getItemAt(i)).equals(nid)) { return true; }
		}
		return false;
	}

	private static String anne(long annies) {
		return String.format("%d.%02d", annies / AmountParser.ANNIES_PER_ANNECOIN, Math.abs(annies % AmountParser.ANNIES_PER_ANNECOIN));
	}

	private void refresh() {
		WalletAcct wa = active();
		if (wa == null) {
			balanceLbl.setText("no account");
			spendableLbl.setText("");
			return;
		}
		Account acct = wa.getAcct();
		balanceLbl.setText((acct == null ? "0.00" : anne(acct.getBalanceANNIES())) + " ANNE");
		spendableLbl.setText("spendable now " + anne(wa.getSpendableNowAnnies()));
		pin.setEnabled(!wa.nid.equals(ANNE.annode_nid));
		amount.reInit(wa);
	}

	private void event(String msg) {
		events.add(0, new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + msg);
	}

	/** Adds an account by its seed: the seed is kept only encrypted with the pin given. */
	private void addAccount() {
		JPasswordField seedField = new JPasswordField(30);
		JPasswordField pinField = new JPasswordField(10);
		JPanel p = new JPanel(new GridLayout(4, 1));
		p.add(new JLabel("seed"));
		p.add(seedField);
		p.add(new JLabel("pin"));
		p.add(pinField);
		if (JOptionPane.showConfirmDialog(this, p, "add account", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) { return; }
		String seed = new String(seedField.getPassword());
		String pinStr = new String(pinField.getPassword());
		if (seed.length() < 32 || pinStr.isEmpty()) {
			JOptionPane.showMessageDialog(this, "a seed of at least 32 chars and a pin are needed");
			return;
		}
		Long nid = Conversions.getSignedLong(AnneCrypto.getInstance().getAddressFromPassphrase(seed).getID());
		WalletAcct.saveESEED(nid, NetworkParametersAnneBase.getInstance().encryptEphemeralOS_data(pinStr, seed));
		init();
		accounts.setSelectedItem(Conversions.getUnsignedString(nid));
	}

	private void send() {
		WalletAcct wa = active();
		Long to = Conversions.getSignedLong(recipient.getText().trim());
		Long annies = amount.getAmountANNIES();
		if (wa == null || wa.getAcct() == null || to == null || annies == null) {
			event("send: need an account with funds, a recipient nid and an amount");
			return;
		}
		sendBtn.setEnabled(false);
		boolean usePrimary = wa.nid.equals(ANNE.annode_nid);
		String pinStr = new String(pin.getPassword());
		new Thread(() -> {
			ANNODE_TRANSACTIONS at = new ANNODE_TRANSACTIONS();
			Transaction tx = at.sendAnne(wa.getAcct(), to, annies, FEE_ANNIES, null, null, null);
			JsonObject result = tx == null ? null : at.signAndSendTX(usePrimary, wa, pinStr, tx, false);
			SwingUtilities.invokeLater(() -> {
				if (result == null || result.has("error")) {
					event("send failed: " + (result == null ? "no transaction" : result.get("error").getAsString()));
				} else {
					event("sent " + anne(annies) + " to " + Conversions.getUnsignedString(to));
					amount.resetOnSwitch();
				}
				refresh();
			});
		}).start();
	}

	public static void updateMode(String mode) {
		ANNEWallet w = instance;
		if (w == null) { return; }
		SwingUtilities.invokeLater(() -> w.modeLbl.setText(mode));
	}

	public void updateEst(String est) {
		SwingUtilities.invokeLater(() -> estLbl.setText(est.isEmpty() ? "" : "next block " + est));
	}

	public void inbound_newblock(int h) {
		SwingUtilities.invokeLater(() -> {
			heightLbl.setText("block " + h);
			refresh();
		});
	}

	public void inbound_mempool_paymentTX(Long from_nid, Long to_a, Long annies) {
		if (!isOurs(to_a)) { return; }
		SwingUtilities.invokeLater(() -> event("incoming " + anne(annies) + " from " + Conversions.getUnsignedString(from_nid)
				+ " to " + Conversions.getUnsignedString(to_a) + " (unconfirmed)"));
	}

	public void inbound_confirmed_neuron_identity_neuron(Long from_nid) {
		if (!isOurs(from_nid)) { return; }
		SwingUtilities.invokeLater(() -> {
			event("identity neuron confirmed for " + Conversions.getUnsignedString(from_nid));
			refresh();
		});
	}
}
