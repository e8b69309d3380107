/*
 * Maps Amazon in-app purchase SKU strings to enum constants, each tied to one marketplace code,
 * and derives a price from each SKU's digits. fromSku finds a constant by SKU and marketplace.
 */
package jp.ne.cybenex.tanshanotora.amazon;

public enum AmazonSku {
    IAP100("jp.ne.cybenex.tanshanotora.amazon.100tcoin", "JP"),
    IAP300("jp.ne.cybenex.tanshanotora.amazon.300tcoin", "JP"),
    IAP500("jp.ne.cybenex.tanshanotora.amazon.500tcoin", "JP"),
    IAP900("jp.ne.cybenex.tanshanotora.amazon.900tcoin", "JP"),
    IAP2600("jp.ne.cybenex.tanshanotora.amazon.2600tcoin", "JP"),
    IAP4400("jp.ne.cybenex.tanshanotora.amazon.4400tcoin", "JP"),
    IAP8400("jp.ne.cybenex.tanshanotora.amazon.8400tcoin", "JP");

    /**
     * Scans the constants in declaration order and returns the first whose SKU and marketplace
     * both match; a null or unknown argument gives null.
     */
    public static AmazonSku fromSku(String sku, String marketplace) {
        for (AmazonSku ats : AmazonSku.values()) {
            if (ats.getSku().equals(sku)) {
                // The marketplace must match as well as the SKU, so the 300 SKU with "US" yields
                // null.
                if (ats.getAvailableMarketplace() == marketplace
                    || ats.getAvailableMarketplace().equals(marketplace)) {
                    return ats;
                }
            }
        }
        return null;
    }
    
    public int getUnitPrice() {
        // Keeps only the digits of the SKU string, so "jp.ne.cybenex.tanshanotora.amazon.2600tcoin"
        // gives 2600; a digit anywhere else in the SKU would be joined into the number.
        String price = sku.replaceAll("[^0-9]", ""); 
        return Integer.parseInt(price);
    }

    public String getSku() {
        return sku;
    }

    public String getAvailableMarketplace() {
        return availableMarketplace;
    }

    private final String sku;
    private final String availableMarketplace;

    AmazonSku(String sku, String availableMarketplace) {
        this.sku = sku;
        this.availableMarketplace = availableMarketplace;
    }
}
