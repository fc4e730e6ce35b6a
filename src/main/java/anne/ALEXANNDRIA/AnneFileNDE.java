/*
 * Rebuilds one file neuron's metadata (name, extension, size, fingerprint, mimetype, author,
 * access and view limits, encrypted key material) from relation records. Records come from the
 * shared Narr and Collab3 tables in ANNE space, or from this node's local-only store in LOCAL_ONLY
 * space. loadData, chase and the addNarrRel, addLocalRel and addSuperRelon overrides each route
 * every record by its reln nid into the matching field. The filled entry feeds JSON views for the
 * API, public explore and socket, resolves the on-disk path and answers access checks. The
 * inherited bCHASED flag makes loading run at most once, and upgradeGhostToReal later republishes
 * the local relons as a real neuron under a new nid.
 */
package anne.ALEXANNDRIA;

import anne.AnnePeerStream.NeuronDataEntry;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.RelonsSuper;
import anne.AnneWallet.WalletAcct;
import anne.db.tables.Collab3;
import anne.db.tables.Narr;
import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;

import brs.db.sql.Db;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.jooq.SelectConditionStep;

/**
 * Extends NeuronDataEntry, whose nid, name, space, be_nid, parentNDE, isEmpty, bCHASED and relon
 * lists this class reads and fills without declaring them.
 */
public class AnneFileNDE extends NeuronDataEntry {
    public AnneFileNDE(Long nid) {
        super(nid);
    } 

    /**
     * Storage name of the file. fromJSON sets it to the nid string plus a dot and the extension,
     * and getBestName falls back to it when no usable name is set.
     */
    private String fileNameOnDisk = null;
    private Long size = null;
    private String finger = null;
    private Long mimetype = null;
    /**
     * Starts as an empty string, and setMimetypeString ignores null, so getMimetypeString never
     * returns null.
     */
    private String mimetype_str = "";
    private String ext = null;
    public Byte ntype = 0;  // 0 for class and 1 for inst

    /**
     * Cached result of getPath. Once set it is returned as is, even if ext changes later.
     */
    private String path = null;

    /**
     * Set only by testFileData, and only ever changed from false to true.
     */
    public Boolean bFILEDATAEXISTS = false;

    /**
     * Filled from NID_AUTHOR relons whose toType is 1. isAuthor and hasGhostAccess compare against
     * it.
     */
    public Long author_nid = null;

    /**
     * Loaded from NID_VIEWS_USED relons. maxViewsReached compares it against max_views.
     */
    private int views_used = 0;
    public void setViewsUsed(int vu) {
        if (vu < views_used) {
            vu = views_used;
        }
        views_used = vu;
    }
    public int getViewsUsed() {
        return views_used;
    }
    
    /**
     * A value of -1, or any value up to 0, means no view limit in maxViewsReached.
     */
    private int max_views = -1;
    public int getMaxViews() {
        return max_views;
    }
    
    /**
     * Stays 0 until an NID_EXPIRES_AT relon or setExpiresAt supplies parsable text. The code here
     * stores it and hands it out but never compares it with a clock.
     */
    private Long expires_at = 0L;
    /**
     * Null or non-numeric text throws inside the try and is swallowed, so the previous value
     * stays.
     */
    public void setExpiresAt(String ea) {
        try {
            Long eat = Long.parseLong(ea);
            expires_at = eat;
        } catch (Exception e) {
        }
    }
    public Long getExpiresAt() {
        return expires_at;
    }
    /**
     * True only with a positive limit that views_used has met or passed. For example, max_views 3
     * with views_used 3 gives true, and max_views -1 always gives false.
     */
    public Boolean maxViewsReached() {
        if (max_views > 0) {
            if (views_used >= max_views) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * The four encrypted key and IV strings come only from local-only relons, through loadData's
     * LOCAL_ONLY branch or addLocalRel. They stay null for entries filled from shared relons.
     */
    private String encrypted_key_data = null;
    public String getEncryptedKeyData() {
        return encrypted_key_data;
    }

    private String encrypted_key_nonce = null;
    public String getEncryptedKeyNonce() {
        return encrypted_key_nonce;
    }
    private String encrypted_iv_data = null;
    public String getEncryptedIVData() {
        return encrypted_iv_data;
    }
    private String encrypted_iv_nonce = null;
    public String getEncryptedIVNonce() {
        return encrypted_iv_nonce;
    }
    
    /**
     * Parsed from NID_TOTAL_ANTS text, and stays 0 when that text is missing or non-numeric.
     */
    private int total_ants = 0;
    public int getTotalAnts() {
        return total_ants;
    }
    
    /**
     * Set true only when an NID_ACCESS_RIGHTS relon points at NID_PUBLIC_ACCESS, and nothing in
     * this class sets it back to false.
     */
    private Boolean bPUBLIC_ACCESS_OK = false;
    public Boolean isPublicAccess() {
        return bPUBLIC_ACCESS_OK;
    }

    /**
     * Created lazily on the first grant. Null means no explicit grants, and setGhostAccess skips
     * an nid that is already listed.
     */
    private ArrayList<Long> ghost_access = null;
    public void setGhostAccess(Long nid) {
        if (ghost_access == null) {
            ghost_access = new ArrayList<Long>();
        }

        if (ghost_access.contains(nid)) {
            return;
        }

        ghost_access.add(nid);
    }
    
    public void setAuthor(Long nid) {
        author_nid = nid;
    }

    /**
     * Checks in order public access, then authorship, then an explicit ghost grant. For example, a
     * user who is neither the author nor listed gets false on a non-public file.
     */
    public Boolean hasGhostAccess(Long user_nid) {
        if (bPUBLIC_ACCESS_OK ) {                
            return true;
        }

        if (isAuthor(user_nid)) {
            return true;
        }
        
        if (ghost_access == null) {
            return false;
        }

        if (ghost_access.contains(user_nid)) {
            return true;
        } else {
            return false;
        }
    }

    private Long cable_msg_id_tie_back = null;
    /**
     * Null or non-numeric text throws NumberFormatException, which is swallowed, so the previous
     * tie-back id stays.
     */
    public void setCableMsgTieBack(String cm) {
        try {
        Long cmt = Long.parseLong(cm);
        if (cmt != null) {
            cable_msg_id_tie_back = cmt;
        }
        } catch (Exception e) {
        }
    }
    public Long getCableMsgIdTieBack() {        
        return cable_msg_id_tie_back;
    }
    
    private Long txid_misc = null;
    public Long getTxidMisc() {
        return txid_misc;
    }
    public void setTxidMisc(Long txid_misc) {
        this.txid_misc = txid_misc;
    }

    /**
     * Caches testFileData's answer. After the first call the disk is not checked again, so a file
     * written later is only seen after this public flag is reset.
     */
    public Boolean bTESTED_FILEDATA = false;
    /**
     * Looks up local entries with getLocalFileByNidAndExt and others with
     * getNeuronsFileByNidAndExt, both keyed on nid and the current ext. Call it only after ext is
     * loaded, because the first answer is cached.
     */
    public Boolean testFileData() {
        File file = null;
        if (bTESTED_FILEDATA) {
            return bFILEDATAEXISTS;
        }

        if (isLocal()) {
            file = a2aFileHelper.getLocalFileByNidAndExt(getNid(), getExt());
            if (file != null && file.exists()) {
                bFILEDATAEXISTS = true;
            }
            
        } else {
            file = a2aFileHelper.getNeuronsFileByNidAndExt(getNid(), getExt());
            if (file != null && file.exists()) {
                bFILEDATAEXISTS = true;
            }
        }
        bTESTED_FILEDATA = true;
        
        return bFILEDATAEXISTS;
    }
 
    /**
     * Full API view: identity fields, the ntype text, and a 'be' label. That label is the parent's
     * best name, else the unsigned be_nid, else 'not set'. The outs, relns and ins relon lists
     * follow, and each count is always written while its array appears only when non-empty.
     */
    @Override
    public JsonObject getJO() {

        JsonObject jo = new JsonObject();
        jo.addProperty("name", getBestName());
        jo.addProperty("nid", getNidLongstr());
        jo.addProperty("nid_signed", nid + "");
        jo.addProperty("finger", getFinger());
        jo.addProperty("ext", getExt());
        jo.addProperty("space", getSpaceText());        

        if (ntype != null) {
            jo.addProperty("ntype", getNtypeText());
        } else {
            jo.addProperty("ntype", "not set");
        }

        if (parentNDE != null) {
            jo.addProperty("be", parentNDE.getBestName());
        } else if (be_nid != null) {            
            jo.addProperty("be", Conversions.getUnsignedString(be_nid.longValue()));
        } else {
            jo.addProperty("be", "not set");
        }
        
        /** now for the outs, ins and relns **/
        jo.addProperty("outs_cnt", getSuperRelonCnt());
        JsonArray ja_outs = new JsonArray();
        for (RelonsSuper rel: super_relons) {
            JsonObject relJO = rel.getJOForAPIPrint();
            ja_outs.add(relJO);
        } 
        if (ja_outs.size() > 0) {
            jo.add("outs", ja_outs);
        }

        jo.addProperty("relns_cnt", getSuperRelonRELNSCnt());
        JsonArray ja_relns = new JsonArray();
        for (RelonsSuper rel: super_relons_RELNS) {
            JsonObject relJO = rel.getJOForAPIPrint();
            ja_relns.add(relJO);
        }
        if (ja_relns.size() > 0) {
            jo.add("relns", ja_relns);
        }
        
        jo.addProperty("ins_cnt", getSuperRelonINCnt());
        JsonArray ja_ins = new JsonArray();
        for (RelonsSuper rel: super_relons_IN) {
            JsonObject relJO = rel.getJOForAPIPrint();
            ja_ins.add(relJO);
        }
        if (ja_ins.size() > 0) {
            jo.add("ins", ja_ins);
        }

        return jo;
    }


    /**
     * Public explore view with path, size, mimetype text, the author as an unsigned string and a
     * public_access boolean. Calling getPath here may compute and cache the path as a side effect.
     */
    public JsonObject getJOForPublicExplore() {
        
        JsonObject jo = new JsonObject();
        jo.addProperty("name", getBestName());
        jo.addProperty("nid", getNidLongstr());
        jo.addProperty("nid_signed", nid + "");
        jo.addProperty("path", getPath());
        jo.addProperty("finger", getFinger());
        jo.addProperty("space", getSpaceText());
        jo.addProperty("ext", getExt());        
        jo.addProperty("filesize", getSize());
        jo.addProperty("mimetype", getMimetypeString());
        Long original_author_nid = getAuthorNid();
        // original_author_nid is left out entirely when no author relon was loaded.
        if (original_author_nid != null) {
            jo.addProperty("original_author_nid", Conversions.getUnsignedString(author_nid.longValue()));
        }
        if (isPublicAccess()) {
            jo.addProperty("public_access", true);
        } else {
            jo.addProperty("public_access", false);
        }
        
        return jo;
    }

    /**
     * Smallest view, for socket messages. Like the explore view, it may resolve and cache the path
     * through getPath.
     */
    public JsonObject getJOForSocket() {
        JsonObject jo = new JsonObject();
        jo.addProperty("name", getBestName());
        jo.addProperty("nid", getNidLongstr());
        jo.addProperty("nid_signed", nid + "");
        jo.addProperty("path", getPath());
        jo.addProperty("finger", getFinger());
        jo.addProperty("space", getSpaceText());     

        return jo;
    }
    
    /**
     * Like getPath, but takes a fallback extension that is stored into this.ext only while the
     * current ext is null or empty. For example, with ext null and argument 'png', ext becomes
     * 'png' before the lookup. A path that is already cached is returned whatever the argument.
     */
    public String getPath(String ext) {
        if (path != null) {
            return path;
        }
        
        if (this.ext == null || this.ext.length() == 0) {
            if (ext != null) {
                this.ext = ext;
            }
        }
        
        // Still no extension means no path, and nothing is cached, so a later call can try again.
        if (this.ext == null) {
            return null;
        }

        path = a2aFileHelper.getFilePathForFile(this, nid, this.ext);

        return path;
    }
    /**
     * Returns null without caching while ext is unknown, and otherwise builds the path once
     * through a2aFileHelper.getFilePathForFile.
     */
    public String getPath() {
        if (path != null) {
            return path;
        }
        
        if (ext == null) {
            return null;
        }

        path = a2aFileHelper.getFilePathForFile(this, nid, this.ext);
        
        return path;
    }




    /**
     * The space selects which store loadData and chase read: ANNE for the shared tables,
     * LOCAL_ONLY for this node's own relons.
     */
    public AnneFileNDE(Long nid, RelonDataEntry.DATA_SPACE space) {
        super(nid, space);
    }       

    // loads the file's relons from the shared store (ANNE) or from the local-only store
    public void loadData() {

        // bCHASED is set before any query runs, so a load that fails partway is not retried on
        // later calls.
        if (this.bCHASED) {
            return;
        }
        bCHASED = true;
        
        if (space == RelonDataEntry.DATA_SPACE.ANNE) {
            // Fetches every Narr row whose FROM_NID is this file's nid.
            Collection<NarrRecord> relons = Db.useDSLContext(ctx -> {
                SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR).where(Narr.NARR.FROM_NID.eq(nid));
                return request.fetch();
            });

            if (relons.size() > 0) {
                isEmpty = false;
                System.out.println("processing " + relons.size() + " relons for image file " + nid + " (" + Conversions.getUnsignedString(nid.longValue()) + ")");
            } else {
                isEmpty = true;
            }
            
            // with a single relon, also pull in the collab3 relons as emulated narr records
            if (relons.size() == 1) {
                // Each Collab3 row is converted by Collab3Helper.Collab3ToNarr and appended to the
                // same collection, so the loop below handles both sources alike.
                Collection<Collab3Record> c3relons = Db.useDSLContext(ctx -> {
                    SelectConditionStep<Collab3Record> request = ctx.selectFrom(Collab3.COLLAB3).where(Collab3.COLLAB3.FROM_NID.eq(nid));
                    return request.fetch();
                });
                for (Collab3Record c3: c3relons) {
                    NarrRecord emulatedNarr = Collab3Helper.Collab3ToNarr(c3, this);
                    relons.add(emulatedNarr);
                }
            }
        
            // Each record first goes through addNarrRel, which already sets name, mimetype,
            // fingerprint, size, extension and be links. The branches below then set author and
            // resolve mimetype text and extension from a mimetype nid.
            for (final NarrRecord r : relons) {
                if (r == null) {
                    System.out.println("what???");
                }
                try {
                    // A failure in addNarrRel is printed, and the record is still examined by the
                    // branches below.
                    this.addNarrRel(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Long reln = r.getReln();
 
                // Sets the name through the parent's setName, after addNarrRel has already passed
                // the same text to setNameLocal.
                if (reln.equals(Consts.NID_NAME)) {
                    this.setName(r.getToS());
                } else if (reln.equals(MEMHANDLER.extension)) {
                    this.setExt(r.getToS());
                } else if (reln.equals(Consts.NID_MIMETYPE) && (r.getToType() == 7)) {
                    final String mimetypestring = r.getToS();
                    System.out.println(mimetypestring);
                } else if (reln.equals(Consts.NID_AUTHOR) && (r.getToType() == 1)) {
                    this.setAuthor(r.getToA());                    
                } else if (reln.equals(Consts.NID_MIMETYPE) && (r.getToType() == 1)) {
                    this.setMimetype(r.getToA());
                    this.setMimetypeString(MEMHANDLER.getMimetypeTextByNid_STATIC(r.getToA()));
                    final String ext = MEMHANDLER.getExtByMimetypeNid_STATIC(r.getToA());
                    if (ext == null) {
                        if (this.getMimetypeString() != null) {
                            System.out.println(this.getMimetypeString());
                        }
                    } else {
                        this.setExt(ext);
                    }
                } else if (reln.equals(Consts.NID_FILE_FINGERPRINT)) {
                    this.setFinger(r.getToS());
                } else if (reln.equals(Consts.NID_FILE_SIZE)) {
                    final String toS = r.getToS();
                    if (toS == null) {
                        continue;
                    }
                    try {
                        String sizeText = r.getToS();
                        if (sizeText == null) {
                            continue;
                        }
                        System.out.println("file size: " + sizeText);
                        this.setSize(Long.parseLong(sizeText));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {        

            // Reads this node's local-only relons for the nid. Each passes through addLocalRel,
            // which already sets these fields, and the branches below set the same fields again
            // from the same record, so a change to field handling must be made in both places.
            Collection<RelonsThisAnnodeOnlyRecord> relons = LOCALRELONHELPER.getAllFrom(nid);
            CDEBUG.printf2(CDEBUG.GREEN,"processing " + relons.size() + " local relons for image file ",
                    CDEBUG.BLUE, Conversions.getUnsignedString(nid));

            for (final RelonsThisAnnodeOnlyRecord r : relons) {
                addLocalRel(r);

                final Long reln = r.getReln();

                if (reln.equals(Consts2.NID_ENCRYPTED_KEY_DATA)) {
                    encrypted_key_data = r.getToS();
                    
                } else if (reln.equals(Consts2.NID_ENCRYPTED_KEY_NONCE)) {
                    encrypted_key_nonce = r.getToS();
                    
                } else if (reln.equals(Consts2.NID_ENCRYPTED_IV_DATA)) {
                    encrypted_iv_data = r.getToS();
                    
                } else if (reln.equals(Consts2.NID_ENCRYPTED_IV_NONCE)) {
                    encrypted_iv_nonce = r.getToS();
                    
                } else if (reln.equals(Consts2.NID_TOTAL_ANTS)) {
                    try {
                        total_ants = Integer.parseInt(r.getToS());
                    } catch (Exception e) {
                    }
                    
                } else if (reln.equals(Consts2.NID_VIEWS_USED)) {
                    try {
                        views_used = Integer.parseInt(r.getToS());
                    } catch (Exception e) {
                    }
                    // continue skips the be and name handling below for these bookkeeping relons.
                    // The encrypted key and total_ants branches have no continue and fall through
                    // to it.
                    continue;
                    
                } else if (reln.equals(Consts2.NID_MAX_VIEWS)) {
                    try {
                        max_views = Integer.parseInt(r.getToS());
                    } catch (Exception e) {
                    }
                    continue;
                    
                } else if (reln.equals(Consts2.NID_EXPIRES_AT)) {
                    try {
                        expires_at = Long.parseLong(r.getToS());
                    } catch (Exception e) {
                    }
                    continue;
                    
                } else if (reln.equals(Consts2.NID_GHOST_ACCESS)) {
                    this.setGhostAccess(r.getToA());
                    continue;
                } else if (reln.equals(Consts2.NID_ACCESS_RIGHTS)) {
                    // Any other access-rights target is only printed and grants nothing.
                    if (r.getToA().equals(Consts2.NID_PUBLIC_ACCESS)) {
                        bPUBLIC_ACCESS_OK = true;
                    } else {
                        System.out.println("What is this then ??? " + r.getToA());
                    }
                    continue;
                } else if (reln.equals(Consts2.NID_CABLE_MSG_ID)) {
                    this.setCableMsgTieBack(r.getToS());
                    continue;
                } else if (reln.equals(Consts.NID_AUTHOR) && (r.getToType() == 1)) {
                    this.setAuthor(r.getToA());  
                    continue;
                }
                
                // Type 1 relons become 'be' links: read through getToA when toType is 1, or as
                // text through getToS when toType is 7.
                if (r.getType().equals((byte) 1)) {
                    if (r.getToType().equals((byte) 1)) {
                        this.addAnyBe(r.getToA(), r.getReln());
                    } else if (r.getToType().equals((byte) 7)) {
                        this.addBeText(r.getToS(), r.getReln());
                        CDEBUG.printf2(CDEBUG.GREEN,"processing be relon",
                                CDEBUG.BLUE, r.getToS());
                    }
                } 
                if (reln.equals(Consts.NID_NAME)) {
                    final String name = r.getToS();
                    // A null name is skipped, so it does not clear a name set earlier.
                    if (name == null) {
                        continue;
                    }
                    this.setNameLocal(name);
                } else if (reln.equals(Consts.NID_MIMETYPE)) {
                    if (r.getToType() == 1) {
                        this.setMimetype(r.getToA());
                        CDEBUG.printf2(CDEBUG.GREEN,"processing mimtype relon",
                                CDEBUG.BLUE, Conversions.getUnsignedString(r.getToA()));
                    } else {
                        this.setMimetypeString(r.getToS());             
                        CDEBUG.printf2(CDEBUG.GREEN,"processing mimtype relon",
                                CDEBUG.BLUE, r.getToS());
                    }
                } else if (reln.equals(Consts.NID_FILE_FINGERPRINT)) {
                    this.setFinger(r.getToS());
                } else if (reln.equals(Consts.NID_FILE_SIZE)) {
                    this.setSize(Long.parseLong(r.getToS()));
                }
            }
        }
    } 

    /**
     * Prefers name unless it is null or merely the nid string from getNidLongstr, then the on-disk
     * name, else an empty string, so it never returns null.
     */
    @Override
    public String getBestName() {
        if (name != null && !name.equals(getNidLongstr())) {
            return name;
        } else if (fileNameOnDisk != null) {
            return fileNameOnDisk;
        } else {
            return "";
        }
    }
    
    public Long getBe() {
        return be_nid;
    }

    public String getBeStr() {
        return ALEXANNDRIA_OBJ.getTextStatic(be_nid);
    }

    public Byte getNtype() {
        return ntype;
    }
    

    /**
     * Linear scan of getRelonsSuper that returns the first match's getToA, or null when no relon
     * has that reln. Later relons with the same reln are ignored.
     */
    public Long getToLong(Long reln_nid) {
        for (RelonsSuper r: this.getRelonsSuper()) {
            if (r.getReln().equals(reln_nid)) {
                return r.getToA();
            }
        }
        return null;
    }

    /**
     * Same first-match scan as getToLong, returning getToS instead.
     */
    public String getToString(Long reln_nid) {
        for (RelonsSuper r: this.getRelonsSuper()) {
            if (r.getReln().equals(reln_nid)) {
                return r.getToS();
            }
        }
        return null;
    }

    public Long getNid() {
        return nid;
    }
    public String getFilename() {
        return fileNameOnDisk;
    }
    public void setFilenameOnDisk(String fn) {
        this.fileNameOnDisk = fn;
    }
    public Long getSize() {
        return size;
    }
    public void setSize(Long sz) {
        this.size = sz;
    }
    public Long getMimetype() {
        return mimetype;
    }
    public void setMimetype(Long mt) {
        mimetype = mt;
    }

    /** the mimetype as text; setting it also derives the mimetype nid
     * when none is set yet. **/
    public String getMimetypeString() {
        return mimetype_str;
    }
    /**
     * A null text is ignored. The nid lookup runs only while mimetype is still null, so a nid set
     * earlier wins over one derived from text.
     */
    public void setMimetypeString(String mt) {
        if (mt == null) {
            return;
        }

        this.mimetype_str = mt;
        
        if (mimetype == null) {
            setMimetype(MEMHANDLER.getMimetypeNidByText_STATIC(this.mimetype_str));
        }
    }

    /**
     * A null argument sets ext to null, and 'undefined' is
     * refused, leaving ext unchanged. A leading dot is stripped only when the value is longer than
     * three characters: '.jpeg' becomes 'jpeg' and '.png' becomes 'png', but '.js' is kept as is.
     */
    public void setExt(String ext) {
        if ("undefined".equals(ext)) {
            System.out.println("fix this reference/data error");
            return;
        }

        this.ext = ext;
        if (this.ext == null) {
            System.out.println("really?... STILL???");
        } else if (this.ext.length() > 3) {
            if (this.ext.substring(0, 1).equals(".")) {
                this.ext = this.ext.substring(1);
            }
        }
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets name and, only while ext is still null, derives ext from the text after the last dot.
     * For example, 'report.final.pdf' gives 'pdf', while a name without a dot leaves ext null.
     */
    public void setNameLocal(String name) {
        this.name = name;

        if (ext == null) {            
            if (this.name != null) {
                final int extensionIndex = this.name.lastIndexOf(".");
                CDEBUG.printf(CDEBUG.CYAN, "setting extension from local file name.");
                if (extensionIndex != -1) {
                    setExt(this.name.substring(extensionIndex+1));
                }
            }
        }
    }
    public String getFinger() {
        return finger;
    }
    public void setFinger(String finger) {
        this.finger = finger;
    }

    /**
     * Fingerprint supplied by the caller, kept apart from finger. fromJSON fills it only when no
     * fingerprint relon was loaded.
     */
    public String fingerFromUser = null;
    public void setFingerFromUser(String fingerFromUser) {
        this.fingerFromUser = fingerFromUser;
    }

    /**
     * Marks the entry non-empty and lets the parent store the relon, then applies the same be and
     * field mapping as addNarrRel. The name goes through setNameLocal, so it can also fill in ext.
     * Null size text returns early, and non-numeric text throws NumberFormatException.
     */
    @Override
    public void addSuperRelon(RelonsSuper r) {
        if (r == null) {
            return;
        }
        
        isEmpty = false;
        super.addSuperRelon(r);
        
        final Long reln = r.getReln();

        if (r.getType().equals((byte) 1)) {
            if (r.getToType().equals((byte) 1)) {
                this.addAnyBe(r.getToA(), r.getReln());
            } else if (r.getToType().equals((byte) 7)) {
                this.addBeText(r.getToS(), r.getReln());
            }
        }  
        
        if (reln.equals(Consts.NID_NAME)) {
            this.setNameLocal(r.getToS());
        } else if (reln.equals(Consts.NID_MIMETYPE)) {
            if (r.getToType() == 1) {
                this.setMimetype(r.getToA());
            } else {
                this.setMimetypeString(r.getToS());
            }
        } else if (reln.equals(Consts.NID_FILE_FINGERPRINT)) {
            this.setFinger(r.getToS());
        } else if (reln.equals(Consts.NID_FILE_SIZE)) {
            String sizeText = r.getToS();
            if (sizeText == null) {
                return;
            }
            this.setSize(Long.parseLong(sizeText));
        } else if (reln.equals(MEMHANDLER.extension)) {
            this.setExt(r.getToS());
        } 
    }

    /**
     * Local-only counterpart of addNarrRel. Besides the shared fields it handles view counts, max
     * views, expiry, ghost grants, author, public access, the cable message id, the encrypted key
     * and IV strings and total ants. Non-numeric text for the counters is swallowed and leaves the
     * old value.
     */
    @Override
    public void addLocalRel(RelonsThisAnnodeOnlyRecord r) {
        if (r == null) {
            return;
        }
        
        isEmpty = false;
        super.addLocalRel(r);
        
        final Long reln = r.getReln();

        if (r.getType().equals((byte) 1)) {
            if (r.getToType().equals((byte) 1)) {
                this.addAnyBe(r.getToA(), r.getReln());
            } else if (r.getToType().equals((byte) 7)) {
                this.addBeText(r.getToS(), r.getReln());
            }
        }
        if (reln.equals(Consts.NID_NAME)) {
            this.setNameLocal(r.getToS());
        } else if (reln.equals(Consts.NID_MIMETYPE)) {
            if (r.getToType() == 1) {
                this.setMimetype(r.getToA());
            } else {
                this.setMimetypeString(r.getToS());
            }
        } else if (reln.equals(Consts.NID_FILE_FINGERPRINT)) {
            this.setFinger(r.getToS());
        } else if (reln.equals(Consts.NID_FILE_SIZE)) {
            // Null or non-numeric size text throws NumberFormatException out of this method, and
            // so out of loadData and chaseAllLocal.
            this.setSize(Long.parseLong(r.getToS()));
        } else if (reln.equals(MEMHANDLER.extension)) {
            this.setExt(r.getToS());
        } else if (reln.equals(Consts2.NID_VIEWS_USED)) {
            try {
                views_used = Integer.parseInt(r.getToS());
            } catch (Exception e) {
            }
        } else if (reln.equals(Consts2.NID_MAX_VIEWS)) {
            try {
                max_views = Integer.parseInt(r.getToS());
            } catch (Exception e) {
            }
        } else if (reln.equals(Consts2.NID_EXPIRES_AT)) {
            try {
                expires_at = Long.parseLong(r.getToS());
            } catch (Exception e) {
            }
        } else if (reln.equals(Consts2.NID_GHOST_ACCESS)) {
            this.setGhostAccess(r.getToA());
        } else if (reln.equals(Consts.NID_AUTHOR) && (r.getToType() == 1)) {
            this.setAuthor(r.getToA());  
        } else if (reln.equals(Consts2.NID_ACCESS_RIGHTS)) { 
            if (r.getToA().equals(Consts2.NID_PUBLIC_ACCESS)) {
                bPUBLIC_ACCESS_OK = true;
            }
        } else if (reln.equals(Consts2.NID_CABLE_MSG_ID)) {
            try {
                this.setCableMsgTieBack(r.getToS());
            } catch (Exception e) {
            }
        } else if (reln.equals(Consts.NID_AUTHOR) && (r.getToType() == 1)) {
            this.setAuthor(r.getToA());  
        } else if (reln.equals(Consts2.NID_ENCRYPTED_KEY_DATA)) {
            encrypted_key_data = r.getToS();
            
        } else if (reln.equals(Consts2.NID_ENCRYPTED_KEY_NONCE)) {
            encrypted_key_nonce = r.getToS();
            
        } else if (reln.equals(Consts2.NID_ENCRYPTED_IV_DATA)) {
            encrypted_iv_data = r.getToS();
            
        } else if (reln.equals(Consts2.NID_ENCRYPTED_IV_NONCE)) {
            encrypted_iv_nonce = r.getToS();
            
        } else if (reln.equals(Consts2.NID_TOTAL_ANTS)) {
            try {
                total_ants = Integer.parseInt(r.getToS());
            } catch (Exception e) {
            }
            
        } 
    }

    /**
     * A failure in the parent is printed but does not stop the field mapping. Only name, mimetype,
     * fingerprint, size, extension and be links are mapped here, while access and key fields come
     * only from local relons.
     */
    @Override
    public void addNarrRel(NarrRecord r) {
        if (r == null) {                
            return;
        }
        
        isEmpty = false;
        try {
            super.addNarrRel(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        final Long reln = r.getReln();

        if (r.getType().equals((byte) 1)) {
            if (r.getToType().equals((byte) 1)) {
                    this.addAnyBe(r.getToA(), r.getReln());
            } else if (r.getToType().equals((byte) 7)) {
                this.addBeText(r.getToS(), r.getReln());
            }
        }
        if (reln.equals(Consts.NID_NAME)) {
            this.setNameLocal(r.getToS());
        } else if (reln.equals(Consts.NID_MIMETYPE)) {
            if (r.getToType() == 1) {
                this.setMimetype(r.getToA());
            } else {
                this.setMimetypeString(r.getToS());
            }
        } else if (reln.equals(Consts.NID_FILE_FINGERPRINT)) {
            this.setFinger(r.getToS());
        } else if (reln.equals(Consts.NID_FILE_SIZE)) {
            // Unlike addSuperRelon, bad size text here is caught and printed, and the previous
            // size is kept.
            String sizeText;
            try {
                sizeText = r.getToS();
                if (sizeText == null) {
                    return;
                }
                this.setSize(Long.parseLong(sizeText));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reln.equals(MEMHANDLER.extension)) {
            this.setExt(r.getToS());
        } 
    }
    
    /**
     * Dispatches on space, and any other space value does nothing. Unlike loadData, the chaseAll
     * methods set bCHASED only after at least one record was found, so an empty result can be
     * retried later.
     */
    @Override
    public void chase() {
        CDEBUG.printf(CDEBUG.GREEN, "API_NDE.chase");
        if (bCHASED) {
            System.out.println("this has already been chased");
            return;
        }
        if (space.equals(RelonDataEntry.DATA_SPACE.LOCAL_ONLY)) {
            chaseAllLocal();
            
        } else if (space.equals(RelonDataEntry.DATA_SPACE.ANNE)) {
            chaseAllReal();
        }
    }
 
    /**
     * Returns false for a missing nid or when DBHelper.getAllOuts finds nothing. Returns true when
     * already chased or once the records have been applied through addNarrRel.
     */
    @Override
    public Boolean chaseAllReal() {
        if (nid == null) {
            return false;
        }
        if (bCHASED) {
            return true;
        }
        
        Collection<NarrRecord> rels = DBHelper.getAllOuts(nid);
        if (rels != null && rels.size() > 0) {
            addNarrRels(rels);
            setChased(true);
            return true;
            
        } else {
            return false;
        }
    }
    @Override
    public void addNarrRels(Collection<NarrRecord> rels) {
        for (NarrRecord rel: rels) {
            addNarrRel(rel);
        }
    }

    /**
     * Same contract as chaseAllReal, but reads LOCALRELONHELPER.getAllFrom and applies the records
     * through addLocalRel.
     */
    @Override
    public Boolean chaseAllLocal() {
        if (nid == null) {
            return false;
        }
        if (bCHASED) {
            return true;
        }
        Collection<RelonsThisAnnodeOnlyRecord> rels2 = LOCALRELONHELPER.getAllFrom(nid);
        if (rels2 != null && rels2.size() > 0) {
            addLocalRels(rels2);
            setChased(true);
            return true;
            
        } else {
            return false;
        }


    }

    @Override
    public void addLocalRels(Collection<RelonsThisAnnodeOnlyRecord> rels) {
        for (RelonsThisAnnodeOnlyRecord rel: rels) {
            addLocalRel(rel);
        }
    }
    
    /**
     * Builds an entry from client JSON. The space defaults to ANNE unless 'space' is exactly
     * 'LOCAL_ONLY', and stored relons are loaded first. The JSON name, size and extension then
     * fill only fields those relons left empty, while the JSON fingerprint goes to fingerFromUser
     * rather than finger.
     */
    public static AnneFileNDE fromJSON(JsonObject afrJO) {
        String fileName = JSON.getAsString(afrJO.get("fileName"));
        Long fileSize = JSON.getAsLong(afrJO.get("fileSize"));
        String fileFinger = JSON.getAsString(afrJO.get("fileFinger"));
        String fileExt = JSON.getAsString(afrJO.get("fileExtension"));
        Long fileNid = Conversions.getAsLongFromJSON(afrJO, "fileNid");
        String spaceString = JSON.getAsString(afrJO.get("space"));
                        
        RelonDataEntry.DATA_SPACE space = RelonDataEntry.DATA_SPACE.ANNE;
        if (spaceString != null) {
            if (spaceString.equals("LOCAL_ONLY")) {
                space = RelonDataEntry.DATA_SPACE.LOCAL_ONLY;
            } 
        }
        AnneFileNDE afr = new AnneFileNDE(fileNid, space);

        // for a new file loadData finds nothing
        try {
            // Load errors are printed, and the JSON values are still applied afterwards.
            afr.loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        System.out.println("jo fileName:" + fileName);
        if (afr == null || afr.getBestName() == null || afr.getBestName().length() <= 0) {
            afr.setName(fileName);
        } else {
            System.out.println("vs afr fn" + afr.getBestName());
        }        

        // Always built from the JSON extension, even when a relon supplied a different ext, for
        // example the nid string followed by '.png'.
        afr.setFilenameOnDisk(afr.getNidLongstr() + "." + fileExt );
        
        System.out.println("jo fileSize:" + fileSize);
        if (afr == null || afr.getSize() == null) {
            afr.setSize(fileSize);
        } else {
            System.out.println("vs afr size" + afr.getSize());
        }       
        
        System.out.println("jo fileFinger:" + fileFinger);
        if (afr == null || afr.getFinger() == null) {
            afr.setFingerFromUser(fileFinger);
        } else {
            System.out.println("vs afr finger" + afr.getFinger());
        }       
        
        System.out.println("jo fileExt:" + fileExt);
        if (afr == null || afr.getExt() == null) {
            // An extension of 'undefined' is refused by setExt, so ext stays null in that case.
            afr.setExt(fileExt);
        } else {
            System.out.println("vs afr ext" + afr.getExt());
        }       
        
        System.out.println("jo fileNid:" + Conversions.getUnsignedString(fileNid.longValue()));
        if (afr != null && afr.getNidLongstr() != null) {
            System.out.println("vs afr nid" + afr.getNidLongstr());
        }       
            
        return afr;
    }

    private Long msgId = null;
    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
    public Long getMsgId() {
        return msgId;
    }
    
    /**
     * Gives the nid string plus a dot and ext when ext is known, else the bare nid string. For
     * example, ext 'pdf' gives the nid string followed by '.pdf'.
     */
    public String getFileStorageName() {
        if (this.getExt() !=null) {
            return this.getNidLongstr() + "." + this.getExt();
        } else {
            return this.getNidLongstr();
        }
    }

    private Long src_nid = null;
    public void setSrc(Long annodeNid) {
        src_nid = annodeNid;
    }

    public Long getSrcNid() {
        return src_nid;
    }
    
    /**
     * Promotes a ghost entry to a real neuron. It creates a keyless neuron under be_nid with the
     * sending account, renumbers this entry through updateNEWNID, republishes each eligible relon
     * as a signed child relon, then moves the file data through upgradeLocalFileToNeuron.
     * synchronized keeps two upgrades of the same entry from interleaving. Only precondition or
     * neuron-creation failures return false, while failed relons are logged and skipped.
     */
    public synchronized Boolean upgradeGhostToReal(String seed, Long sending_acct_nid) {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        if (isReal()) {
            npab.scatLog("error - only ghost neurons can be upgraded to real with upgradeTempToReal.");
            return false;
        }
        if (seed == null) {
            npab.scatLog("error - we must have a seed.");
            return false;
        }
        if (sending_acct_nid == null) {
            npab.scatLog("error - we must have a sending_acct_nid.");
            return false;
        }
        
        npab.scatLog("upgrading temp to real using sending account_nid:" + 
                Conversions.getUnsignedString(sending_acct_nid.longValue()));
        
        ANNODE_TRANSACTIONS at = new ANNODE_TRANSACTIONS();
        WalletAcct activeWa = new WalletAcct(sending_acct_nid);

        // An ntype of 1 creates an instance neuron, and anything else, including null, creates a
        // class neuron.
        final Long classinst = (ntype != null && ntype.equals((byte)1)) ?
                Consts.NID_INST : Consts.NID_CLASS;

        if (getBeNid() == null) {
            npab.scatLog("must have a be nid to make a neuron");
            return false;
        }
        
        Long new_nid = at.makeKeylessNeuronFull(activeWa, seed,
                classinst, Conversions.getUnsignedString(getBeNid()));
        
        if (new_nid == null) {
            npab.scatLog("NEW NEURON FAILED");
            return false;

        }
        ArrayList<Long> delete_txids = new ArrayList<Long>();
        // The old nid is captured before updateNEWNID renumbers the entry, so the file data can
        // still be moved from it at the end.
        final Long old_nid = nid;
        
        npab.scatLog("NEW NEURON SUCESS!  nid: " + new_nid + " (" + Conversions.getUnsignedString(new_nid.longValue()) + ")");
        
        this.updateNEWNID(delete_txids, old_nid, new_nid);
        
        JsonArray ja = new JsonArray();
        for (RelonsSuper rel: this.getRelonsSuper()) {

            // Relons made by the sending account, be-maker relons and relons whose from nid
            // isLocal9s flags are not republished, nor are those missing a type or toType.
            if (rel.getFromNid().equals(sending_acct_nid) || rel.isBEMaker()) {
                continue;
            } else if (rel.getFromNid() != null && NeuronDataEntry.isLocal9s(rel.getFromNid().longValue())){
                CDEBUG.printf(CDEBUG.RED, "fix this, DEVELOPER");
                continue;
            }
            
            if (rel.getType() == null) {
                CDEBUG.printf(CDEBUG.RED, "fix this, DEVELOPER");
                continue;
            }
            if (rel.getToType() == null) {
                CDEBUG.printf(CDEBUG.RED, "fix this, DEVELOPER");
                continue;   
            }

            // On success the returned transaction id records the stored relon in ANNE space. A
            // result carrying an 'error' entry is logged and that relon keeps its old space.
            JsonObject result = at.buildSignAndSendStandardChildRelon(seed, activeWa, 
                    rel.getFromNid(), rel.getType(), rel.getReln()
                    , rel.getToType(), rel.getToS(), rel.getToA());

            if (result.get("error") == null) {
                ja.add(result);

                Long new_txid = Conversions.getAsLongFromJSON(result, "transaction");
                if (new_txid != null) {
                    rel.updateSpace(RelonDataEntry.DATA_SPACE.ANNE, new_txid);
                }
                npab.scatLog(rel.getStringForLog());
            } else {
                final String error = JSON.getAsString(result.get("error"));
                CDEBUG.printf2(CDEBUG.RED,"problem with TX.",
                        CDEBUG.CYAN, error);
                npab.scatLog("error:" + error);
                continue;
            }
        } 
        // Runs even when some relons failed, because only a failed neuron creation aborts the
        // upgrade.
        a2aFileHelper.upgradeLocalFileToNeuron(new_nid, old_nid, ext);
        return true;
    }

    /**
     * Delegates to LOCALRELONHELPER using the file nid passed in, not this entry's own nid, and
     * the same holds for peerHasGhostAccess.
     */
    public Boolean peerHasAccessToAntorLocal(Long file_nid, 
            Long userTryingToAccessFile_nid) {
        
        return LOCALRELONHELPER.userHasApprovalToAntor(file_nid,
                userTryingToAccessFile_nid);
    }
    public Boolean peerHasGhostAccess(Long file_nid, 
            Long userTryingToAccessFile_nid) {
        return LOCALRELONHELPER.userHasGhostAccess(file_nid,
                userTryingToAccessFile_nid);
    }
    
    
    /**
     * Returns false when no author is loaded or when the argument is null.
     */
    public Boolean isAuthor(Long nid) {
        if (author_nid == null) {
            return false;
        }
        if (author_nid.equals(nid)) {
            return true;
        } else {
            return false;
        }
    }
    public Long getAuthorNid() {
        return author_nid;
    }
}
