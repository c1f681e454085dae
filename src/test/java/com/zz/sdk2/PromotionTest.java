package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zz.sdk2.stubs.BillingStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The Google Play promotion id reaches the game, and startPay with it buys the promotion. */
public class PromotionTest extends PayTestCase {
	@Test
	public void startPayWithThePromotionIdBuysThePromotionUntilOnDestroy() throws Exception {
		BillingStandIn.setPromotionProductId("promo_gems");
		// The callback may run later, so it stores the id and the test waits until one arrives.
		final List<String> ids = new ArrayList<String>();
		sdk().getGooglePlayPromPropId(new IGooglePlayPromPropId() {
			@Override
			public void onResult(String propId) {
				ids.add(propId);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ids.isEmpty();
			}
		});
		assertEquals("promo_gems", ids.get(0));

		sdk().onGameStart("zone9", "s1", "role1");
		sdk().startPay(listener, "player1", "partner-info", "1.99", "Gem pack", "promo_gems", false);
		idle();
		// No started activity shows that the purchase went to billing, not to the pay screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		JSONObject p = new JSONObject(BillingStandIn.getPromotionPurchases().get(0));
		assertEquals("promo_gems", p.getString("productId"));
		assertEquals("Gem pack", p.getString("productName"));
		assertEquals("1.99", p.getString("price"));
		// startPay's second argument becomes the purchase payload, and its fourth becomes the
		// product name.
		assertEquals("partner-info", p.getString("payload"));
		assertEquals("zone9", p.getString("accountId"));

		// After onDestroy the id is no promotion any more: the pay screen opens for it.
		sdk().onDestroy();
		sdk().startPay(listener, "player1", "partner-info", "1.99", "Gem pack", "promo_gems", false);
		assertEquals(RechargeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, BillingStandIn.getPromotionPurchases().size());
	}
}
