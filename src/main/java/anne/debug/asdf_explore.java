/*
 * Simulates two-sided YES/NO offers in integer coins on a 100,000-point scale, where oddsValue is
 * the maker's share and 100,000 minus it is the taker's share. calculateOddsValue turns a
 * taker:maker ratio into that value. placeOffer validates it and builds an Offer whose capacity
 * for taker stakes is fixed from the maker's risk, and acceptOffer draws that capacity down and
 * returns the taker's payout. All amounts use long arithmetic with truncating division, and errors
 * are printed and signalled by null or -1.
 */
package anne.debug;

/**
 * An engine that calculates the "risk" the Taker will take if they oppose Maker's outcome (taker risk)
 * based on a ratio provided by the Maker.
 * 
 * Steps that each user follow:
 * 1. Maker creates offer, chooses what outcome he supports and at what taker-to-maker ratio they want, and how much of 
 *    their coins (risk) they want to risk. Maker does not get a choice of what odds value they place, this is decided
 *    based on the ratio in Maker's offer.
 * 2. Taker is shown an odd ratio (same thing as ratio given by Maker). Taker chooses amount of coins to risk if they
 *    support opposite outcome of Maker's choice.
 */

public class asdf_explore {

    // Data structure to hold offers
    static class Offer {
        String makerID;
        String outcome; // "YES" or "NO"
        long risk; // Maker's risk in coins
        long oddsValue; // Ratio in internal representation (e.g., 9091 for 10:1)
        long availableTakerRisk; // Remaining risk Takers can accept

        Offer(String makerID, String outcome, long risk, long oddsValue) {
            this.makerID = makerID;
            this.outcome = outcome.toUpperCase();
            this.risk = risk;
            this.oddsValue = oddsValue;
            // Capacity is computed once, after risk and oddsValue are assigned. From then on
            // acceptOffer only subtracts from it.
            this.availableTakerRisk = calculateTakerRisk();
        }

        // Calculate maximum taker risk based on maker's risk and oddsValue
        long calculateTakerRisk() {
            // An out-of-range value yields 0 capacity rather than an exception. For example, risk
            // 100 at 9091 gives 100 × 90909 / 9091 = 999.99, truncated to 999, and at 99010 gives
            // 99000 / 99010, truncated to 0.
            if (oddsValue <= 0 || oddsValue >= 100_000) {
                return 0; // Invalid oddsValue
            }
            // Taker's risk = maker's risk * (100,000 - oddsValue) / oddsValue
            return (risk * (100_000L - oddsValue)) / oddsValue;
        }

        // Get odds ratio for taker (100,000 - oddsValue : oddsValue)
        long[] getOddsRatio() {
            // Example: oddsValue 9091 gives parts 90909 and 9091, whose gcd is 1. Because of the
            // rounding in calculateOddsValue, the ratio comes back as 90909:9091 rather than 10:1.
            long takerPart = 100_000L - oddsValue;
            long makerPart = oddsValue;
            // For any value placeOffer accepts, both parts are at least 1, so gcd is at least 1
            // and the divisions are defined.
            long gcd = gcd(takerPart, makerPart);
            return new long[]{takerPart / gcd, makerPart / gcd};
        }

        // Simple GCD function
        private long gcd(long a, long b) {
            // Euclid's algorithm replaces (a, b) with (b, a mod b) until b is 0. For example,
            // (90909, 9091) becomes (9091, 9090), then (9090, 1), then (1, 0), giving 1.
            while (b != 0) {
                long temp = b;
                b = a % b;
                a = temp;
            }
            return a;
        }
    }

    // Calculate oddsValue based on ratio parts (e.g., 10:1)
    public static long calculateOddsValue(long takerPart, long makerPart) {
        if (takerPart <= 0 || makerPart <= 0) {
            System.out.println("Error: Ratio parts must be positive.");
            return -1;
        }
        // The maker's share is 1/(ratio + 1) of 100,000. For example, 10:1 gives 100000/11 =
        // 9090.9, rounded to 9091, and 1:100 gives 100000/1.01 = 99009.9, rounded to 99010.
        double ratio = (double) takerPart / makerPart;
        long oddsValue = Math.round(100_000D / (ratio + 1D));
        // Extreme ratios can round to an endpoint and are rejected here. For example, 1000000:1
        // gives 0.09999, which rounds to 0.
        if (oddsValue <= 0 || oddsValue >= 100_000) {
            System.out.println("Error: Calculated oddsValue out of range (1 to 99,999).");
            return -1;
        }
        return oddsValue;
    }

    // Main method for testing
    public static void main(String[] args) {
        // Example: 10:1 ratio
        long odds10to1 = calculateOddsValue(10, 1);
        System.out.println("oddsValue for 10:1 = " + odds10to1);
        Offer offer10to1 = placeOffer("Maker2", "YES", 100, odds10to1);
        if (offer10to1 != null) {
            // At 9091 this offer's capacity is 999, so the 1000-coin take is refused with the
            // exceeds-available error and returns -1.
            acceptOffer(offer10to1, "Taker1", "NO", 1000); // Taker risks 1000 coins
        }

        // Example: 1:100 ratio
        long odds1to100 = calculateOddsValue(1, 100);
        System.out.println("oddsValue for 1:100 = " + odds1to100);
        Offer offer1to100 = placeOffer("Maker3", "YES", 100, odds1to100);
        if (offer1to100 != null) {
            // At 99010 the capacity truncates to 0, so even a 1-coin take is refused.
            acceptOffer(offer1to100, "Taker2", "NO", 1); // Taker risks 1 coin
        }
    }

    // Maker places an offer
    public static Offer placeOffer(String makerID, String outcome, long risk, long oddsValue) {
        // Validate inputs
        if (!outcome.equalsIgnoreCase("YES") && !outcome.equalsIgnoreCase("NO")) {
            System.out.println("Error: Outcome must be YES or NO.");
            return null;
        }
        if (risk <= 0) {
            System.out.println("Error: Risk must be positive.");
            return null;
        }
        if (oddsValue <= 0 || oddsValue >= 100_000) {
            System.out.println("Error: Odds value must be between 1 and 99,999.");
            return null;
        }

        // Escrow maker's funds
        if (!escrowFunds(makerID, risk)) {
            System.out.println("Error: Failed to escrow funds.");
            return null;
        }

        // Create offer
        Offer offer = new Offer(makerID, outcome, risk, oddsValue);
        long[] ratio = offer.getOddsRatio();
        System.out.printf("Offer placed: %s risks %d coins on %s at oddsValue %d (Ratio %d:%d, Taker risk: %d coins)%n",
                makerID, risk, outcome, oddsValue, ratio[0], ratio[1], offer.availableTakerRisk);
        return offer;
    }

    // Taker accepts an offer
    public static long acceptOffer(Offer offer, String takerID, String takerOutcome, long takerRisk) {
        // Validate inputs
        if (!takerOutcome.equalsIgnoreCase("YES") && !takerOutcome.equalsIgnoreCase("NO")) {
            System.out.println("Error: Taker outcome must be YES or NO.");
            return -1;
        }
        // Works out which side the maker must hold: a YES taker needs a NO offer and the other way
        // round. Case is ignored even though Offer stores the outcome upper-cased.
        if (!offer.outcome.equalsIgnoreCase(takerOutcome.equalsIgnoreCase("YES") ? "NO" : "YES")) {
            System.out.println("Error: Taker outcome must oppose maker's outcome.");
            return -1;
        }
        if (takerRisk <= 0) {
            System.out.println("Error: Taker risk must be positive.");
            return -1;
        }
        // Takes can be partial. Several takers may each draw from availableTakerRisk until it
        // reaches 0.
        if (takerRisk > offer.availableTakerRisk) {
            System.out.println("Error: Taker risk exceeds available risk (" + offer.availableTakerRisk + " coins).");
            return -1;
        }

        // Escrow taker's funds
        if (!escrowFunds(takerID, takerRisk)) {
            System.out.println("Error: Failed to escrow taker's funds.");
            return -1;
        }

        // Update available taker risk
        offer.availableTakerRisk -= takerRisk;

        // Calculate payout (Taker winning payout)
        long payout = takerRisk + takerRisk * offer.oddsValue / (100_000L - offer.oddsValue);

        // The payout computed above is the stake plus takerRisk × oddsValue / (100,000 −
        // oddsValue). The multiplication happens before the division, so truncation comes last.
        // For example, 999 at 9091 adds 9081909 / 90909 = 99 and pays 1098.
        long[] ratio = offer.getOddsRatio();
        System.out.printf("Taker %s accepted %d coins on %s at %d:%d. Payout if %s wins: %d coins%n",
                takerID, takerRisk, takerOutcome, ratio[0], ratio[1], takerOutcome, payout);
        // Returns the payout on success and -1 on every rejection, so callers must check the sign.
        return payout;
    }

    // Placeholder for escrowing funds; always succeeds
    private static boolean escrowFunds(String userID, long amount) {
        return true;
    }

}
