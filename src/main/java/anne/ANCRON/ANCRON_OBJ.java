/*
 * ANCRON: jobs this annode runs at a block. A job is a local neuron of class NID_ANCRON whose local
 * relons name its bash script (NID_FULL_FILE_PATH, NID_BASH_NAME), the block it runs at
 * (NID_NEXT_BLOCK), how often it ran (NID_TIMES_RAN), its type (NID_ANCRON_TYPE) and whether it is
 * active (NID_ACTIVE to NID_YES). The active jobs are loaded at boot; the window lists them and,
 * on each new block, runs with bash every loaded job whose block has come, once this session.
 */
package anne.ANCRON;

import anne.ANNEGUI;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ANCRON_OBJ extends JFrame {

	private static final long serialVersionUID = 1L;

	public static final Long NID_ANCRON = Conversions.getSignedLong("7777777777000004001");
	public static final Long NID_NEXT_BLOCK = Conversions.getSignedLong("7777777777000004002");
	public static final Long NID_TIMES_RAN = Conversions.getSignedLong("7777777777000004003");
	public static final Long NID_ANCRON_TYPE = Conversions.getSignedLong("7777777777000004004");
	public static final Long NID_FULL_FILE_PATH = Conversions.getSignedLong("7777777777000004005");
	public static final Long NID_BASH_NAME = Conversions.getSignedLong("7777777777000004006");
	public static final Long NID_ACTIVE = Conversions.getSignedLong("7777777777000004007");
	public static final Long NID_YES = Consts.NID_TRUE;

	/** A loaded job: its script and the block it runs at. */
	static class Job {
		String path = "";
		String bash = "";
		int next_block = -1;
		int times_ran = 0;
		boolean ran = false;
	}

	private static final Map<Long, Job> jobs = new LinkedHashMap<Long, Job>();

	private final JTextArea list = new JTextArea();

	public ANCRON_OBJ(ANNEGUI gui, int width, int height) {
		super("ANCRON jobs");
		list.setEditable(false);
		add(new JScrollPane(list));
		setSize(Math.max(400, width / 2), Math.max(300, height / 2));
		refresh();
	}

	/** Loads the jobs of the given nids from the local relons. */
	public static synchronized void preloadActiveAncronNids(ArrayList<Long> nids) {
		for (RelonsThisAnnodeOnlyRecord r : LOCALRELONHELPER.getANCRONS()) {
			if (!nids.contains(r.getFromNid())) {
				continue;
			}
			Job job = jobs.computeIfAbsent(r.getFromNid(), k -> new Job());
			String s = r.getToS() == null ? "" : r.getToS().trim();
			if (NID_FULL_FILE_PATH.equals(r.getReln())) {
				job.path = s;
			} else if (NID_BASH_NAME.equals(r.getReln())) {
				job.bash = s;
			} else if (NID_NEXT_BLOCK.equals(r.getReln())) {
				job.next_block = parse(s);
			} else if (NID_TIMES_RAN.equals(r.getReln())) {
				job.times_ran = Math.max(0, parse(s));
			}
		}
		NetworkParametersAnneBase.getInstance().ancronLog(jobs.size() + " ancron jobs loaded.");
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Runs every loaded job whose block has come and refreshes the list. */
	public void inbound_newblock(int h) {
		synchronized (ANCRON_OBJ.class) {
			for (Map.Entry<Long, Job> e : jobs.entrySet()) {
				Job job = e.getValue();
				if (job.ran || job.next_block < 0 || job.next_block > h || job.bash.isEmpty()) {
					continue;
				}
				job.ran = true;
				job.times_ran++;
				File script = job.path.isEmpty() ? new File(job.bash) : new File(job.path, job.bash);
				try {
					new ProcessBuilder("bash", script.getPath()).inheritIO().start();
					NetworkParametersAnneBase.getInstance().ancronLog("ancron " + Conversions.getUnsignedString(e.getKey()) + " ran " + script + " at h=" + h);
				} catch (java.io.IOException ex) {
					NetworkParametersAnneBase.getInstance().ancronLog("ancron " + script + " failed: " + ex.getMessage());
				}
			}
		}
		refresh();
	}

	private void refresh() {
		StringBuilder sb = new StringBuilder();
		synchronized (ANCRON_OBJ.class) {
			for (Map.Entry<Long, Job> e : jobs.entrySet()) {
				Job j = e.getValue();
				sb.append(Conversions.getUnsignedString(e.getKey())).append("  ").append(new File(j.path, j.bash).getPath())
						.append("  block ").append(j.next_block).append("  ran ").append(j.times_ran).append('\n');
			}
		}
		list.setText(sb.length() == 0 ? "no active ancron jobs" : sb.toString());
	}
}
