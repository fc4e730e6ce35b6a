/*
 * Holds a NID together with a flag and a reminder text; the remaining fields, including the
 * AnneFileNDE behind setAFR/getAFR, start empty and are set after construction.
 */
package anne.gui;

import anne.ALEXANNDRIA.AnneFileNDE;

public class longbool {
    public Long nid = null;
    public Boolean bool = null;
    public String reminder= null;
    public AnneFileNDE fileNDE = null;
    public Boolean existing=false;
    public String finger=null;

    private AnneFileNDE afr = null;
    public void setAFR(AnneFileNDE afr) {
        this.afr=afr;
    }
    public AnneFileNDE getAFR() {
        return afr;
    }

    public longbool(Long nid,boolean bool,String reminder) {
        this.nid=nid;
        this.bool=bool;
        this.reminder=reminder;
    }
}
