/*
 * Creates person neurons and maps name suffixes to neuron ids. validSuffixText turns suffix text
 * into one of the NID_SUFFIX_* ids, and validSuffix checks an id against the same set. Both
 * validate methods make ANNE the owner and the sender the sponsor, require an emulated nid and
 * write the neuron record. On NEW_OK they add a be link to NID_PERSON and a name entry whose form
 * depends on whether the sender is ANNE. validateTxStage is the normal path and ends with genOuts
 * when chasing; validateTxStage_ACCT_BIPASS replays through fcr and writes links only when
 * fcr.bREDONEURON is set.
 */
package anne.neurons;

import anne.ANNE;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

public class NeuronPerson extends Neuron {

	/**
	 * Fixed neuron ids built from decimal strings by Conversions.getSignedLong; of these,
	 * validSuffix and validSuffixText use only the NID_SUFFIX_* ids.
	 */
	public static Long NID_TMDB_PID = Conversions.getSignedLong("777811874948779992");
	public static Long NID_BIRTHDAY = Conversions.getSignedLong("7774793041983944904");
	public static Long NID_BIRTHPLACE = Conversions.getSignedLong("7777813598381855599");
	public static Long NID_DEATHDAY = Conversions.getSignedLong("7775451663389638990");
	public static Long NID_DEATHPLACE = Conversions.getSignedLong("7776799915004256366");
	public static Long NID_GENDER = Conversions.getSignedLong("7776266836705549230");
	public static Long NID_MALE = Conversions.getSignedLong("7774389889917145269");
	public static Long NID_FEMALE =Conversions.getSignedLong("7775312609915005294");
	public static Long NID_LASTNAME = Conversions.getSignedLong("7770897545226351159");
	public static Long NID_FIRSTNAME = Conversions.getSignedLong("7773598701821046892");
	public static Long NID_MIDDLENAME = Conversions.getSignedLong("7770526629291509703");//also family names

	public static Long NID_ROMAN_NUMERAL = Conversions.getSignedLong("7779077452430256380");
	public static Long NID_SUFFIX = Conversions.getSignedLong("7771563283447029053");
	public static Long NID_SUFFIX_JR = Conversions.getSignedLong("7772262004700492593");
	public static Long NID_SUFFIX_SR = Conversions.getSignedLong("777131740777768622");
	public static Long NID_SUFFIX_I = Conversions.getSignedLong("7770148061498939198");
	public static Long NID_SUFFIX_II = Conversions.getSignedLong("7779344271596978602");
	public static Long NID_SUFFIX_III = Conversions.getSignedLong("7770077715531811285");
	public static Long NID_SUFFIX_IV = Conversions.getSignedLong("7777003280833447047");
	public static Long NID_SUFFIX_V = Conversions.getSignedLong("7771925870263217581");
	public static Long NID_SUFFIX_VI = Conversions.getSignedLong("7773414118016735338");
	public static Long NID_SUFFIX_VII = Conversions.getSignedLong("7771280015817265349");
	public static Long NID_SUFFIX_VIII = Conversions.getSignedLong("7776969621668251579");
	
	public static Boolean validSuffix(long nid) {
		if (nid == NID_SUFFIX_JR.longValue()) {
			return true;			
		}else if (nid == NID_SUFFIX_SR.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_I.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_II.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_III.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_IV.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_V.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_VI.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_VII.longValue()){
			return true;			
		}else if (nid == NID_SUFFIX_VIII.longValue()){
			return true;			
		}
		return false;		
	}

	/**
	 * Lower-cases first, so "Jr." and "JR" both give NID_SUFFIX_JR. Only jr and sr accept a
	 * trailing dot, numerals stop at viii, and anything else, such as "ix" or "3rd", gives null. A
	 * null argument throws NullPointerException at toLowerCase.
	 */
	public static Long validSuffixText(String suffix){
		suffix = suffix.toLowerCase();
		if (suffix.equals("jr") || suffix.equals("jr.")) {
			return NID_SUFFIX_JR;			
		} else if (suffix.equals("sr") || suffix.equals("sr.")){
			return NID_SUFFIX_SR;			
		}else if (suffix.equals("i")){
			return NID_SUFFIX_I;			
		}else if (suffix.equals("ii")){
			return NID_SUFFIX_II;			
		}else if (suffix.equals("iii")){
			return NID_SUFFIX_III;			
		}else if (suffix.equals("iv")){
			return NID_SUFFIX_IV;			
		}else if (suffix.equals("v")){
			return NID_SUFFIX_V;			
		}else if (suffix.equals("vi")){
			return NID_SUFFIX_VI;			
		}else if (suffix.equals("vii")){
			return NID_SUFFIX_VII;			
		}else if (suffix.equals("viii")){
			return NID_SUFFIX_VIII;			
		}
		return null;		
	}

	
	/**
	 * The be is fixed to NID_PERSON and the parent argument passed up is always null.
	 */
	public NeuronPerson(String name, Long owned_by, String eval, Byte value_type,Long initating_txid) {
		super(name, owned_by, Consts.NID_PERSON, null, eval, value_type, initating_txid);
	}

	
	
	public void getPerson(String name, Long reln_nid, Long reln_value) {
		
		
	}
	
	
	@Override
	public NEWNEURONSTATUS validateTxStage(Long txid, Long sender_nid) throws LegacyException.NotValidException {
		NEWNEURONSTATUS nns = null;
		
		Long nid_emulated = this.getNidEmulated();
		
		ANNE.getHeight();

		// Owner and sponsor are set before the record is made, because the helper call reads them
		// back through the getters.
		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(sender_nid);
		
		
		// Checked before the record is made, since the record and every seeded txid below are
		// keyed on nid_emulated.
		if (nid_emulated == null) {
			System.out.println("THIS IS CATASTRPHIC");
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}
		
		try {
			
			// Unlike the location path, the sponsor is passed into the person record.
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(
					nid_emulated, 
					this.getName(), 
					Consts.NID_PERSON, 
					this.getOwnedBy(),  
					this.getSponsoredBy(), 
					(byte) 6, (byte) 1,
					txid,
					(byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}
		// Anything other than NEW_OK returns before any link is written.
		if (!nns.equals(NEWNEURONSTATUS.NEW_OK)) {			
			return nns;
		}

		Db.useDSLContext(ctx -> {
			//be node
			Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
			this.setTxidEmulated(txid_emulated);

			DBHelperInternal.insertNodeRelon(ctx,
					txid,
					txid_emulated,
					nid_emulated, (byte) 1,
					Consts.NID_INST, (byte) 1,
					Consts.NID_PERSON,
					null,
					"neuronPersonBe");

			//person node (or story itself)
			boolean isANNEChasing = Consts.isANNE(sender_nid);
			
			// For a sender other than ANNE, the name goes through Collab3Helper with a txid seeded
			// from the transaction txid plus "per". When ANNE is the sender, the name is a direct
			// node link whose txid is seeded again from txid_emulated.
			if (isANNEChasing == false) {//is personl story, notify real person				
				Long txid_emulated2 = Conversions.getSeededLongFromString(txid+ "per");
				System.out.println("person txid_emulated2:" + txid_emulated2);
								
				Collab3Helper.insertNewCollab3(ctx, 
						txid_emulated2, 
						nid_emulated, (byte) 1, 	
						Consts.NID_NAME, (byte) 7,
						
						null, 
						this.getName(),
						sender_nid, /* should be ANNE */
						Consts.NID_ANNE, 
						Consts.NID_PERSON, 
						"p", 
						(byte) 5, null);



			} else {
				Long txid_emulated3 = Conversions.getSeededLongFromAnotherLong(txid_emulated);
				DBHelperInternal.insertNodeRelon(ctx, 
						txid,  
						txid_emulated3, 
						nid_emulated, (byte) 1,
						Consts.NID_NAME, 
						(byte) 7, 
						null, 
						this.getName(),
						"neuronPersonBeName");
			}
			
		});		
		
		
		// genOuts runs only when chasing, after the be and name links are in place.
		if (bDOINGCHASE) {
			genOuts(nid_emulated); //move emulated id to regular id
		}
		

		
		
		return nns;
	}

	/**
	 * Replay path with the same checks and writes as validateTxStage, but through the fixer
	 * helper, with links gated on fcr.bREDONEURON and no genOuts call.
	 */
	public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long txid, 
			Long sender_nid) throws LegacyException.NotValidException {
		NEWNEURONSTATUS nns = null;
		
		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(sender_nid);
		
		
		// Checked after owner and sponsor are set but before the record is made, so a missing nid
		// writes nothing.
		if (nid_emulated == null) {
			System.out.println("THIS IS CATASTRPHIC");			
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}

		
		try {
			
			nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(
					txid, //b/c we are using fcr which wont be valid
					fcr,
					nid_emulated, 
					this.getName(), 
					Consts.NID_PERSON, 
					this.getOwnedBy(),  
					this.getSponsoredBy(), 
					(byte) 6, (byte) 1
					);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}
		// Any other status, for example a record that already exists, returns before links.
		if (!nns.equals(NEWNEURONSTATUS.NEW_OK)) {
			
			return nns;
		}
	
		// With bREDONEURON unset only the record is handled; no be or name link is written.
		if (fcr.bREDONEURON) {
			Db.useDSLContext(ctx -> {
				//be node
				Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
				this.setTxidEmulated(txid_emulated);
	
				DBHelperInternal.insertNodeRelon(ctx,
						txid,
						txid_emulated,
						nid_emulated, (byte) 1,
						Consts.NID_INST, (byte) 1,
						Consts.NID_PERSON,
						null,
						"neuronPersonBe");
	
				//person node (or story itself)
				boolean isANNEChasing = Consts.isANNE(sender_nid);
				
				if (isANNEChasing == false) {//is personl story, notify real person				
					Long txid_emulated2 = Conversions.getSeededLongFromString(txid+ "per");
					System.out.println("person txid_emulated2:" + txid_emulated2);
									
					Collab3Helper.insertNewCollab3(ctx, 
							txid_emulated2, 
							nid_emulated, (byte) 1, 	
							Consts.NID_NAME, (byte) 7,
							
							null, 
							this.getName(),
							sender_nid, /* should be ANNE */
							Consts.NID_ANNE, 
							Consts.NID_PERSON, 
							"p", 
							(byte) 5, null);
	
	
	
				} else {
					Long txid_emulated3 = Conversions.getSeededLongFromAnotherLong(txid_emulated);
					DBHelperInternal.insertNodeRelon(ctx, 
							txid,  
							txid_emulated3, 
							nid_emulated, (byte) 1,
							Consts.NID_NAME, 
							(byte) 7, 
							null, 
							this.getName(),
							"neuronPersonBeName");
				}
				
			});
		}		
		
				
		return nns;
	}

}
