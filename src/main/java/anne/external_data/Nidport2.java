/*
 * Holds a node id and an optional port parsed from "nid:port" text or built from a numeric id.
 * Each is kept both as text and as a number. It can fetch the account's public key and format the
 * pair back to "nid:port", falling back to a default port.
 */
package anne.external_data;

import anne.utils.Conversions;

import brs.Account;

public class Nidport2 {
	public String nidstr = null;
	public String portstr = null;
	
	public Long nid = null;
	public Integer port = null;
	
	public byte[] publicKey = null;

	/**
	 * Leaves publicKey unchanged when there is no nid or no account for it.
	 */
	public void loadPublicKey() {
		if (this.nid == null) {
			return;
		}
		
		Account acct = Account.getAccount(nid);
		if (acct == null) {
			return;
		}
		
		publicKey = acct.getPublicKey();
	}
	
	public Nidport2(Long host_nid) {
		nid = host_nid;
		nidstr = Conversions.getUnsignedString(nid);
	}
	
	/**
	 * "12345:9116" gives nid parsed from "12345" and port 9116. "12345" alone leaves port and
	 * portstr null. Null or empty input leaves every field null.
	 */
	public Nidport2(String hostNid) {
		
		if (hostNid == null || hostNid.isEmpty()) { 
			System.out.print("NID PORT NULL"); 
			return;
		}
		
		String[] nidport = hostNid.split(":");
		
		this.nidstr = nidport[0].trim();
		this.nid = Conversions.getSignedLong(nidstr);
		if (nidport.length > 1) {
			this.portstr = nidport[1].trim();
			// "null", 0 or unparsable text gives a null port, but portstr keeps the original text.
			if (portstr.equals("null")) {
				this.port = null;
			} else {
				try {
					this.port = Integer.parseInt(portstr);
				} catch (Exception e) {
				}
			}
			
			if (this.port != null && this.port == 0) {
				this.port = null;
			}
			
		} else {
			this.nidstr = nidport[0].trim();
			this.nid = Conversions.getSignedLong(nidstr);
			
		}
	}

	/**
	 * Yields "nid:null" when no port text was given.
	 */
	public String getNidPortStr() {
		return nidstr + ":" + portstr;
	}
	
	/**
	 * If port is set, portstr is used. Otherwise defaultPort is used, or "9116" if that is also
	 * null.
	 */
	public String getNidPortStr(String defaultPort) {
		if (port == null) {
			if (defaultPort != null) {
				return nidstr + ":" + defaultPort;
			}
			
			return nidstr + ":" + "9116";
		}
		return nidstr + ":" + portstr;
	}
	
	public void setPort(int defaultP2pPort) {
		this.port = defaultP2pPort;
		this.portstr = port + "";
	}
	
}
