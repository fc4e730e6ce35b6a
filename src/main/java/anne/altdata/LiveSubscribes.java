package anne.altdata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * cross reference of live cables (groups) and the user accounts in them
 *
 */
public class LiveSubscribes {

    /*live cables*/
    static ArrayList<Long> cable_ids_subscribed = new ArrayList<>();

    /*live users in cables*/
    static HashMap<Long, Long> users_in_cables = new HashMap<>();

}
