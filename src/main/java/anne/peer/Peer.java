/*
 * Declares what the peer layer needs from a remote node: separate inbound and outbound connection
 * states, blacklisting and timed cool-offs, version and chain-position tracking, request gating,
 * alt-data checks and console stream output. Apart from one static version comparison, it holds
 * only declarations. A peer's reported status lives in a PeerEQ reached through getEQ, and its
 * fields mirror the in/out states, cools, errors, blacklist reason and block height named here.
 * State values travel between nodes as ordinals, so the enum order matters.
 */
package anne.peer;

import anne.AnnePeerStream.StreamJTextPane;

import brs.Version;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public interface Peer extends Comparable<Peer> {

	/**
	 * PeerEQ.setIn and setOut turn a received integer into a State by indexing values(), so 0, 1
	 * and 2 map to the order declared here. Reordering or inserting a value changes how numbers
	 * from other peers are read.
	 */
	enum State {
		NON_CONNECTED,
		CONNECTED,
		DISCONNECTED
	}

	/**
	 * Tags each console stream line passed to printStreamMsg and printStreamMsgWithPane. The IN_
	 * and OUT_ values form parallel sets for incoming and outgoing traffic, while SYS_MSG and
	 * CON_PP belong to neither direction.
	 */
	enum streamdir {
		IN,
		IN_STATE,
		IN_RESPONSE,
		IN_RESPONSE_ERROR,
		IN_RESPONSE_SIGNAL,
		IN_RESPONSE_SIGNAL_BAD,
		IN_SIGNAL,

		
		IN_STEP,

		OUT, OUT_STATE,
		OUT_RESPONSE,
		OUT_RESPONSE_ERROR,
		OUT_RESPONSE_SIGNAL,
		OUT_RESPONSE_SIGNAL_BAD,
		OUT_SIGNAL,
		OUT_STEP,

		SYS_MSG,
		CON_PP,
	}


	public void connectAndExchangeInfo(int connection_timeout, Boolean force, Boolean forceEvenIfConsoleDebug) ;
	public Boolean isSelf();
	public Double getAlgoWeight();

	public int ggsb();
	public boolean getGG();

	/**
	 * Inbound checks take a request id as well as the request name, while outbound checks take
	 * only the name.
	 */
	public Boolean  outboundReqIsOK(String name);
	public Boolean  inboundReqIsOK(String name, Long requestId);

	public void blacklist_extend(int amt);			
	public int getCools();
	public void resetCools();

	public int getUID();
	public String getPeerOnionBase();
	/**
	 * Inbound and outbound sides each keep their own State. getBothState returns one State
	 * covering both, and isInState and isOutState test one side against a given value.
	 */
	public State getInState();
	public State getOutState();
	public State getBothState();


	public void updateUploadedVolume(long volume);
	public Version getVersion();
	public String getNetwork();
	public String getPlatform();

	public String getNick();
	public String getAnnodeNidString();
	public void setNick(String newNick);
	
	public boolean shareNid();
	public boolean isAntorProvider();

	public void setBootstrap();
	public void setRebroadcastTarget();
	public boolean isBootstrap();
	public boolean isRebroadcastTarget();

	public boolean isBlacklisted();
	public Boolean isSleeping();

	public Boolean getSubSolo();
	public Boolean getSubShare();

	public void setSubSolo(Boolean bool);
	public void setSubShare(Boolean bool);


	public void setSleeping(Boolean sleeping,String calledBy);

	public boolean isAtLeastMyVersion();
	public boolean isHigherOrEqualVersionThan(Version ourVersion);
	/**
	 * Returns false when either version is null, otherwise whether possiblyLowerVersion is at
	 * least ourVersion. Despite its name, the second argument is the one expected to be higher.
	 * For example, a possiblyLowerVersion above ourVersion gives true, an equal one gives true,
	 * and a lower one gives false.
	 */
	static boolean isHigherOrEqualVersion(Version ourVersion, Version possiblyLowerVersion) {
		if (ourVersion == null || possiblyLowerVersion == null) {
			return false;
		}
		return possiblyLowerVersion.isGreaterThanOrEqualTo(ourVersion);
	}

	public Long getAnnodeNid();

	public void nukePeerSuperBlacklist(String reason);


	public boolean isGreenGreen();

	/**
	 * Blacklisting can take an exception plus a reason, a single cause string, or nothing at all.
	 */
	public void blacklist(Exception cause, String reason) ;
	public void blacklist(String cause);
	public void blacklist();
	public void unBlacklist(Boolean overrideGreenCheck);

	public String getBlacklistReason();
	public String getCoolReason();
	public void resetErrors();

	public void updateBlacklistedStatus();

	public boolean isInState(State cmpState);
	public boolean isOutState(State cmpState);

	public void setInState(State state, String requestType, String from_what, long ts_start);
	public void setOutState(State state, String requestType, String from_what, long ts_start);
	public void setBadOut();

	public long getDownloadedVolume();
	public void updateDownloadedVolume(long volume);

	public long getUploadedVolume();

	public int getLastOutUpdated();
	public int getLastInUpdated();






	public JsonObject send(JsonElement request);
	public int getAnnodeMode();
	public void setAnnodeMode(int am, String debug);
	public int getLastKnownHeight();
	public int getConnectionErrorPauses();
	public long getLastKnownBlockId();
	public int commonHeightDiff();
	public void setLastKnownHeightAndBlock(int height, long blockId, String src);
	public String getFrenly();
	public String getFrenlyOr();
	/**
	 * Returns the PeerEQ whose public fields handleEQVars fills from the status this peer reports.
	 */
	public PeerEQ getEQ();
	public void ourLastBlockUpdated(Long ourLastId, int h);
	public void addToDo(PeerImpl.TODOS todo);
	public int getLastBlockTS();
	public void setLastBlockTS(int ts);
	public int getSetSecsSinceLastBlock();
	public void setLastKnownCommonIDandHeight(Long last_common_id, int  common_h, String from_debug, Boolean syncException);
	public Long getLastKnownCommonID();
	public int getLastKnownCommonHeight();
	public int getClockDiff();
	public void resetClockTimes();
	public Boolean hasClockAuditResults();
	public void coolOff(String reason);
	public void coolOffManualTime(int seconds, String reason);
	public Boolean checkCoolOff_Status();
	public int getTimeSecsLeftToOk();
	public void resetCoolOff(String why);
	public void setIsSelf(Boolean bool);
	public Boolean toggleConsoleDebug();
	public Boolean isConsoleDebug();
	public Boolean isOnMyChainWithin(int maxBlocks);
	public Boolean worthSharing();
	public int getNetworkingErrors();
	public void incrimentNetworkingErrors(String requestType, String networking_error_msg, long ts_start);
	public Boolean isWhitelistAltDataType(String adtype, boolean strict);
	public String getAltDataWL();
	public void setMacroGoodOut();
	public void setMacroBadOut();
	public void setMacroGoodIn();
	public void printStreamMsg(streamdir sd, String requestType, String msg, long ts_start);
	public void printStreamMsgWithPane(StreamJTextPane pane,streamdir sd, String requestType, String msg,
			long ts_start);
	public void printStreamSysMsg(int SystemMsgColor, String area, String updateMsg, String why);
	public void printStreamSysMsgWARN(int SystemMsgColor, String area, String updateMsg, String redmsg);
	public Boolean hasAltData_requestADID(String ADID);
	public Boolean hasAltData_responseADID(String ADID);
	public Boolean runtimeAltDataAlgo_req(String adid);
	public Boolean runtimeAltDataAlgo_resp(String adid);

	public void setOnionAddress(String newOnion);
	public String getOnionAddress();
	public Boolean canSendCheckOnly(String requestType);
	public Boolean canSend(String requestType, String casedUpper);
	public void releaseSend(String requestType);
	public int askedForBlocks(long last_block, int blocks);

	public void evalGraceBoot();
	public void clearRequestCache();

}
