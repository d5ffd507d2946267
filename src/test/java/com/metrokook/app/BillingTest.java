/*
 * Calls the billing and video-ad bridge methods and checks the scripts and toasts the page gets.
 * With the billing objects the activity starts with, buying, subscribing, restoring and the silent
 * verifications all report failure or "owned":false. One test clears activity.billing first, to
 * see the not-ready answers and to see that a silent verification leaves a connected billing
 * object behind.
 */
package com.metrokook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Billing and the video ad through their stand-ins. */
public class BillingTest extends AppTestBase {

    @Test
    public void buyAndSubscribeEndUnpaid() {
        bridge.buyPro();
        // buyPro reports null as the product to onPurchaseResult, while subscribePro below passes
        // "sub-" followed by its period.
        assertEquals("if(window.onPurchaseResult)window.onPurchaseResult(false,null,\"خرید انجام نشد\");", lastScript());
        assertEquals("در حال باز کردن پرداخت…", ShadowToast.getTextOfLatestToast());
        bridge.subscribePro("6m");
        assertEquals("if(window.onPurchaseResult)window.onPurchaseResult(false,\"sub-6m\",\"خرید انجام نشد\");", lastScript());
    }

    @Test
    public void restoreFindsNoPurchase() {
        bridge.restorePurchase();
        assertEquals("if(window.onPurchaseRestored)window.onPurchaseRestored(false,null,\"خریدی پیدا نشد\");", lastScript());
    }

    @Test
    public void silentVerificationsAnswerNotOwned() {
        bridge.verifyBazaarPurchaseSilent();
        assertEquals("if(window.onBazaarVerify)window.onBazaarVerify({\"type\":\"pro\",\"owned\":false});", lastScript());
        bridge.verifyBazaarSubscriptionSilent();
        assertEquals("if(window.onBazaarVerify)window.onBazaarVerify({\"type\":\"subscription\",\"owned\":false});", lastScript());
    }

    @Test
    public void callsBeforeTheBillingConnectionExists() {
        // With billing null, buyPro answers only with a toast and restorePurchase with a failed
        // onPurchaseRestored.
        activity.billing = null;
        bridge.buyPro();
        assertEquals("اتصال به فروشگاه آماده نیست", ShadowToast.getTextOfLatestToast());
        bridge.restorePurchase();
        assertEquals("if(window.onPurchaseRestored)window.onPurchaseRestored(false,null,\"اتصال به بازار آماده نیست\");", lastScript());
        bridge.verifyBazaarSubscriptionSilent();
        // The silent subscription check sets up a new connection, so billing is no longer null.
        assertTrue(activity.billing.isConnected());
    }

    @Test
    public void noVideoAdIsShown() {
        bridge.showVideoAd();
        // Runs the main looper so the toast that showVideoAd posts is shown before it is read.
        lastScript();
        assertEquals("تبلیغی برای نمایش نیست", ShadowToast.getTextOfLatestToast());
    }
}
