/*
 * Judges whether the local clock is off by comparing it with the clock offsets held for trusted
 * peers, then recommends a correction and can apply it. Each constructor keeps bootstrap or
 * rebroadcast peers with an algo weight of at least 50 and sorts them with PeerSortBest. It sorts
 * each offset into the inline, close_inline or problems count, feeds offsets of a second or more
 * to a DataGrouping, and picks a CTA_REMEDY from the resulting percentages. One constructor prints
 * ranked lines to a StreamJTextPane or the console; the other writes the same ranking and verdict
 * into a JsonObject. takeAction reads the recommendation, adjust_recommended and problems fields a
 * constructor leaves behind, so a constructor must run first.
 */
package anne.AnnePeerStream;

import anne.gui.DataGrouping;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.utils.CDEBUG;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ClockTimeAnalysis
{
	/**
	 * Outcome of the analysis; takeAction only changes the clock for ADJUST_SELF_CLOCK, and
	 * reports a minimum peer count for ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES.
	 */
	public static enum CTA_REMEDY
	{
		DO_NOTHING,
		ADJUST_SELF_CLOCK,
		ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;
	};
	
	/**
	 * Human-readable verdict set by the decision branches; it stays empty when a constructor
	 * returns early with no classified peers.
	 */
	public String rez = "";
	public StreamJTextPane ct = null;
	public CTA_REMEDY  recommendation = null;
	/**
	 * Offset returned by dg.analyze() in an adjust branch; it stays 0 otherwise, and takeAction
	 * treats 0 as nothing to apply.
	 */
	public int adjust_recommended = 0;
	/**
	 * Count of peers whose offset magnitude exceeds 1499 ms, reset to 0 at the start of each
	 * constructor.
	 */
	public int problems = 0;
	public int MIN_PROBLEMS_TO_TAKE_ACTION = 4;
	
	/**
	 * Decides on the problems field rather than the argument: 4 or more always passes, and with
	 * fewer than 5 total peers a smaller count passes. For example, with 3 peers the bar is max(2,
	 * 3/2) = 2 problems.
	 */
	public boolean metMinProblems(int problems)
	{
		if (this.problems >= MIN_PROBLEMS_TO_TAKE_ACTION)
			return true;
		
		int tps = Peers.getTotalPeers();
		
		if (tps <5)
		{
			if (this.problems >= Math.max(2,tps/2))
				return true; 
		}
		
		return false;
	}
	public int MIN_PER_PROBLEMS_OF_TOTAL_TTA = 60;
	public Boolean bPRINT = false;
	public static int MIN_PEER_SAMPLES_FOR_ADJUST = 5;
	
	/**
	 * Only sample counts from 2 up to, but not including, min(trusted peer count, 5) fail. With 10
	 * trusted peers, 4 samples fail and 5 pass, while a single sample passes because it is below
	 * 2.
	 */
	public boolean metMin(int num)
	{
		int ggtps = Peers.getAllGGTrustedPeersCnt();
		if (num >= 2 && num < Math.min(ggtps,MIN_PEER_SAMPLES_FOR_ADJUST))
			return false;
		
		return true;
	}
	/**
	 * Gives the peer count reported when waiting for more samples, clamped to at least 2. With 10
	 * trusted peers the result is max(2, min(10, 5)) = 5.
	 */
	public int getMin()
	{
		int ggtps = Peers.getAllGGTrustedPeersCnt();
		System.out.println("metMin test clocktime adjust, getAllGGTrustedPeersCnt: " + ggtps);
		return Math.max(2,Math.min(ggtps,MIN_PEER_SAMPLES_FOR_ADJUST));
	}
	
	/**
	 * Maps an offset to a display color by magnitude. For example, -600 gives abs 600, which is at
	 * least 500, so ORANGE; exactly 0 gives WHITE.
	 */
	public static int getColor(int ms)
	{
		int ms_abs = Math.abs(ms);
		
		if (Math.abs(ms_abs) >  1499)
			return CDEBUG.RED;
		else if (Math.abs(ms_abs) >= 500)
			return CDEBUG.ORANGE;
		else if (Math.abs(ms_abs) >= 200)
			return CDEBUG.YELLOW;
		else if (ms_abs == 0)
			return CDEBUG.WHITE;
		else
			return CDEBUG.GREEN;
	}	
		
	public ClockTimeAnalysis(StreamJTextPane ct, Boolean bPRINT)
	{
		this.ct = ct;
		this.bPRINT = bPRINT;
		// Only bootstrap or rebroadcast peers weighted 50 or more take part; all other peers never
		// reach the counts.
		java.util.Collection<Peer> peers = Peers.getAllPeers();
		
		java.util.ArrayList<Peer> orderByBest = new ArrayList<Peer>();
		
		for (Peer peer : peers)
		{
			if (peer.isBootstrap() || peer.isRebroadcastTarget())
			{
				if (peer.getAlgoWeight() < 50)
				{
					// ignore, don't trust this peer.
				}
				else
					orderByBest.add(peer);
			}
		}		
		
		// Zero offsets sort last; the others sort by smallest absolute offset, so rank 1 is the
		// closest nonzero clock.
		Collections.sort(orderByBest, new PeerSortBest());
		
		int inline = 0;
		int close_inline = 0;
		problems = 0;
		int rank = 1;
		
		// Receives only offsets of 1000 ms or more in magnitude, so analyze() sees just the peers
		// that disagree by at least a second.
		DataGrouping dg = new DataGrouping();
		long totalOffsets = 0;
		int goodCount = 0;
		
		for (Peer peer : orderByBest)
		{
			int timecolor = CDEBUG.GREEN;
			
			long ms = peer.getClockDiff();
			String lbl; 
			// Offsets above one second are shown in seconds to one decimal place. For example,
			// 1234 gives "1.2 sec", while exactly 1000 stays "1000 ms".
			if (Math.abs(ms) > 1000)
			{
				lbl = String.format("%.1f sec", (ms/((double)1000)));
			}
			else
			{
				lbl = ms + " ms";
			}
			
			if (Math.abs(ms) >  1499)
			{
				timecolor = CDEBUG.RED;
				dg.addDP(ms);
			}
			else if (Math.abs(ms) >= 1000)
			{
				timecolor = CDEBUG.ORANGE;
				dg.addDP(ms);
			}
			else if (Math.abs(ms) >= 400)
			{
				timecolor = CDEBUG.YELLOW;
			}
			else 
			{
				timecolor = CDEBUG.GREEN;
			}
					
			
			String speed = "";
			// Sign gives direction: a positive diff means the peer's clock is faster. Magnitudes
			// over 1499 count as problems, 400 to 1499 as close_inline, and under 400 as inline.
			if (ms > 0)
			{
				if (ms > 1499)
				{
					speed = "** much faster ** clock than you, very problematic.";
					problems++;
				}
				else if (ms >= 1000)
				{
					speed = "** faster ** clock than you -- borders on problematic.";
					close_inline++;
				}
				else if (ms >= 400)
				{
					speed = "** slightly faster ** clock within normal ranges.";
					close_inline++;
				}
				else 
				{
					speed = "** virtually identical ** clocks";
					inline++;
				}
			}
			else if (ms < 0)
			{
				if (Math.abs(ms) > 1499)
				{
					speed = "** much slower ** clock than you, very problematic";
					problems++;
				}
				else if (Math.abs(ms) >= 1000)
				{
					speed = "** slower ** clock than you -- borders on problematic";
					close_inline++;
				}
				else if (Math.abs(ms) >= 400)
				{
					speed = "** slower ** clock within normal ranges";
					close_inline++;
				}
				else 
				{
					speed = "** virtually identical ** clocks";
					inline++;
				}
			}
			else
			{ // if Ms == 0  
				// A zero diff counts as inline only when the peer has audit results; otherwise the
				// peer is left out of all three counts and shown as unknown.
				if (peer.hasClockAuditResults())
				{
					speed = "** !! identical clocks !! **";
					inline++;
				}
				else
				{	
					speed = "(unknown)";
					timecolor = CDEBUG.WHITE;
				}
			}
			
			// Offsets over 1499 ms are kept out of the average. A zero-offset peer without audit
			// results still adds 0 and raises goodCount.
			if (Math.abs(ms) > 1499)
			{
					
			}
			else
			{
				totalOffsets += ms;
				goodCount++;
			}
			
			if (bPRINT)
			{
				if (ct != null)
					CDEBUG.print4ColorWithPane(ct, CDEBUG.GREEN,"#" + rank,CDEBUG.BLUE, peer.getFrenlyOr(), timecolor, lbl, CDEBUG.WHITE, speed);
				else
					CDEBUG.print4Color(CDEBUG.GREEN,"#" + rank,CDEBUG.BLUE, peer.getFrenlyOr(), timecolor, lbl, CDEBUG.WHITE, speed);
			}
			
			rank++;
		}
		
	
		int total_players = inline + close_inline + problems;
		// With no classified peers the percentages would divide by zero, so the analysis stops
		// with DO_NOTHING.
		if (total_players == 0)
		{
			rez = "not enough samples";
			recommendation = CTA_REMEDY.DO_NOTHING;
			return;
		}		
				
		int good_enough = inline + close_inline;
		float badPer = problems * 100f/total_players;
		float closePer = close_inline * 100f/total_players;
		float goodEPer = good_enough * 100f/total_players;
		float inlinePer = inline * 100f/total_players;
		// Signed mean of the offsets up to 1499 ms, so a value over 1000 in the first branch needs
		// peers that are mostly faster.
		float avgOffset = (goodCount > 0)?((float) totalOffsets / goodCount):0;
		
		if (bPRINT)
		{
			if (ct != null)
			{
				CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE, "**************", CDEBUG.BLUE, "RECOMMENDATIONS", CDEBUG.BLUE, "", CDEBUG.WHITE,"");
				CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE, "bad", CDEBUG.RED, badPer + "%", CDEBUG.WHITE, "(" + problems + "/" + total_players + ")", CDEBUG.WHITE,"");
				CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE, "ok", CDEBUG.YELLOW, closePer + "%", CDEBUG.WHITE, "(" + close_inline + "/" + total_players + ")", CDEBUG.WHITE,"");
				CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE, "great", CDEBUG.GREEN, inlinePer + "%", CDEBUG.WHITE, "(" + inline + "/" + total_players + ")", CDEBUG.WHITE,"");
			}
		}
		
		//  (people really agree on roughly across the board the same lame clock time & none of us are close to that)
		if (avgOffset > 1000 && goodEPer < 30 )
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock is off an avg of " + avgOffset + ".  Recommended adjustment of " + adjust_recommended + ".";;
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			
			// The adjustment is downgraded to waiting when the sample count falls in the range
			// metMin rejects.
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;
				
		}
		else if (goodEPer >= 70)
		{
			rez = "Your clock is most likely fine & agrees with " + goodEPer + "% of peers.";	
			recommendation = CTA_REMEDY.DO_NOTHING;
		}
		else if (badPer >= 70)
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock is off.  Recommended adjustment of " + adjust_recommended + ".";;
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			
			
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;			
		}
		else if (badPer>40 && inlinePer <=30)
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock (and a few others) are probably off.  Recommended adjustment of " + adjust_recommended + ".";
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;	
		}
		else
		{
			rez = "do better analytics, mr.scatman.";
			recommendation = CTA_REMEDY.DO_NOTHING;
		}
		
		if (bPRINT)
		{
			if (ct != null)
				CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE, "**************", CDEBUG.BLUE, rez, CDEBUG.BLUE, "", CDEBUG.WHITE,"");
		}
	}		
		
	
	/**
	 * Runs the same filtering, classification and decision as the printing constructor, but
	 * records the output in resp: a "ranks" array with rank, ip, offset label and speed per peer,
	 * the rounded percentages, and the verdict.
	 */
	public ClockTimeAnalysis(JsonObject resp)
	{
		// The array is added to resp before it is filled, and the loop then appends one object per
		// ranked peer to it.
		JsonArray rankArr = new JsonArray();
		resp.add("ranks", rankArr);
		java.util.Collection<Peer> peers = Peers.getAllPeers();
		
		java.util.ArrayList<Peer> orderByBest = new ArrayList<Peer>();
		
		for (Peer peer : peers)
		{
			
			if (peer.isBootstrap() || peer.isRebroadcastTarget())
			{
				if (peer.getAlgoWeight() < 50)
				{
					System.out.println("trust weight low for peer " + peer.getFrenly() + ", ignore for clock time analysis");
					// ignore
				}
				else
				{
					System.out.println("Using clocktime peer " + peer.getFrenly());
					orderByBest.add(peer);
				}
			}
		}		
		
		Collections.sort(orderByBest, new PeerSortBest());
		
		int inline = 0;
		int close_inline = 0;
		problems = 0;
		int rank = 1;
		
		DataGrouping dg = new DataGrouping();
		long totalOffsets = 0;
		int goodCount = 0;
		
		for (Peer peer : orderByBest)
		{
			long ms = peer.getClockDiff();
			String lbl; 
			if (Math.abs(ms) > 1000)
			{
				lbl = String.format("%.1f sec", (ms/((double)1000)));
			}
			else
			{
				lbl = ms + " ms";
			}
			
			if (Math.abs(ms) >  1499)
			{
				dg.addDP(ms);
			}
			else if (Math.abs(ms) >= 1000)
			{
				dg.addDP(ms);
			}
					
			
			String speed = "";
			if (ms > 0)
			{
				if (ms > 1499)
				{
					speed = "** much faster ** clock than you, very problematic.";
					problems++;
				}
				else if (ms >= 1000)
				{
					speed = "** faster ** clock than you -- borders on problematic.";
					close_inline++;
				}
				else if (ms >= 400)
				{
					speed = "** slightly faster ** clock within normal ranges.";
					close_inline++;
				}
				else 
				{
					speed = "** virtually identical ** clocks";
					inline++;
				}
			}
			else if (ms < 0)
			{
				if (Math.abs(ms) > 1499)
				{
					speed = "** much slower ** clock than you, very problematic";
					problems++;
				}
				else if (Math.abs(ms) >= 1000)
				{
					speed = "** slower ** clock than you -- borders on problematic";
					close_inline++;
				}
				else if (Math.abs(ms) >= 400)
				{
					speed = "** slower ** clock within normal ranges";
					close_inline++;
				}
				else 
				{
					speed = "** virtually identical ** clocks";
					inline++;
				}
			}
			else
			{ // if Ms == 0  
				if (peer.hasClockAuditResults())
				{
					speed = "** !! identical clocks !! **";
					inline++;
				}
				else
				{	
					speed = "(unknown)";
				}
			}						
			
			if (Math.abs(ms) > 1499)
			{
					
			}
			else
			{
				totalOffsets += ms;
				goodCount++;
			}
			
			
			
			JsonObject jranko = new JsonObject();
			
			jranko.addProperty("rank", rank);
			jranko.addProperty("ip", peer.getFrenlyOr());
			jranko.addProperty("offset", lbl);
			jranko.addProperty("speed", speed);
			rankArr.add(jranko);
			
			
			rank++;
		}				
		
	
		int total_players = inline + close_inline + problems;
		if (total_players == 0)
		{
			resp.addProperty("result_explain", "not enough peer samples (" + total_players  + ")");
			
			recommendation = CTA_REMEDY.DO_NOTHING;
			return;
		}		
				
		
		int good_enough = inline + close_inline;
		float badPer = problems * 100f/total_players;
		float closePer = close_inline * 100f/total_players;
		float goodEPer = good_enough * 100f/total_players;
		float inlinePer = inline * 100f/total_players;
		float avgOffset = (goodCount > 0)?((float) totalOffsets / goodCount):0;
		
		// Percentages are rounded to whole numbers, and the matching *_per fields carry the raw
		// counts, such as "2/5".
		resp.addProperty("bad", Math.round(badPer));
		resp.addProperty("bad_per", problems + "/" + total_players);
		resp.addProperty("ok", Math.round(closePer));
		resp.addProperty("ok_per", close_inline + "/" + total_players);
		resp.addProperty("great", Math.round(inlinePer));
		resp.addProperty("great_per", inline + "/" + total_players);
		
		
		//  (people really agree on roughly across the board the same lame clock time & none of us are close to that)
		if (avgOffset > 1000 && goodEPer < 30 )
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock is off an avg of " + avgOffset + ".  Recommended adjustment of " + adjust_recommended + ".";;
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;
				
		}
		else if (goodEPer >= 70)
		{
			rez = "Your clock is most likely fine & agrees with " + goodEPer + "% of peers.";	
			recommendation = CTA_REMEDY.DO_NOTHING;
		}
		else if (badPer >= 70)
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock is off.  Recommended adjustment of " + adjust_recommended + ".";;
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			
			
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;			
		}
		else if (badPer>40 && inlinePer <=30)
		{
			adjust_recommended = dg.analyze();
			rez = "Your clock (and a few others) are probably off.  Recommended adjustment of " + adjust_recommended + ".";
			this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK;
			if (!metMin(total_players))
				this.recommendation = CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES;	
		}
		else
		{
			rez = "do better analytics, mr.scatman.";
			recommendation = CTA_REMEDY.DO_NOTHING;
		}		
		
		
		String recStr;
		// recommendation is always set by this point, since every branch above assigns it.
		switch (recommendation)
		{
			case ADJUST_SELF_CLOCK: 
				recStr = "ADJUST CLOCK";
				break;
			case ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES:
				recStr = "WAIT FOR MORE SAMPLES";
				break;
			default:
				recStr = "DO NOTHING";
				break;
		}
		resp.addProperty("reccomendation", recStr);
		resp.addProperty("result_explain", rez);		
	}
	
	/**
	 * Applies the adjustment only when recommendation is ADJUST_SELF_CLOCK, adjust_recommended is
	 * nonzero and metMinProblems passes. Every other case writes a take_action_result explaining
	 * why, except DO_NOTHING, which writes nothing.
	 */
	public void takeAction(JsonObject resp)
	{
		
		if (this.recommendation == null)
		{
			resp.addProperty("take_action_result", "no recommendation to take action on");
			return;
		}
		
		boolean canTakeAction = this.recommendation == CTA_REMEDY.ADJUST_SELF_CLOCK;
		if (canTakeAction)
		{
			if (adjust_recommended != 0)
			{
				if (metMinProblems(problems))
				{
					// Passes the DataGrouping result to Peers as the new time offset in ms.
					Peers.updateTimeOffsetMS(adjust_recommended);
					resp.addProperty("take_action_result", "CLOCKTIME ADJUST to " + adjust_recommended);
				}
				else
				{
					resp.addProperty("take_action_result", "not enough problem measures (we have seen:" + problems + ") yet" );
				}
			}
			else
			{
				resp.addProperty("take_action_result", "not enough problem measures (we have seen:" + problems + ") yet (need " + MIN_PROBLEMS_TO_TAKE_ACTION + ") to take action");
			}
		}
		else if (this.recommendation == CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES)
		{
			int min = getMin();
			resp.addProperty("take_action_result", "can't adjust clock until we have alteast " + min + " valid peers");
		}
	}

	/**
	 * Same gating as the JSON variant, with messages printed to the pane instead. A zero
	 * adjustment and DO_NOTHING both return silently, and the pane messages appear only when ct is
	 * set.
	 */
	public void takeAction()
	{
		
		if (this.recommendation == null)
			return;
		
		boolean canTakeAction = this.recommendation == CTA_REMEDY.ADJUST_SELF_CLOCK;
		if (canTakeAction)
		{
			if (adjust_recommended != 0)
			{
				if (metMinProblems(problems))
				{
					Peers.updateTimeOffsetMS(adjust_recommended);
					if (ct != null)
						CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE,"**************", CDEBUG.WHITE, "CLOCKTIME ADJUST", CDEBUG.BLUE, adjust_recommended + "", CDEBUG.RED, "wiping all clocktimes to rebase with new normal.");
				}
				else
				{
					if (ct != null)
						CDEBUG.print4ColorWithPane(ct, CDEBUG.WHITE,"**************", CDEBUG.BLUE, "not enough problem measures (we have seen:" + problems + ") yet", CDEBUG.BLUE, "", CDEBUG.RED, "need " + MIN_PROBLEMS_TO_TAKE_ACTION + ") to take action");
				}
			}
		}
		else if (this.recommendation == CTA_REMEDY.ADJUST_SELF_CLOCK_WHEN_MORE_SAMPLES)
		{
			// When waiting for samples, the message goes to the pane if one is set and to the
			// console otherwise.
			int min = getMin();
			if (ct != null)
				CDEBUG.print4ColorWithPane(ct, CDEBUG.RED,"can't adjust clock until we have alteast " + min + " valid peers", CDEBUG.BLUE, "", CDEBUG.BLUE, "", CDEBUG.WHITE, "");
			else
				CDEBUG.print4Color(CDEBUG.GREEN,"can't adjust clock until we have alteast " + min + " valid peers", CDEBUG.BLUE, "", CDEBUG.BLUE, "", CDEBUG.WHITE, "");
			
		}
	}




	/**
	 * Orders peers so that known offsets come first, ascending by absolute size, with zero-diff
	 * peers last.
	 */
	class PeerSortBest implements Comparator<Peer> {
    /**
     * Returns 1 when only p1 is zero, pushing it after p2, and 0 when both are zero.
     */
    @Override
    public int compare(Peer p1, Peer p2) {
    	
    	// make sure zero clocks go at bottom of works.
    	if (p1.getClockDiff() == 0)
    		return (p2.getClockDiff() == 0) ? 0 : 1;
    	else if (p2.getClockDiff() == 0)
    		return -1;

			
			// For example, diffs -300 and 500 compare as 300 and 500, so the -300 peer ranks
			// ahead.
			return Integer.compare(Math.abs(p1.getClockDiff()), Math.abs(p2.getClockDiff()));  // smaller offset is better
    }

	}
}
