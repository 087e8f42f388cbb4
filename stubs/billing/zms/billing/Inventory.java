// Stand-in for the in-app billing helper's inventory (see IabHelper): no purchase is owned.
package zms.billing;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
