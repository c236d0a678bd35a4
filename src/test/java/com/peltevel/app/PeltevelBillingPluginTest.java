/*
 * Exercises the billing plugin through the app host. Products are listed into the store by a host
 * step, then queried, bought, restored and acknowledged through plugin calls, and the resolves,
 * rejects and purchaseUpdated events are read back from the host output. One test completes a
 * purchase directly through completePurchase to follow the paid path; in the other tests the
 * purchase flow ends without payment.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeltevelBillingPluginTest {

    /**
     * A store listing fed to the host as a step; querySubscriptions returns only products that
     * were listed this way.
     */
    private static final String MONTHLY = "{'store':{'productId':'peltevel_pro_monthly','title':'Pro','price':'€4.99',"
        + "'priceCurrencyCode':'EUR','priceAmountMicros':4990000,'billingPeriod':'P1M','offerToken':'tok-m','basePlanId':'monthly'}}";
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.start();
        // Registers the purchaseUpdated listener before each test, so purchase events reach the
        // output.
        host.run("{'call':'PeltevelBilling.addListener','options':{'eventName':'purchaseUpdated'}}");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns the first output line of a raw call, which for a failing call is its reject line.
     */
    private String reject(String call) throws Exception {
        return host.run(call).get(0);
    }

    @Test
    public void listedSubscriptionsAreQueriedWithTheirFirstOffer() throws Exception {
        assertTrue(host.call("PeltevelBilling.isAvailable", "{}").getBoolean("available"));
        // With nothing listed yet, the query resolves with an empty array rather than rejecting.
        assertEquals(0, host.call("PeltevelBilling.querySubscriptions", "{}").getJSONArray("products").length());
        host.run(MONTHLY);
        JSONObject product = host.call("PeltevelBilling.querySubscriptions", "{}").getJSONArray("products").getJSONObject(0);
        assertEquals("peltevel_pro_monthly", product.getString("productId"));
        assertEquals("Pro", product.getString("title"));
        assertEquals("€4.99", product.getString("price"));
        assertEquals("EUR", product.getString("priceCurrencyCode"));
        assertEquals("P1M", product.getString("billingPeriod"));
        assertEquals("tok-m", product.getString("offerToken"));
        assertEquals("monthly", product.getString("basePlanId"));
    }

    @Test
    public void purchaseOpensTheFlowAndNobodyPaysHere() throws Exception {
        host.run(MONTHLY);
        assertEquals("reject PeltevelBilling.purchase missing_productId", reject("{'call':'PeltevelBilling.purchase'}"));
        // Launching the flow resolves launched true; with nobody paying, the flow ends and the
        // listener receives state cancelled.
        assertTrue(host.call("PeltevelBilling.purchase", "{'productId':'peltevel_pro_monthly'}").getBoolean("launched"));
        assertEquals("cancelled", host.last("event PeltevelBilling.purchaseUpdated").getString("state"));
        // Only the prefix is checked, so any detail after the product id is free to vary.
        assertTrue(reject("{'call':'PeltevelBilling.purchase','options':{'productId':'peltevel_pro_annual'}}")
            .startsWith("reject PeltevelBilling.purchase product_not_found: peltevel_pro_annual"));
        assertEquals(0, host.call("PeltevelBilling.restorePurchases", "{}").getJSONArray("purchases").length());
        JSONObject unknown = host.call("PeltevelBilling.acknowledge", "{'purchaseToken':'unknown'}");
        assertFalse(unknown.getBoolean("acknowledged"));
        // 8 is BillingResponseCode.ITEM_NOT_OWNED; an unknown token resolves with acknowledged
        // false, while a missing token rejects.
        assertEquals(8, unknown.getInt("responseCode"));
        assertEquals("reject PeltevelBilling.acknowledge missing_purchaseToken", reject("{'call':'PeltevelBilling.acknowledge'}"));
    }

    @Test
    public void aPurchaseCompletedByTheTestIsReportedRestoredAndAcknowledged() throws Exception {
        host.run(MONTHLY);
        // The purchase is finished from the test side, and idling lets the resulting update reach
        // the listener as state purchased with the same token.
        Purchase paid = StandInStore.completePurchase("peltevel_pro_monthly");
        host.run("{'idle':10}");
        JSONObject update = host.last("event PeltevelBilling.purchaseUpdated");
        assertEquals("purchased", update.getString("state"));
        assertEquals(paid.getPurchaseToken(), update.getString("purchaseToken"));
        JSONObject restored = host.call("PeltevelBilling.restorePurchases", "{}").getJSONArray("purchases").getJSONObject(0);
        assertEquals("peltevel_pro_monthly", restored.getString("productId"));
        // A restored purchase starts unacknowledged; acknowledging it by token sets the flag that
        // the next restore reports.
        assertFalse(restored.getBoolean("acknowledged"));
        assertTrue(host.call("PeltevelBilling.acknowledge", "{'purchaseToken':'" + paid.getPurchaseToken() + "'}").getBoolean("acknowledged"));
        assertTrue(host.call("PeltevelBilling.restorePurchases", "{}").getJSONArray("purchases").getJSONObject(0).getBoolean("acknowledged"));
    }
}
