/*
 * Keeps the running set of annecall objects in a map keyed by each call's meeting id. makeNewCall
 * builds and registers a call, the lookup and audit methods read the map, and endMeeting removes
 * the entry and posts a meeting-ended notice when a GenNoticeHelper exists. The first object
 * constructed becomes the shared instance that getInstance returns.
 */
package anne.external_data;

import anne.utils.GenNoticeHelper;

import java.util.HashMap;

/*
this is a static running class to hold ANNEcalls, keyed by meeting id.
 */
public class ANNE_CALLS {

    private static ANNE_CALLS instance = null;
    public static ANNE_CALLS getInstance () { return instance; }
    
	private HashMap<String,annecall> calls = 
       		new HashMap<String,annecall>();	
       		
public ANNE_CALLS() {  // constructor
    // A later construction keeps its own empty map but never replaces the shared instance.
    if(instance != null) {
       System.out.println("make this once.");
       return;
        }
    instance = this;
    }


public annecall makeNewCall(String authorNidlongstr, String e2eMediaKey, String e2eChatKey, Boolean bINVITE_ONLY) {
   annecall ac = new annecall(authorNidlongstr, e2eMediaKey, e2eChatKey, bINVITE_ONLY);
   // put replaces any earlier call registered under the same meeting id.
   calls.put(ac.getMeetingID(),ac);
   return ac;
    }

public boolean auditMeetingID(String meetingID) {
   if(calls.get(meetingID) == null) {
       return false;
       }   
   return true;
   }

public annecall getCallByMeetingId(String meetingID) {
   return calls.get(meetingID);
    }
    
public void endMeeting(String meetingID) {
   // drop the call and post a general notice that the meeting has ended
   calls.remove(meetingID);
   if (GenNoticeHelper.getInstance() != null) {
      GenNoticeHelper.getInstance().addMeetingEndedNotice(meetingID);
       }
   }

   
}
