/*
 * Represents one anndle string with its lookup state and a length-based price, and screens
 * candidate strings. Both constructors end in anndleByString. It stores the string, looks it up
 * under Consts.NID_ANNDLE through DBHelper to set bNEW, and then computes anndle_annies_price,
 * which getJson reports. The static isReserved and isValidAnndleString checks use no instance
 * state. resolveAnndle runs the same lookup and returns it processed into JSON.
 */
package anne.utils;

import anne.db.tables.Anbl;
import anne.db.tables.records.NarrRecord;

import brs.db.sql.Db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jooq.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnndleHelper {

    /**
     * Ceiling for anndle prices in annies; calculateAnndlePrice scales it by a length factor of at
     * most 1.0, so no price goes above it.
     */
    public static int ANNIES_CAP = 1000000000;

    public static int ANNIES_MIN = 1000;

    public String anndle = "";
    /**
     * Stays zero until calculateAnndlePrice runs, so an anndle built from a nid whose stored text
     * is empty keeps a price of zero.
     */
    public int anndle_annies_price = 0;

    /**
     * Holds the result of the last lookup in getAnndleNidAndOuts: true when no records were found,
     * and also true if no lookup ever ran.
     */
    public Boolean bNEW = true;

    private static final Logger logger = LoggerFactory.getLogger(AnndleHelper.class);

    /**
     * Every entry is lowercase so the lowercased lookup in isReserved can match it; Set.of rejects
     * duplicate elements, so adding an entry that is already present makes class initialization
     * fail.
     */
    public static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<>(Set.of(
            "anndle",
            "scat", "scatman", "numestone",
            "antor", "asdf", "pdn", "hypergraph", "neuron", "relon", "annkh",
            "adf", "ws", "wss", "sftp","numiner","based",
            "wallet", "contactus",
            "postmaster", "abuse", "security", "hostmaster", "webmaster",
            "admin", "administrator", "sysadmin", "root", "noreply",
            "no-reply", "donotreply", "do-not-reply",
            "ssl", "ssladmin", "sslwebmaster", "ssl-cert",
            "info", "contact", "hello", "support", "help", "sales", "marketing",
            "billing", "accounts", "accounting", "jobs", "careers", "hr",
            "press", "media", "pr", "legal", "compliance", "privacy", "dmca",
            "usenet", "news", "ftp", "www", "uucp",
            "mail", "email", "emailadmin", "mailer-daemon",
            "mailerdaemon", "postoffice", "operations", "ops",
            "it", "tech", "techsupport", "service", "services",
            "feedback", "enquiries", "inquiries", "general", "office",
            "team", "staff", "system", "systemadmin", "systemadministrator",
            "network", "netadmin", "domain", "domainadmin",
            "dns", "dnsadmin", "whois", "registrar", "registrations",
            "subscribe", "unsubscribe", "lists", "list", "bounce", "bounces",
            "auto", "automated", "bot", "api", "developer", "developers",
            "dev", "staging", "test", "demo", "beta"
    )));

    public static Boolean isReserved(String alias) {
        // Trimming and lowercasing first means an input such as " Admin " is caught as the
        // reserved word admin.
        String a = alias.toLowerCase().trim();
        logger.info("testing if '{}' is a reserved word  (size of list:{} words to test against)",a,RESERVED.size());
        if (RESERVED.contains(a)) {
            logger.warn("{} IS A RESERVED WORD!!!",a);
            return true;
        }
        return false;
    }

    public static boolean isValidAnndleString(String alias) {
        if (alias == null || alias.isEmpty())
            return false;
        // Only ASCII letters, digits, dot and underscore pass, with no trimming, so inputs such as
        // "my-name" or "a b" are rejected; the hyphenated reserved words can never pass this
        // check.
        return alias.matches("^[a-zA-Z0-9._]+$");
    }

    public AnndleHelper(Long anndle_nid) {
        String anndle_text = "";
        // Joins the neuron to its Anbl row to fetch the anndle text; the value is read from row 0,
        // so the nid must match at least one row.
        Result<?> result = Db.useDSLContext(ctx -> {
            return ctx
                    .select(Anbl.ANBL.ANBLSTR)
                    .from(anne.db.tables.Neurons.NEURONS)
                    .innerJoin(Anbl.ANBL).on(anne.db.tables.Neurons.NEURONS.ANBL_ID.eq(Anbl.ANBL.ANBL_ID))
                    .where(anne.db.tables.Neurons.NEURONS.NID.eq(anndle_nid))
                    .fetch();
        });
        anndle_text = result.getValue(0, Anbl.ANBL.ANBLSTR);

        // The bNEW set here is overwritten by the lookup inside anndleByString; with empty text
        // nothing else runs, leaving anndle empty, bNEW true and the price at 0.
        if (anndle_text.length() > 0) {
            bNEW = false;
            anndleByString(anndle_text);
        }
    }

    public AnndleHelper(String anndle) {
        anndleByString(anndle);
    }

    public static JsonElement resolveAnndle(String anndle) {
        return JsonHelper.processRelons(DBHelper.getAnndleAndItsRelons(Consts.NID_ANNDLE, anndle));
    }

    public Collection<NarrRecord> getAnndleNidAndOuts(String anndle) {
        Collection<NarrRecord> outs = DBHelper.getAnndleAndItsRelons(Consts.NID_ANNDLE, anndle);

        // Any non-empty record collection marks the anndle as taken; a null or empty result marks
        // it as new.
        if (outs != null && outs.size() > 0)
            bNEW = false;
        else
            bNEW = true;

        return outs;
    }

    public void anndleByString(String anndle) {
        this.anndle = anndle;
        getAnndleNidAndOuts(this.anndle);
        // The price depends only on the length of the stored string, so this call must come after
        // the assignment above.
        calculateAnndlePrice();
    }

    public void calculateAnndlePrice() {
        // The factor falls from 1.0 for a single character to 0.10 for nine or more characters; an
        // empty string also falls through to 0.10.
        float size_factor = 1.0F;
        if (this.anndle.length() == 1) {
            size_factor = 1.0F;
        } else if (this.anndle.length() == 2) {
            size_factor = 0.95F;
        } else if (this.anndle.length() == 3) {
            size_factor = 0.90F;
        } else if (this.anndle.length() == 4) {
            size_factor = 0.8F;
        } else if (this.anndle.length() == 5) {
            size_factor = 0.7F;
        } else if (this.anndle.length() == 6) {
            size_factor = 0.5F;
        } else if (this.anndle.length() == 7) {
            size_factor = 0.35F;
        } else if (this.anndle.length() == 8) {
            size_factor = 0.20F;
        } else {
            size_factor = 0.10F;
        }

        // Example: a four-character anndle gets 0.8 times 1,000,000,000, about 800,000,000 annies;
        // float arithmetic can make the result differ slightly from the exact product.
        this.anndle_annies_price = (int) (size_factor * (float) ANNIES_CAP);
    }

    public JsonObject getJson() {
        JsonObject ab = new JsonObject();
        ab.addProperty("anndle", this.anndle);
        ab.addProperty("anndle_annies_price", this.anndle_annies_price);
        // Integer division by 100 drops any remainder, so a price of about 800,000,000 annies
        // reports about 8,000,000 here.
        ab.addProperty("anndle_anne_price", this.anndle_annies_price/100);
        return ab;
    }
}
