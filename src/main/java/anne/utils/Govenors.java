/*
 * Holds a list of Govenor entries and answers which user nids carry andy or hanai flags or
 * delegatable rights to a given reln. Every query scans the list linearly in insertion order.
 * Entries made through makeOrGetUniqueAndy are unique per user.
 */
package anne.utils;

import java.util.ArrayList;
import java.util.List;

public class Govenors {

  public ArrayList<Govenor> govenors = new ArrayList<Govenor>();

  public List<Long> getNidsWithAndyRights(){
    List<Long> valid_admins = new ArrayList<>();
    for(int g = 0;g<govenors.size();g++){
      Govenor gov = govenors.get(g);
      if(gov.isAndy == true){valid_admins.add(gov.user_nid);}
    }
    return valid_admins;
  }

  public List<Long> getNidsWithHanaiRights(){
    List<Long> valid_admins = new ArrayList<>();
    for(int g = 0;g<govenors.size();g++){
      Govenor gov = govenors.get(g);
      if(gov.isHanai == true){valid_admins.add(gov.user_nid);}
    }
    return valid_admins;
  }

  public Boolean testUserRightsToReln(long user_nid, long reln_nid){
    for(int g = 0;g<govenors.size();g++){
      Govenor gov = govenors.get(g);
      if(gov.user_nid == user_nid){return gov.hasDelegatableReln(reln_nid); } // each user has at most one Govenor entry
    }
    return false;
  }

  public List<Long> getNidsWithAndyRightsToReln(Long reln_nid){
    List<Long> valid_admins = new ArrayList<>();
    for(int g = 0;g<govenors.size();g++){
      Govenor gov = govenors.get(g);
      if(gov.hasDelegatableReln(reln_nid)){valid_admins.add(gov.user_nid);}
    }
    return valid_admins;
  }

  public void addAndy(long target_nid, long right_nid, long user_nid){

      Govenor gov = makeOrGetUniqueAndy(target_nid,user_nid);
      gov.isAndy = true;
  }


  public void addHanai(long target_nid, long user_nid){
    // addHanai and addAndy share one entry per user, so the same user can hold both flags.
    Govenor gov = makeOrGetUniqueAndy(target_nid,user_nid);
    gov.isHanai = true;

  }


  /**
   * Matches on the collaborator nid only. When an entry already exists it is returned whatever
   * asset_nid is passed, so asset_nid matters only for the first entry made for that user.
   */
  public Govenor makeOrGetUniqueAndy(long asset_nid,long collaborator){
    for(int g = 0;g<govenors.size();g++){
      Govenor gov = govenors.get(g);
      if(gov.user_nid == collaborator){
        return gov;
      }
    }
    Govenor govnew = new Govenor(asset_nid,collaborator);
    govenors.add(govnew);
    return govnew;
  }



}
