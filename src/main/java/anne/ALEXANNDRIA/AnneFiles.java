/*
 * Keeps an in-memory map of file records keyed by each nid's unsigned string, and builds those
 * records from two sources: local relon rows for the local-only space and NARR rows for the ANNE
 * space. The constructor publishes the object as the static instance. initLocalFiles must run
 * before getTotalFilesCnt or the first getLocalFileNids, because both read localfileNids. Both
 * processing methods find or create the cached record for each row's from-nid, attach the row, and
 * return one record per nid in first-seen order. Static helpers delete a local file's folder
 * contents and relons, and upgrade a ghost file to a real one.
 */
package anne.ALEXANNDRIA;

import anne.AnnePeerStream.NeuronDataEntry;
import anne.GHOSTNET.GHOST_TOKEN;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import brs.db.sql.Db;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.SelectConditionStep;

/* AnneFile is NOT a neuron data entry.
 * Keeps file records in memory, keyed by their unsigned nid string,
 * to make fetches like getLocalFileNids faster.
 * */

public class AnneFiles {

	/**
	 * Null until initLocalFiles copies it from LOCALRELONHELPER.getAllFileNids.
	 */
	public List<Long> localfileNids;
	public List<Long> a2afileNids;
	/**
	 * Set after the first full pass over local relons, so later getLocalFileNids calls read only
	 * the map.
	 */
	public Boolean bGOTLOCALFILES = false;
	/**
	 * Every insert and lookup must build the key with Conversions.getUnsignedString, or the same
	 * nid lands under two keys.
	 */
	public HashMap<String,AnneFileNDE> annefiles = new HashMap<String,AnneFileNDE>();

	/**
	 * Only reads the cache and never loads; a miss returns null.
	 */
	public AnneFileNDE localAFRExists(Long nid)
	{
		String nidlongstring = Conversions.getUnsignedString(nid);
		if(annefiles.get(nidlongstring) != null)
		{
			return annefiles.get(nidlongstring);
		}
		
		return null;
	}

	public void removeLocalAFR(Long nid)
	{
		String nidlongstring = Conversions.getUnsignedString(nid);
		annefiles.remove(nidlongstring);
	}

	/**
	 * Scans the whole map, so the order follows HashMap iteration rather than insertion.
	 */
	public List<AnneFileNDE> getAFRLocalOnly()
	{
		List<AnneFileNDE> filteredRecords = new ArrayList<>();

	    for (Map.Entry<String, AnneFileNDE> entry : annefiles.entrySet()) {
	        AnneFileNDE record = entry.getValue();
	        if (record.isLocal()) {
	            filteredRecords.add(record);
	        }
	    }
	    
	    return filteredRecords;
	}

	/**
	 * Assigned in the constructor, so the most recently built AnneFiles is the one returned; it
	 * stays null before any is built.
	 */
	static public AnneFiles instance = null;
	
	
	// ------------------------ STATICS
	static public Boolean deleteLocalfile(Long file_nid)
	{
		// Loads the record fresh from the local-only space rather than from the cache; getANNEFILE
		// only prints a load exception, and the record's extension is used in step 3.
		AnneFileNDE annefile = AnneFiles.getANNEFILE(file_nid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
		if(annefile == null)
		{
			return false;
		}

	    Path neuronPath = a2aFileHelper.getLocalOnlyFolder(file_nid);
	    File neuronDir = neuronPath.toFile();
	    // String.valueOf gives the signed decimal form, unlike the unsigned map keys; the ants
	    // folder, the ghost file and the ghost-token lookup are all named with this signed form.
	    String nidLongstr = String.valueOf(file_nid);
	    
	    // 1. Remove <nidLong>_ants folder
	    File antsDir = new File(neuronDir, nidLongstr + "_ants");
	    if (antsDir.exists() && antsDir.isDirectory()) {
	        File[] antFiles = antsDir.listFiles();
	        // listFiles yields null if the folder can't be read; the files go first because
	        // File.delete removes only empty directories.
	        if (antFiles != null) {
	            for (File antFile : antFiles) {
	                antFile.delete();
	            }
	        }
	        antsDir.delete();
	        System.out.println("Deleted ants directory: " + antsDir.getAbsolutePath());
	    }
	    
	    // 2. Delete <nidLong>.antor_ghost file if it exists
	    File ghostFile = new File(neuronDir, nidLongstr + ".antor_ghost");
	    if (ghostFile.exists()) {
	        ghostFile.delete();
	        System.out.println("Deleted .antor_ghost file: " + ghostFile.getAbsolutePath());
	    }
	    
	    // 3. Delete the actual file using the extension from AnneFileNDE
	    String ext = annefile.getExt();
	    if (ext != null && !ext.equals("anted")) {
	        // Use the extension to properly identify and delete the file
	        a2aFileHelper.deleteLocalFile(file_nid, ext);
	    }
	    
	    // 4. Call LOCALRELONHELPER.nukeLocalNeuron to delete the local neuron
	    LOCALRELONHELPER.nukeLocalNeuron(file_nid);
	    
	    // 5. Delete any ghost token for this file
	    GHOST_TOKEN.deleteAnyTokenWithFileNid(nidLongstr);
	    
	    // Returns true once the record was obtained; the boolean results of the individual
	    // File.delete calls are not checked.
	    return true;
	}

	/*
	 * Make an actual file, from ghost.
	 */
	public static Long upgradeFile(AnneFileNDE annefile)
	{
		if(annefile == null)
			return null;
		
		// The passphrase is the neuron-maker default, or the node secret when that default is null
		// or empty.
		String seed = NetworkParametersAnneBase.getInstance().getNeuronMakerDefault();
		if((seed == null) 
			|| (seed != null) && (seed.length() == 0L))
		{
			seed = NetworkParametersAnneBase.getInstance().getNodeSecret();
			if(seed == null)
			{
				NetworkParametersAnneBase.getInstance().scatLog("how is null getNodeSecret possible?");
				return null;
			}
		}

		// The node secret may be empty rather than null, so the seed is checked a second time.
		if((seed == null) 
				|| (seed != null) && (seed.length() == 0L))
		{
			return null;
		}
		
		AnneCrypto ac = AnneCrypto.getInstance();
		// The sending account is derived from the same passphrase, and its signed long id goes to
		// upgradeGhostToReal with the seed.
		AnneAddress aa = ac.getAddressFromPassphrase(seed);
		Long sending_acct_nid = aa.getSignedLongId();
		// Captured before the upgrade so the ghost's file can still be deleted by the nid it had
		// as a ghost.
		Long old_nid = annefile.getNid();
		
		Boolean result = annefile.upgradeGhostToReal(seed,sending_acct_nid);
		if(result)
		{
			// need to nuke any localfile dir that holds the ghost.
			LOCALRELONHELPER.nukeLocalNeuron(old_nid);
			a2aFileHelper.deleteLocalFile(old_nid,annefile.getExt());
			// Returns the record's nid as it stands after the upgrade; every failure path returns
			// null.
			return annefile.getNid();
		}
		else
		{
			System.out.println("upgrade didn't work.");
		}
		
		return null;
	}
	
	public static AnneFiles getInstance()
	{
		return instance;
	}
	
	public AnneFiles()
	{
		// Loads the static mimetype text array and registers with MEMHANDLER before publishing
		// this object as the shared instance.
		MEMHANDLER.loadMimeTypeTextArraySTATIC();
		MEMHANDLER.registerANNEFILES_STATIC(this);
		instance = this;
	}
	
	/* Returns the cached record, or loads it when asked to.
	 */
	public AnneFileNDE getFileRecord(Long nid,Boolean load,RelonDataEntry.DATA_SPACE data_space)
	{
		if(nid == null)
		{
			return null;
		}
		
		String nidlongstring = Conversions.getUnsignedString(nid);
		AnneFileNDE afr = getFileRecord(nidlongstring);
		// A record loaded here is not put in the map, so repeated misses load again each time.
		if((afr == null) && (load))
		{
			return AnneFiles.getANNEFILE(nid,data_space);
		}
		else
		{
			return afr;
		}
	}
	
	public AnneFileNDE getFileRecord(String nidlongstring)
	{
		return annefiles.get(nidlongstring);
	}

	public static AnneFileNDE getANNEFILE(Long filenid,RelonDataEntry.DATA_SPACE data_space)
	{
		// Always returns a record, even when loadData throws; the exception is only printed and
		// the record may be partly filled.
		AnneFileNDE afr = new AnneFileNDE(filenid,data_space);
		try {
			afr.loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return afr;
	}
	
	public void afrEdited(AnneFileNDE afr)
	{
		// Only prints which space was edited; nothing is updated or sent.
		if(afr.space == RelonDataEntry.DATA_SPACE.LOCAL_ONLY)
		{
			System.out.println("if local, update local relon");
		}
		else
		{
			System.out.println("real relon space edited, must broadast TX.");
		}
	}

	// Load all the basics of LocalFiles
	public void initLocalFiles()
	{
		// Just make his orphans, and the relations will get
		// attached to them.
		this.localfileNids = this.getAllFileNids();
		for(Long filenid: localfileNids)
		{
			String nidlonstr = Conversions.getUnsignedString(filenid);
			// Any cached record under the same key is replaced by a bare one, dropping the
			// relations it held.
			AnneFileNDE afr = new AnneFileNDE(filenid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
			this.annefiles.put(nidlonstr, afr);
		}
	}
	
	public AnneFileNDE makeNewOne(Long nid,RelonDataEntry.DATA_SPACE space)
	{
		// Only for an actual one you are about to make.
		AnneFileNDE afr = new AnneFileNDE(nid,space);
		String nidlonstr = Conversions.getUnsignedString(nid);
		// put replaces an existing entry for this nid.
		this.annefiles.put(nidlonstr, afr);
		return afr;
	}
	
	public List<Long> getAllFileNids()
	{
		return LOCALRELONHELPER.getAllFileNids();
	}
	
	public int getTotalFilesCnt()
	{
		// Counts the nids found by initLocalFiles, not the entries in the map.
		return this.localfileNids.size();
	}
	
	/* returns the new AFR.
	 * */
	
	public AnneFileNDE loadOne(Long nid)
	{
		// isLocal9s decides the space: local nids go through local relons, others through NARR.
		if(NeuronDataEntry.isLocal9s(nid.longValue()) == true)
		{
			CDEBUG.printf(CDEBUG.CYAN,"loadingOne -- local");
			return this.loadOneLocal(nid);
		}
		else
		{
			CDEBUG.printf(CDEBUG.CYAN,"loadingOne --real");
			return this.loadOneReal(nid);
		}
	}
	
	public AnneFileNDE loadOneLocal(Long nid)
	{
		// makeNewOne runs first, so processLocalRelons finds and fills this fresh record instead
		// of building another.
		AnneFileNDE afr = this.makeNewOne(nid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
		Collection<RelonsThisAnnodeOnlyRecord> relons = LOCALRELONHELPER.getAllFrom(nid);
		
		if(relons.size() == 0)
		{
			// Only the local path marks a record with no relons as empty.
			afr.isEmpty = true;
			return afr; // empty localFileNDE
		}
		else
		{
			// Every row shares this nid, so the single returned record is the one just created.
			return this.processLocalRelons(relons).get(0);
		}
	}
	
	public AnneFileNDE loadOneReal(Long nid)
	{
		AnneFileNDE afr = this.makeNewOne(nid,RelonDataEntry.DATA_SPACE.ANNE);
		Collection<NarrRecord> relons = DBHelper.getAllOuts(nid);
		if(relons.size() == 0)
		{
			return afr; // empty real FileNDE
		}
		else
		{
			return this.processNarrs(relons).get(0);
		}
	}
	
	public List<AnneFileNDE> getLocalFileNids()
	{
		// After the first call this skips the database and filters the cache instead.
		if(bGOTLOCALFILES == true)
		{
			return this.getAFRLocalOnly();
		}
		
		// Fetches relons for the nids from initLocalFiles, then fills their cached records.
		Collection<RelonsThisAnnodeOnlyRecord> relons = LOCALRELONHELPER.getAllFileLocalRelons(this.localfileNids);
		bGOTLOCALFILES = true;
		return this.processLocalRelons(relons);
	}
	
	/* 1. get image, file, video and audio neurons owned by ANNE from NARR
	 * 2. Process them into each AnneFileNDE
	 */
	public List<AnneFileNDE> getA2AFileNids()
	{
		List<Long> bes = new ArrayList<Long>();
		bes.add(Consts.NID_IMG);
		bes.add(Consts.NID_FILE);
		bes.add(Consts.NID_VID);
		bes.add(Consts.NID_AUDIO);
		Collection<NarrRecord> relons = 
			Db.useDSLContext(ctx -> {
				// Keeps NARR rows whose be is one of the four file kinds, whose type is not 2,
				// whose ntype is 1 and whose owner is NID_ANNE.
				SelectConditionStep<NarrRecord> request =
				ctx.selectFrom(Narr.NARR)
					.where(Narr.NARR.BE.in(bes))
					.and(Narr.NARR.TYPE.notEqual((byte)2))
					.and(Narr.NARR.NTYPE.eq((byte)1))
					.and(Narr.NARR.OWNED_BY.eq(Consts.NID_ANNE)); // a2a_file, a2a_vid, a2a_image,etc
				return request.fetch();
	    	}
	    );
		return this.processNarrs(relons);
	}
	
	public List<AnneFileNDE> processLocalRelons(Collection<RelonsThisAnnodeOnlyRecord> relons)
	{
		List<AnneFileNDE> afrs = new ArrayList<AnneFileNDE>();
		// Tracks nids already added, so the result holds each record once.
		ArrayList<Long> afrs_nid_dupes = new ArrayList<Long>();
		
		for(RelonsThisAnnodeOnlyRecord r: relons)
		{
			String nidlonstr = Conversions.getUnsignedString(r.getFromNid());
			AnneFileNDE afr = this.annefiles.get(nidlonstr);
			if(afr == null)
			{
				afr = this.makeNewOne(r.getFromNid(),RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
				// Only records first created here are marked as chased.
				afr.setChased(true);
			}
			
			// Only ntype values 0 and 1 are copied; any other value leaves the record's ntype
			// unchanged.
			if(r.getNtype().byteValue() == (byte)0x00)
			{
				afr.ntype = (byte)0x00;
			}
			else if(r.getNtype().byteValue() == (byte)0x01)
			{
				afr.ntype = (byte)0x01;
			}
			
			afr.addLocalRel(r);
			// For example, rows from nid 5, 5, 7 and 5 return [record 5, record 7], while all four
			// rows are attached.
			if(afrs_nid_dupes.indexOf(r.getFromNid())==-1)
			{
				afrs.add(afr);
				afrs_nid_dupes.add(r.getFromNid());
			}
		}
		
		return afrs;
	}
	
	public List<AnneFileNDE> processNarrs(Collection<NarrRecord> relons)
	{
		List<AnneFileNDE> afrs = new ArrayList<AnneFileNDE>();
		ArrayList<Long> afrs_nid_dupes = new ArrayList<Long>();
		
		for(NarrRecord r: relons)
		{
			String nidlonstr = Conversions.getUnsignedString(r.getFromNid());
			AnneFileNDE afr = this.annefiles.get(nidlonstr);
			if(afr == null)
			{
				afr = this.makeNewOne(r.getFromNid(),RelonDataEntry.DATA_SPACE.ANNE);
			}
			
			afr.addNarrRel(r);
			Long reln = r.getReln();
			// Each row sets at most one field, chosen by its relation nid.
			if(reln.equals(Consts.NID_NAME))
			{
				afr.setName(r.getToS());
			}
			else if(reln.equals(Consts.NID_MIMETYPE))
			{
				afr.setMimetype(r.getToA());
				afr.setMimetypeString(MEMHANDLER.getMimetypeTextByNid_STATIC(r.getToA()));
				// When the mimetype nid has no known extension, only the mimetype text
				// "application/zip" still yields an extension ("zip").
				String ext = MEMHANDLER.getExtByMimetypeNid_STATIC(r.getToA());
				
				if(ext == null)
				{
					System.out.println("WHO IS THIS??? " + r.getToA());
					
					if(afr.getMimetypeString() != null)
					{
						
						System.out.println(afr.getMimetypeString());
						if(afr.getMimetypeString().equals("application/zip"))
						{
							ext = "zip";
							afr.setExt(ext);
						}
					}
					else
					{
						System.out.println("toA:" + r.getToA());
						System.out.println("get him");
					}
				}
				else
				{
					afr.setExt(ext);
				}
			}
			else if(reln.equals(Consts.NID_FILE_FINGERPRINT))
			{
				afr.setFinger(r.getToS());
			}
			else if(reln.equals(Consts.NID_FILE_SIZE))
			{
				String toS = r.getToS();
				
				// continue also skips the dedupe step, so a record whose only row is a size row
				// with a null value is left out of the result.
				if(toS == null)
				{
					// no size stored; skip this relon
					continue;
				}
				// A size that isn't a decimal long throws NumberFormatException, which ends the
				// whole call.
				afr.setSize(Long.parseLong(r.getToS()));
			}
			if(afrs_nid_dupes.indexOf(r.getFromNid()) == -1)
			{
				afrs.add(afr);
				afrs_nid_dupes.add(r.getFromNid());
			}
		}
		return afrs;
	}
}
