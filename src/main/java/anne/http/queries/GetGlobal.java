/*
 * Answers whether a text value is still free within one of a fixed set of global neuron classes.
 * The class nid selects a branch. Most branches look for an existing narr with that class and text
 * under ANNE, then a Collab3 record with the same class and text. The first hit returns a "good
 * but already taken" reply, and no hit returns "available". Images, dates, anndles and anorgs get
 * their own checks. An unlisted class gets an illegal-attempt error.
 */
package anne.http.queries;

import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.neurons.NeuronAnorg;
import anne.neurons.NeuronDate;
import anne.neurons.NeuronImg;
import anne.utils.AnndleHelper;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.JsonHelper;
import anne.utils.exceptions.AE_HTTP;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * checks whether a value of a global class
 * is still available
 */
public final class GetGlobal extends APIServlet.JsonRequestHandler {

    public GetGlobal()
    {
        // Declares the two request parameters this handler reads, "class_nid" and "value".
        super( new APITag[]{   APITag.HYPERGRAPH }, "class_nid", "value" );
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {


        Long class_nid = Conversions.getNid(req,"class_nid",true);
        // The value is trimmed before any lookup, so surrounding spaces never make a value look
        // new.
        String value = req.getParameter("value");
        if ( value == null ) {
            return AE_HTTP.GENERAL_ERROR("missing value parameter");
        }
        value = value.trim();

        NarrRecord rr = null;
        // Integer class: an ANNE narr with this text counts as taken. Failing that, a Collab3
        // record with the same class and text also counts as taken.
        if ( class_nid.equals( Consts.NID_INTEGER )) {
            rr = DBHelper.getNarrByTextAndBe(class_nid,value,Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The number '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr,"The number '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if ( class_nid.equals( Consts.NID_IMG ) ) {
            // Images are matched by fingerprint through NeuronImg rather than by narr text. The
            // Collab3 check still uses the raw value.
            NarrRecord ifrr = NeuronImg.getImgByFinger(value);
            if ( ifrr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(ifrr,"that img fingerprint already exists",AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 == null ) {
                    return JsonHelper.processMsgReturn("good","available");
                } else {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The fingerprint '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
                }
            }
        } else if ( class_nid.equals( Consts.NID_DATE_GREGORIAN) ) {
            // Date class. When neither a narr nor a Collab3 record exists, the reply comes from
            // NeuronDate.testDate, so a free value can still be refused if the date itself does
            // not pass that test.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value,Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The date '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr,"The date '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
                } else {
                    return NeuronDate.testDate(value, true);
                }
            }
        } else if (class_nid.equals( Consts.NID_LOCATION )) {
            rr = DBHelper.getNarrByTextAndBe(class_nid,value,Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The location '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr,"The location '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if ( class_nid.equals( Consts.NID_ANNDLE )) {
            // Anndles are checked for format first, then against reserved words. Only a valid,
            // unreserved string reaches the database.
            if (!AnndleHelper.isValidAnndleString(value))
            {
                return AE_HTTP.GENERAL_ERROR("invalid anndle string.  Numbers, letters, _ and . permitted.");
            } else if ( AnndleHelper.isReserved( value ))
            {
                return AE_HTTP.GENERAL_ERROR("That is a reserved word");
            }
            // Uses the EXACT lookup variant, and no Collab3 record is consulted. A free anndle
            // depends only on this single narr query.
            rr = DBHelper.getNarrByTextAndBe_EXACT(Consts.NID_ANNDLE,value, Consts.NID_ANNE);
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The anndle '"+value+"' is already taken", AE_HTTP.ALREADY_TAKEN);
            } else {
                // The standard "available" reply is reused and extended with a "result" object
                // carrying the anndle's pricing from AnndleHelper.
                JsonObject goodObj = (JsonObject) JsonHelper.processMsgReturn("good","available");
                AnndleHelper AB = new AnndleHelper(value);
                JsonObject ab = new JsonObject();
                ab.addProperty("anndle",AB.anndle);
                ab.addProperty("anndle_annies_price",AB.anndle_annies_price);
                // The price in annies is divided by 100, the same factor used for block rewards in
                // GetMiningInfoNew. For example, 25000 annies is reported as 250 ANNE.
                ab.addProperty("anndle_anne_price",AB.anndle_annies_price/100);
                goodObj.add("result",ab);
                return goodObj;
            }
        } else if (class_nid.equals(Consts.NID_EC_ACTION)) {
            // Action class: same narr-then-Collab3 sequence as the integer branch.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value,Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The action '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The action '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if (class_nid.equals(Consts.NID_EC_NON_LIVING_THING)) {
            // Non-living-thing class: same narr-then-Collab3 sequence.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The non-living thing '"+value+"' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The  non-living thing '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if (class_nid.equals(Consts.NID_EC_LIVING_THING))  {
            // Living-thing class: same narr-then-Collab3 sequence.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The living thing '"+value+"' is already an ANNE neuorn", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The living '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        }  else if (class_nid.equals(Consts.NID_GROUP))  {
            // Group class: same narr-then-Collab3 sequence.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The group '"+value+"' is already an ANNE neuorn", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The group '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if (class_nid.equals(Consts.NID_GROUP_EVENT))  {
            // Group-event class: same narr-then-Collab3 sequence.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The group event '"+value+"' is already an ANNE neuorn", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The group event '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if ( class_nid.equals( Consts.NID_ANORG )) {
            // An anorg name must pass NeuronAnorg.validateAnorgName before any lookup. A failing
            // name returns an illegal-attempt error instead of an availability answer.
            Boolean good = NeuronAnorg.validateAnorgName(value);
            if ( !good )
            {
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("This is an invalid Anorg name.  Anorg names must be alpha num with single spaces and no leading or trailing spaces.");
            }

            // The be argument is null here, unlike the other branches, which pass NID_ANNE. No
            // Collab3 record is consulted for anorgs.
            rr = DBHelper.getNarrByTextAndBe(class_nid,value,null) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The anorg '"+value+"' is already taken", AE_HTTP.ALREADY_TAKEN);
            } else {
                return JsonHelper.processMsgReturn("good","available");
            }
        } else if (class_nid.equals(Consts.NID_PERSON))  {
            // Passes Consts.NID_PERSON directly, which equals class_nid inside this branch.
            rr = DBHelper.getNarrByTextAndBe(Consts.NID_PERSON,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The person '"+value+"' is already an ANNE neuorn", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The person '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else if (class_nid.equals(Consts.NID_COMPANY))  {
            // Passes Consts.NID_COMPANY directly, which equals class_nid inside this branch.
            rr = DBHelper.getNarrByTextAndBe(Consts.NID_COMPANY,value, Consts.NID_ANNE) ;
            if ( rr != null ) {
                return AE_HTTP.EXIT_GOOD_BUT(rr,"The company '"+value+"' is already an ANNE neuorn", AE_HTTP.ALREADY_TAKEN);
            } else {
                Collab3Record c3 = Collab3Helper.getC3ByTextAndBe(class_nid,value);
                if ( c3 != null ) {
                    return AE_HTTP.EXIT_GOOD_BUT(rr, "The company '" + value + "' is already an ANNE neuron", AE_HTTP.ALREADY_TAKEN);                } else {
                    return JsonHelper.processMsgReturn("good","available");
                }
            }
        } else {
            // Any class nid not matched above is refused, and its numeric value is echoed in the
            // error text.
            return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(class_nid.toString() + " is not a valid global class");
        }

    }

}
