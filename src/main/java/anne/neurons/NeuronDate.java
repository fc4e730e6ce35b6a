/*
 * Registers a gregorian date neuron (an instance of Consts.NID_DATE_GREGORIAN) whose name is the
 * date text: "YYYY", "YYYY-MM" or "YYYY-MM-DD". Validation writes the record, the instance relon
 * and the name relon like the other global neurons. At mining, parseDateString splits the text and
 * checkAndReserve_apply makes sure its parts exist: the year, month and day as integer neurons
 * and the month of the year as a neuron of the monthyear_nid class. Every part made there is
 * listed in update_at_mining so its height can be stamped with the block's.
 */
package anne.neurons;

import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;
import anne.utils.JsonHelper;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;

import brs.LegacyException;
import brs.db.sql.Db;

import com.google.gson.JsonElement;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jooq.DSLContext;

public class NeuronDate extends Neuron {

	/**
	 * The class of the month-of-year parts, whose names read "YYYY-MM".
	 */
	public static Long monthyear_nid = Conversions.getSeededLongFromString("gregorian month of year");

	private static final Pattern DATE_TEXT = Pattern.compile("^(\\d{4})(?:-(\\d{2})(?:-(\\d{2}))?)?$");

	/**
	 * Filled by parseDateString; month and day stay 0 when the text leaves them out.
	 */
	public int year = 0;
	public int month = 0;
	public int day = 0;

	/**
	 * Nids of the parts made by checkAndReserve_apply, at most four.
	 */
	public ArrayList<Long> update_at_mining = new ArrayList<Long>();

	private Long initiating_txid;

	public NeuronDate(String my_name, Long my_sponsor, String eval_callback, Byte my_type, Long initiating_txid) {
		super(my_name, Consts.NID_ANNE, Consts.NID_DATE_GREGORIAN, my_sponsor, eval_callback, my_type, initiating_txid);
		this.initiating_txid = initiating_txid;
	}

	/**
	 * Returns {year, month, day} for a valid date text, with 0 for a part left out, or null. A
	 * partial date ("YYYY" or "YYYY-MM") passes only when bALLOW_PARTIAL is set.
	 */
	private static int[] parseParts(String value, boolean bALLOW_PARTIAL) {
		if (value == null) {
			return null;
		}
		Matcher m = DATE_TEXT.matcher(value.trim());
		if (!m.matches()) {
			return null;
		}
		int y = Integer.parseInt(m.group(1));
		int mo = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
		int d = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (y < 1) {
			return null;
		}
		if (m.group(2) != null && (mo < 1 || mo > 12)) {
			return null;
		}
		if (m.group(3) != null && (d < 1 || d > YearMonth.of(y, mo).lengthOfMonth())) {
			return null;
		}
		if (!bALLOW_PARTIAL && d == 0) {
			return null;
		}
		return new int[] { y, mo, d };
	}

	/**
	 * The API's answer for a date that no neuron holds yet: available when the text is a valid
	 * gregorian date, an incorrect request otherwise.
	 */
	public static JsonElement testDate(String value, boolean bALLOW_PARTIAL) {
		if (parseParts(value, bALLOW_PARTIAL) == null) {
			return AE_HTTP.ERROR_INCORRECT_REQUEST("'" + value + "' is not a valid gregorian date (YYYY-MM-DD"
					+ (bALLOW_PARTIAL ? ", YYYY-MM or YYYY" : "") + ")", AE_HTTP.INCORRECT_PARAMETER);
		}
		return JsonHelper.processMsgReturn("good", "available");
	}

	/**
	 * The nid of the ANNE date neuron with this text, or null.
	 */
	public static Long getDateByString(DSLContext ctx, String datestr) {
		return DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, datestr, Consts.NID_DATE_GREGORIAN, Consts.NID_ANNE);
	}

	/**
	 * Splits the text into year, month and day; returns false and keeps the parts at 0 when the
	 * text is not a date.
	 */
	public Boolean parseDateString(String datestr) {
		int[] parts = parseParts(datestr, true);
		if (parts == null) {
			year = 0;
			month = 0;
			day = 0;
			return false;
		}
		year = parts[0];
		month = parts[1];
		day = parts[2];
		return true;
	}

	/**
	 * Makes the parts of the parsed date that are missing and lists each new one in
	 * update_at_mining. Parts that already exist are left as they are.
	 */
	public void checkAndReserve_apply() {
		if (year == 0) {
			return;
		}
		Db.useDSLContext(ctx -> {
			reserveNumber(ctx, year, "year");
			if (month > 0) {
				reserveNumber(ctx, month, "month");
			}
			if (day > 0) {
				reserveNumber(ctx, day, "day");
			}
			if (month > 0) {
				String monthyear = String.format("%04d-%02d", year, month);
				Long existing = DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, monthyear, monthyear_nid, Consts.NID_ANNE);
				if (existing == null) {
					Long part_nid = Conversions.getSeededLongFromString(monthyear + "monthyear");
					Long made = TheMother.manualKeylessNeuron(ctx, part_nid, monthyear, monthyear_nid, (byte) 1, null);
					if (made != null) {
						update_at_mining.add(made);
					}
				}
			}
		});
	}

	private void reserveNumber(DSLContext ctx, int number, String part) {
		String name = String.valueOf(number);
		Long existing = DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, name, Consts.NID_INTEGER, Consts.NID_ANNE);
		if (existing != null) {
			return;
		}
		String safe_seed = getName() + "datepart" + part + number;
		try {
			Long made = NumberInteger.resolveOrMakeNumber(ctx, initiating_txid, number, safe_seed, Consts.NID_ANNE);
			if (made != null) {
				update_at_mining.add(made);
			}
		} catch (LegacyException e) {
			e.printStackTrace();
		}
	}

	@Override
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(fees_from_nid);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, this.getName(), Consts.NID_DATE_GREGORIAN,
					this.getOwnedBy(), this.getSponsoredBy(), (byte) 6, (byte) 1,
					this_txid, (byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("date nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		Db.useDSLContext(ctx -> {
			writeRelons(ctx, this_txid, nid_emulated, fees_from_nid);
		});

		if (bDOINGCHASE) {
			genOuts(nid_emulated);
		}

		return nns;
	}

	/**
	 * Replays the record through the fixer with fcr; the relons are written only when
	 * fcr.bREDONEURON is set.
	 */
	public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long this_txid, Long fees_from_nid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(fees_from_nid);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid, fcr, nid_emulated, this.getName(), Consts.NID_DATE_GREGORIAN,
					this.getOwnedBy(), this.getSponsoredBy(), (byte) 6, (byte) 1);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("date nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		if (fcr.bREDONEURON) {
			Db.useDSLContext(ctx -> {
				writeRelons(ctx, this_txid, nid_emulated, fees_from_nid);
			});
		}

		return nns;
	}

	private void writeRelons(DSLContext ctx, Long this_txid, Long nid_emulated, Long fees_from_nid) {

		Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
		setTxidEmulated(txid_emulated);

		DBHelperInternal.insertNodeRelon(ctx, this_txid,
				txid_emulated, nid_emulated, (byte) 1,
				Consts.NID_INST, (byte) 1, Consts.NID_DATE_GREGORIAN,
				null, "neuronDate");

		Long name_txid = Conversions.getSeededLongFromString(this_txid + "date");

		if (Consts.isANNE(fees_from_nid)) {
			DBHelperInternal.insertNodeRelon(ctx, this_txid,
					name_txid, nid_emulated, (byte) 1,
					Consts.NID_NAME, (byte) 7,
					null, getName(), "neuronDate");
		} else {
			Collab3Helper.insertNewCollab3(ctx, name_txid, nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null, getName(),
					fees_from_nid, Consts.NID_ANNE, Consts.NID_DATE_GREGORIAN, "p",
					(byte) 5, null);
		}
	}

}
