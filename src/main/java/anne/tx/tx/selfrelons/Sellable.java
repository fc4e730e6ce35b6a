/*
 * A keyless sellable neuron seen from a buyer: ANNE owns it, its sponsor sells it, and its price
 * is held in the boosties column of its latest row (SellerHelper.hijackBoostiesAsPriceHolder puts
 * it there). A buy-it self relon pays at least that price to the current sponsor, and while the
 * first buyer's purchase is pending the asset is frozen.
 */
package anne.tx.tx.selfrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.utils.Consts;
import anne.utils.NEURONCACHE;

public class Sellable {

    private final Long asset_nid;
    private final NeuronsRecord asset;

    public Sellable(Long asset_nid) {
        this.asset_nid = asset_nid;
        this.asset = asset_nid == null ? null : NEURONCACHE.getNeuron(asset_nid);
    }

    public Long getCurrentSponsor() {
        return asset == null ? null : asset.getSponsoredBy();
    }

    /**
     * Null when buyer_nid may buy the asset for annies; otherwise the reason it may not. A frozen
     * asset is already being bought, which only bEXISTINGFREEZEOK lets pass.
     */
    public String validateBuySellable(Long buyer_nid, long annies, Boolean bEXISTINGFREEZEOK) {
        if (asset == null) {
            return "nid " + asset_nid + " does not exist";
        }
        if (!Consts.isANNE(asset.getOwnedBy())) {
            return "nid " + asset_nid + " is not owned by anne and is not a sellable.";
        }
        if (!Consts.isKeylessSellable(asset.getOrigin())) {
            return "nid " + asset_nid + " is not a keyless neuron and cannot be sellable.";
        }
        if (asset.getSponsoredBy() == null) {
            return "nid " + asset_nid + " has no sponsor to buy it from.";
        }
        if (asset.getSponsoredBy().equals(buyer_nid)) {
            return "user " + buyer_nid + " already sponsors nid " + asset_nid;
        }
        if (asset.getFreeze() != null && asset.getFreeze() == 1 && !Boolean.TRUE.equals(bEXISTINGFREEZEOK)) {
            return "nid " + asset_nid + " is froze; someone is already buying it.";
        }
        Long price = asset.getBoosties();
        if (price == null || price <= 0) {
            return "nid " + asset_nid + " has no sell price.";
        }
        if (annies < price) {
            return "nid " + asset_nid + " sells for " + price + " annies, not " + annies;
        }
        return null;
    }
}
