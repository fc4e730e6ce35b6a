/*
 * Looks up a domain's node list in DNS TXT records and returns it as MxNodes sorted by priority.
 * Each TXT string is split into key=value pairs, and only records with nid, ip and port are kept.
 * Any lookup failure leaves the list empty instead of throwing. A debug helper prints each node's
 * fields.
 */
package anne.external_data;

import anne.gui.MxNodes;
import anne.gui.amailHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class MXNodeDiscovery {
	
	public static MxNodes discoverMXNodes(String domain) {
		List<Map<String, String>> nodes = new ArrayList<>();
		// For example, domain "example.org" is queried as "_anne-mx.example.org".
		String recordName = "_anne-mx." + domain;
		
		DirContext ctx = null;
		try {
			Hashtable<String, String> env = new Hashtable<>();
			// Uses the JDK's JNDI DNS provider to fetch only TXT attributes.
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			
			ctx = new InitialDirContext(env);
			Attributes attrs = ctx.getAttributes(recordName, new String[]{"TXT"});
			Attribute txtAttr = attrs.get("TXT");
			
			if (txtAttr != null) {
				for (int i = 0; i < txtAttr.size(); i++) {
					String txtRecord = (String) txtAttr.get(i);

					// Strips quote characters that may surround the TXT text before parsing.
					txtRecord = txtRecord.replace("\"", "");
					
					Map<String, String> nodeConfig = parseTxtRecord(txtRecord);
					if (nodeConfig != null) {
						nodes.add(nodeConfig);
					}
				}
			}
		} catch (Exception e) {
			// A missing record or resolver error is only printed; the method still returns an
			// MxNodes holding whatever was parsed before the failure.
			e.printStackTrace();
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Sorts by ascending priority, and a node without a priority counts as 99. A non-numeric
		// priority throws NumberFormatException here, outside the try.
		nodes.sort(Comparator.comparingInt(m -> Integer.parseInt(m.getOrDefault("priority", "99"))));
		
		return (new MxNodes(nodes));
	}
	
	/**
	 * Prints the MX nodes known for a domain.
	 * @param domain
	 */
	public static void debug(String domain) {
		System.out.println("===== MX NODES DEBUG for: " + domain + " =====");
        
        // Prints whatever getOrMakeMxForDomain returns, in the order of its list.
        MxNodes mxNodes = amailHelper.getOrMakeMxForDomain(domain);
        if (mxNodes == null || mxNodes.mxs == null || mxNodes.mxs.isEmpty()) {
            System.out.println("No MX nodes found for domain: " + domain);
            return;
        }
        
        System.out.println("Total MX nodes found: " + mxNodes.mxs.size());
        System.out.println("");
        
        int priorityOrder = 1;
        for (Map<String, String> mx : mxNodes.mxs) {
            System.out.println("--- MX Node #" + priorityOrder + " ---");
            System.out.println("  nid  : " + mx.get("nid"));
            System.out.println("  ip   : " + mx.get("ip"));
            System.out.println("  port : " + mx.get("port"));
            System.out.println("  priority: " + mx.getOrDefault("priority", "not set"));
            System.out.println("  All fields:");
            for (Map.Entry<String, String> entry : mx.entrySet()) {
                System.out.println("    " + entry.getKey() + " = " + entry.getValue());
            }
            System.out.println("");
            priorityOrder++;
        }
        
        System.out.println("=========================================");
	}
	
	
	// Parse TXT record format:
	// "priority=10; nid=7234567890; ip=192.0.2.10; port=9310"
	private static Map<String, String> parseTxtRecord(String record) {
		Map<String, String> config = new HashMap<>();
		
		String[] pairs = record.split(";");
		for (String pair : pairs) {
			// A limit of 2 keeps any further '=' inside the value. Pieces without '=' are dropped,
			// and a repeated key keeps its last value.
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				config.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}
		
		// A record missing nid, ip or port yields null and is skipped by the caller.
		if (config.containsKey("nid") &&  config.containsKey("ip") &&  config.containsKey("port")) {
			return config;
		}
		
		// or with priority
		if (config.containsKey("priority") &&  config.containsKey("nid") &&  config.containsKey("ip") &&  config.containsKey("port")) {
			return config;
		}
		
		return null;
		
	}
	
}
