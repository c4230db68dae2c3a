/*
 * Checks what UpgradeActivity.buyPremium does with the billing answer. With the default unpaid
 * answer it shows a toast, stores no premium flag and stays open. With a paid answer it stores
 * "premium" in PREF_PREMIUM, sets AccountInformation.isPremiumAccount and finishes, after which a
 * resumed Home hides its upgrade tip and the photo editor has no adView.
 */
package com.example.pranavi.faceswap_0710;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    /**
     * The paid answer is static state in BillingService, so it is reset after each test; without
     * this, a test that set it would make later purchases succeed.
     */
    @After
    public void billingAnswersUnpaidAgain() {
        BillingService.answerPaidForTest(false);
    }

    /**
     * Reads the flag a purchase writes, defaulting to false when the key is absent, so a run with
     * nothing stored counts as free.
     */
    private static boolean storedPremium() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PREMIUM", Context.MODE_PRIVATE)
                .getBoolean("premium", false);
    }

    @Test
    public void anUnpaidPurchaseLeavesTheUserFree() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        upgrade.buyPremium(null);
        assertEquals("The purchase did not complete. You are still on the free version.", ShadowToast.getTextOfLatestToast());
        assertFalse(storedPremium());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void aPaidPurchaseStoresPremiumWhichLiftsTheTipAndTheBanner() throws Exception {
        // Home is created while still free, so the pause and resume below check that it picks up
        // premium without being rebuilt.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        BillingService.answerPaidForTest(true);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        upgrade.buyPremium(null);
        assertTrue(storedPremium());
        assertTrue(AccountInformation.isPremiumAccount);
        assertTrue(upgrade.isFinishing());

        home.pause().resume();
        assertEquals(View.INVISIBLE, home.get().upgradeTip.getVisibility());
        PhotoEditor.imageBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        assertNull(PhotoEditorTest.openEditor().findViewById(R.id.adView));
    }
}
