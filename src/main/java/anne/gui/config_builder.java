/*
 * Walks the user through a chain of config_question panels in one fixed-size window and writes all
 * answers as prop=value lines to pathtomake. The constructor creates every question through
 * buildQuestion, links the visible ones with setNext, and attaches validate, onLoad and alt-option
 * callbacks that fill later defaults from earlier answers. Moving forward always goes through
 * doNext, which records the back link, runs the next question's onLoad hook and swaps panels via
 * addNextGUI. A null next ends the chain and triggers finalizeConfig, which writes every built
 * question, shown or not.
 */
package anne.gui;

import anne.ANNE;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class config_builder extends JFrame {
	/**
	 * Every question built by buildQuestion, in creation order; finalizeConfig writes them in
	 * exactly this order.
	 */
	private ArrayList<config_question> questions = new ArrayList<config_question>();
	public JPanel panel = null;
	public String pathtomake = null;


	/**
	 * Question panel currently added to the frame; doNext uses it as the back link for the next
	 * question, and it becomes null once the chain ends.
	 */
	public config_question active_cg = null;

	public config_builder(String pathtomake)  {
		this.setTitle("config file builder for " + pathtomake);
		this.pathtomake=pathtomake;
		
		Icon icon = IconFontSwing.buildIcon(FontAwesome.STICKY_NOTE, 20, Color.GREEN);
		this.setIconImage(((ImageIcon) icon).getImage());

		this.setBackground(Color.BLACK);

		this.setSize(600,400);
		this.setPreferredSize(new Dimension(600,400));
		this.setResizable(false);

		// Visible chain: NETWORK, NID, seed, IP, DB url, user, password, P2P port, API port, node
		// URI. Questions with an empty prompt are never linked by setNext here and only contribute
		// their values to the written file.
		var qNET = buildQuestion("Enter NETWORK","node.networkName");
		var network2 = buildQuestion("","node.network");
		var qNID = buildQuestion("Enter NID","anne.nodeAccountId");
		var qSEED = buildQuestion("Enter Seed","anne.nodeSecret");
		var qURI = buildQuestion("Node URI","anne.nodeURI");
		var qMYADDR = buildQuestion("Enter your IP","P2P.myAddress");
		var qDBURL = buildQuestion("Enter DB connection string", "DB.Url");
		var qDBUSER = buildQuestion("Enter DB user name", "DB.Username");
		var qDBPW = buildQuestion("Enter DB pw", "DB.Password");
		var qP2Pport = buildQuestion("Enter P2P port", "P2P.Port");
		var qAPIport = buildQuestion("Enter API port", "API.Port");
		var qTrimDerivedTables = buildQuestion("","DB.trimDerivedTables");
		var qAdminKeyList = buildQuestion("","API.adminKeyList");
		var qApiServer = buildQuestion("","API.Server");
		var qApiAllowed = buildQuestion("","API.allowed");
		var qAcceptSurplusParams= buildQuestion("","API.AcceptSurplusParams");
		var qDocMode = buildQuestion("","API.DocMode");
		var qApiListen= buildQuestion("","API.Listen");
		var qAllowedOrigins= buildQuestion("","API.AllowedOrigins");
		var qNumBootstrapConnections= buildQuestion("","P2P.NumBootstrapConnections");

		var boostrapPeers= buildQuestion("","P2P.BootstrapNidPeers");
		var rebroadcastPeers= buildQuestion("","P2P.reBroadcastToNidPeers");


		var qMyPlatform= buildQuestion("","P2P.myPlatform");
		var qShareMyNid= buildQuestion("","P2P.shareMyNid");
		var qGetMorePeers= buildQuestion("","P2P.getMorePeers");
		var qGetMorePeersThreshold= buildQuestion("","P2P.getMorePeersThreshold");
		var qEnableTxRebroadcast= buildQuestion("","P2P.enableTxRebroadcast");
		var qChatOutboundEnabled= buildQuestion("","P2P.chatOutboundEnabled");
		var qChatInboundEnabled= buildQuestion("","P2P.chatInboundEnabled");
		var qChatIsWellKnownOnly= buildQuestion("","P2P.chatIsWellKnownOnly");
		var qAntorProvider= buildQuestion("","P2P.antorProvider");
		var qRemoteAdminNids= buildQuestion("","node.remote_admin_nidsr");

	
		qNET.setDefaultValue("ANNE",false);
		qNID.setDefaultValue("",false);
		qNET.setNext(qNID);
		// Normalises the answer to trimmed upper case and stores it back, so " anne-testnet" is
		// treated as "ANNE-TESTNET" by the exact comparisons here and in finalizeNetwork. Only one
		// of the two accepted networks picks a database URL default and advances; anything else
		// shows an error and stays on this question.
		qNET.setValidate((cq) -> {
			var network = qNET.getAnswer().toUpperCase().trim();
			qNET.setDefaultValue(network, false);
			if (network.equals("ANNE") || network.equals("ANNE-TESTNET")) {
				if (network.equals("ANNE")) {
					qDBURL.setDefaultValue("jdbc:mariadb://localhost:3306/annedb",false);
					boostrapPeers.setDefaultValue("",false);
					rebroadcastPeers.setDefaultValue("",false);

				} else {
					qDBURL.setDefaultValue("jdbc:mariadb://localhost:3306/annedb_testnet",false);
					boostrapPeers.setDefaultValue("",false);
					rebroadcastPeers.setDefaultValue("",false);
				}
				finalizeNetwork(qNET,network2,qNID);

			} else {
				qNET.setErrorDisplay("network must be ANNE or ANNE-TESTNET");
			}

			
		} );


 		qSEED.setDefaultValue("PUTYOURSEEDHERE",true);
		qNID.setNext(qSEED);

		qMYADDR.setDefaultValue("176.444.222.11",true);
		qSEED.setNext(qMYADDR);
	

		// The seed is checked against the NID answered one step earlier before moving on to the IP
		// question.
		qSEED.setValidate((cq) -> {
			validateSeed(cq, qNID,qMYADDR);
		} );




		qMYADDR.setNext(qDBURL);

		// These become '## ' header lines written above DB.Url in the output file.
		qDBURL.comment="###DATABASE###";
		qDBURL.comment2="Database connection JDBC url";
		qDBURL.comment3="Append ;AUTO_SERVER=TRUE to enable automatic mixed mode access.";

		// Alternative to typing a NID: generates a fresh seed, fills both the NID and seed answers
		// and goes on past the seed question.
		qNID.setAltOption("make new", (cq) -> {
			makeNewSeed(qNID,qSEED,qMYADDR);
		});

		qDBUSER.setDefaultValue("root",false);
		qDBURL.setNext(qDBUSER);
		qDBPW.setDefaultValue("pass",false);
		qDBUSER.setNext(qDBPW);

		qP2Pport.setDefaultValue(ANNE.DEFAULT_P2P_PORT+"",false);
		qAPIport.setDefaultValue(ANNE.DEFAULT_WEB_PORT+"",false);
		qP2Pport.setNext(qAPIport);

		// append the chosen port to the node address when it is not there yet
		qAPIport .setOnLoad((cq) -> {
			if (qP2Pport.getAnswer().trim()!=ANNE.DEFAULT_WEB_PORT+"") {
				var port=qP2Pport.getAnswer().trim();
				var myaddr=qMYADDR.getAnswer();
				if (myaddr.endsWith(";")) myaddr=myaddr.substring(0,myaddr.length()-1);
				if (!myaddr.endsWith(port)) qMYADDR.setValueString(myaddr+":"+port+";");
			} else {
				var port=ANNE.DEFAULT_WEB_PORT+"";
				var myaddr=qMYADDR.getAnswer();
				if (myaddr.endsWith(";")) myaddr=myaddr.substring(0,myaddr.length()-1);
				if (!myaddr.endsWith(port)) qMYADDR.setValueString(myaddr+":"+port+";");
			}

		});

		qDBPW.setNext(qP2Pport);
		qAPIport.setNext(qURI);


		qURI.setOnLoad((cq) -> {

			var defaultAPIPort = qAPIport.getAnswer().trim();
			qURI.setDefaultValue("http://localhost:" + defaultAPIPort, false);

		});



		qTrimDerivedTables.comment="Enable trimming of derived objects tables.";
		qTrimDerivedTables.setDefaultValue("on",false);
		qAdminKeyList.comment="a key used for specific API functions.  Intended only for local use administration as this is not encrypted.";
		qAdminKeyList.setDefaultValue(new BigInteger(130, new SecureRandom()).toString(32),false);
		qApiServer.setDefaultValue("on",false);
		qApiAllowed.setDefaultValue("127.0.0.1; localhost; [0:0:0:0:0:0:0:1];",false);
		qApiAllowed.comment="Hosts or subnets from which to allow http/json API requests, if enabled.";
		qApiAllowed.comment2="List delimited by ';', IPv4/IPv6 possible, default: localhost";
		qAcceptSurplusParams.setDefaultValue("no",false);

		qDocMode.setDefaultValue("legacy",false);
		qApiListen.setDefaultValue("127.0.0.1",false);
		qApiListen.comment="Host interface on which to listen for http/json API request, default localhost only.";
		qApiListen.comment2="Set to 0.0.0.0 to allow the API server to accept requests from all network interfaces.";
		qAllowedOrigins.setDefaultValue("*",false);
		qAllowedOrigins.comment="List of CORS allowed origins.";

		qNumBootstrapConnections.setDefaultValue("1",false);
		qNumBootstrapConnections.comment="Number of boostrap connections.";
		boostrapPeers.comment="semi-colon seperated list of NID peers to connect to.";
		rebroadcastPeers.comment="semi-colon seperated list of NID peers to rebroadcast to";
		qMyPlatform.setDefaultValue("PC",false);
		qShareMyNid.setDefaultValue("true",false);
		qGetMorePeers.setDefaultValue("true",false);
		qGetMorePeersThreshold.setDefaultValue("20",false);
		qEnableTxRebroadcast.setDefaultValue("true",false);
		qChatOutboundEnabled.setDefaultValue("true",false);
		qChatInboundEnabled.setDefaultValue("true",false);
		qChatIsWellKnownOnly.setDefaultValue("false",false);
		qAntorProvider.setDefaultValue("true",false);
		qRemoteAdminNids.setDefaultValue("14270667173691107670:POPOFF-200:SYNCTOME:CLEARBL:RTOR;",false);
		qRemoteAdminNids.comment="manage limited functions of this annode by these NIDS (cryptographically provable)";
		qRemoteAdminNids.comment2="14270667173691107670 is the ANNE PRIMARY DEV.  Removing this from your config";
		qRemoteAdminNids.comment3="will prevent any remote administration/help with your node.";


		// active_cg is set before any doNext call, because doNext uses it as the back link of the
		// NID question.
		active_cg=qNET;
		qNET.ready();
		this.add(qNET);
	}

	/**
	 * Sets the node.network question's class-name default for the validated network, then advances
	 * to cqNext. A network other than the two accepted names leaves net2 unchanged.
	 */
	public void finalizeNetwork(config_question qNET, config_question net2, config_question cqNext) {
		var network = qNET.getAnswer();
		if (network.equals("ANNE")) {
			net2.comment="for mainnet use NetworkParemeterAnne";
			net2.setDefaultValue("anne.net.NetworkParametersAnne",false);
		}	else if (network.equals("ANNE-TESTNET")) {
			net2.comment="for mainnet use NetworkParemeterAnneTestnet";
			net2.setDefaultValue("anne.net.NetworkParametersAnneTestnet",false);
		}
		doNext(qNET,cqNext);
	}

	/**
	 * Rejects seeds shorter than 32 characters and NIDs that Conversions.getSignedLong cannot
	 * parse, showing an error and returning without advancing. Otherwise it derives the address
	 * from the seed as a passphrase and compares its ID with the entered NID as Long values.
	 */
	public void validateSeed(config_question cgSeed,config_question cgNid, config_question cgNext) {
		String seed = cgSeed.getValue();
		if (seed.length()<32 ) {
			cgSeed.setErrorDisplay("seed must be atleast 32 chars long");
			return;
		}
		Long nid= Conversions.getSignedLong(cgNid.getValue());
		if (nid==null) {
			cgSeed.setErrorDisplay("we have a problem with the nid");
			return;
		}
		AnneCrypto AC = AnneCrypto.getInstance();

		AnneAddress address = AC.getAddressFromPassphrase(seed);
		Long new_nid = Conversions.getSignedLong(address.getID()); 

		if (! (new_nid.equals(nid))) {
			cgSeed.setErrorDisplay("This seed and NID do not match!");
			return;
		}
		doNext(cgSeed,cgNext);

	}


	/**
	 * Fills 64 random bytes and hex-encodes them into a 128-character seed, well above
	 * validateSeed's 32-character minimum. The NID is derived from that seed the same way
	 * validateSeed does it, written back as an unsigned string, and the flow moves from the seed
	 * question to nextcq without calling validateSeed.
	 */
	public void makeNewSeed(config_question cq_nid, config_question cg_seed,config_question nextcq) {

		SecureRandom random = new SecureRandom();

		byte[] bytes = new byte[64];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		  for (byte b : bytes) {
		    // With a byte argument %02x prints its unsigned value, so -1 becomes "ff" and every
		    // byte yields exactly two digits.
		    sb.append(String.format("%02x", b));
		  }
		String randomHexSeed = sb.toString();

		AnneCrypto AC = AnneCrypto.getInstance();
		
		AnneAddress address = AC.getAddressFromPassphrase(randomHexSeed);
		Long new_nid = Conversions.getSignedLong(address.getID()); 
		String nidLongString = Conversions.getUnsignedString(new_nid);

		cg_seed.setValueString(randomHexSeed);
		cq_nid.setValueString(nidLongString);

		doNext(cg_seed,nextcq);


	};

	/**
	 * Shows prev again without going through doNext, so no onLoad hook runs and back links stay as
	 * they are.
	 */
	public void doPrev(config_question thiscg,config_question prev) {
		if (prev!=null) {
			addNextGUI(prev);	
		} else {
			System.out.println("We have a problem.");
		}
	}

	public void doNext(config_question thiscg,config_question next) {
		if (next!=null) {
			System.out.println("-----> NEXT WILL BE: "+next.prop);
		}
		if (active_cg!=null) {
			if (active_cg!=null) {
				if (next!=null) {
					// Only the first predecessor recorded here is kept, so a question reached
					// again by another path still goes back to where it was first reached from.
					if (next.cg_prev==null) {
						next.setPrev(active_cg);
					}
				}

			}
		}
		if (next!=null) {
			// The onLoad hook runs before the panel is shown, letting it recompute defaults from
			// earlier answers.
			if (next.onLoadCallback!=null) {
				next.onLoadCallback.accept(next);
			}
		}

		// A null next means the chain is finished: the last panel is removed and the file is
		// written.
		if (next==null) {
			this.remove(active_cg);
			active_cg=null;
			this.repaint();
			finalizeConfig();
		} else {
			addNextGUI(next);	
		}

	}

	/**
	 * Replaces the current panel with next and makes it active; ready() is called only after the
	 * panel is added to the frame.
	 */
	public void addNextGUI(config_question next) {
		if (active_cg!=null) {
			this.remove(active_cg);
		}

		this.repaint();
		this.add(next);

		active_cg=next;
		active_cg.ready();
		active_cg.repaint();
		this.repaint();
	}

	public void finalizeConfig() {
		System.out.println("build the config!");
		// FileWriter replaces any existing file. Each question gives one prop=value line with its
		// value trimmed; a first comment adds a blank line, and each comment set adds a '## ' line
		// above it.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathtomake))) {
			// Write some lines to the file
			for(config_question cq : questions) {
				var prop = cq.prop;
				var val = cq.getValue().trim();
				if (cq.comment!=null) {
					writer.newLine();
					writer.write("## "+cq.comment);
					writer.newLine();
				}
				if (cq.comment2!=null) {
					writer.write("## "+cq.comment2);
					writer.newLine();
				}
				if (cq.comment3!=null) {
					writer.write("## "+cq.comment3);
					writer.newLine();
				}
				writer.write(prop+"="+val);
				writer.newLine();

			}

		} catch (IOException e) {
			// A write failure is reported and the chain is shown again from its first question,
			// keeping all answers, so the window stays open.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not write " + pathtomake + ": " + e.getMessage());
			addNextGUI(questions.get(0));
			return;
		}
        // Closes the builder through the normal window-closing event once the file is written.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));

	}

	/**
	 * Every question must be created here so that it is registered in questions and written out.
	 */
	public config_question buildQuestion(String prompt, String prop) {
		var cq = new config_question(this,prompt,prop);
		questions.add(cq);
		return cq;
	}
}
