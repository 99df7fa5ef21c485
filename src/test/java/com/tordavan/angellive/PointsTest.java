/*
 * Drives the points screen under Robolectric with the billing client's builder shadowed, so each
 * test picks the store it needs. Store intercepts BillingClient$Builder.build: it returns the
 * library's real client unless PaidStore.paid is set, and a new PaidStore when it is. PaidStore's
 * static fields are shared between the tests and the screen's billing code. Tests seed held
 * purchases in owned, then read the consumed tokens and the launch count to see what the app did.
 * unpaid runs after every test and resets that state, so a paid store or a held purchase cannot
 * reach the next test.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordavan.angellive.billing.SkusAdapter;
import com.tordavan.angellive.cache.GlobalConstant;
import com.tordavan.angellive.settings.PointsSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Points balance and history, buying through the store, the web payment page. The store
 * answers unpaid (BILLING_UNAVAILABLE) here; only {@link PaidStore#paid}, set by these tests, makes it
 * a paid store.
 */
@Config(shadows = PointsTest.Store.class)
public class PointsTest extends AppTest {

    /**
     * The store a test sets paid: ready, lists the asked SKUs at the seed's prices, holds the
     * purchases a test puts in {@link #owned} and consumes them.
     */
    public static class PaidStore extends BillingClient {
        /**
         * Read by Store.build each time a client is built, so tests set it before opening the
         * screen.
         */
        static boolean paid;
        /**
         * Purchases the store reports as held. Both purchase queries return a copy of this list,
         * and consumeAsync removes entries by token.
         */
        static final List<Purchase> owned = new ArrayList<>();
        /**
         * Tokens passed to consumeAsync, in call order. A token consumed twice appears twice.
         */
        static final List<String> consumed = new ArrayList<>();
        /**
         * Counts launchBillingFlow calls. A launch produces no purchase, so tests use this count
         * only to see that the flow started.
         */
        static int launched;

        /**
         * Response code 0 is BillingClient.BillingResponseCode.OK, so every answer built from this
         * reads as success.
         */
        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(0).build();
        }

        @Override
        public void startConnection(BillingClientStateListener l) {
            // Answers setup synchronously on the caller's thread, so the app's setup listener runs
            // before startConnection returns.
            l.onBillingSetupFinished(ok());
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
            List<SkuDetails> out = new ArrayList<>();
            try {
                // Builds one SkuDetails for each asked SKU. An SKU not named below still gets an
                // entry, at the higher price.
                for (String sku : p.getSkusList()) {
                    // Only points_300 costs 90000000 micros (NT$90); every other SKU costs
                    // 290000000 micros (NT$290), so points_300 is the cheapest entry.
                    long micros = sku.equals("points_300") ? 90000000L : 290000000L;
                    // The price text uses long division of micros by one million: 290000000 /
                    // 1000000 gives NT$290.
                    out.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + sku
                            + "\",\"price\":\"NT$" + micros / 1000000 + "\",\"price_amount_micros\":" + micros
                            + ",\"price_currency_code\":\"TWD\"}"));
                }
            } catch (Exception e) {
                // The SkuDetails constructor declares a checked JSONException, which the
                // listener-based signature cannot throw, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
            l.onSkuDetailsResponse(ok(), out);
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            // Passes a copy, so a later removal from owned by consumeAsync does not change the
            // list the app received.
            l.onQueryPurchasesResponse(ok(), new ArrayList<>(owned));
        }

        @Override
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams params) {
            // Only counts the launch. No purchase listener is called, so a launch never adds a
            // purchase or points.
            launched++;
            return ok();
        }

        @Override
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            // Removes every held purchase with this token, including duplicates a test added. The
            // token is then recorded even if nothing matched.
            owned.removeIf(x -> x.getPurchaseToken().equals(p.getPurchaseToken()));
            consumed.add(p.getPurchaseToken());
            // Reports success with the same token, which tells the listener which purchase was
            // consumed.
            l.onConsumeResponse(ok(), p.getPurchaseToken());
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return ok();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            return new Purchase.PurchasesResult(ok(), new ArrayList<>(owned));
        }

        /**
         * Never calls its listener. Purchases in these tests are consumed, not acknowledged.
         */
        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        }
    }

    /** The store client's builder: the real client (unpaid here) unless a test set the store paid. */
    @Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
    public static class Store {
        /**
         * The builder being built. The unpaid path needs it to run the library's own build.
         */
        @RealObject
        Object real;

        @Implementation
        protected BillingClient build() {
            if (!PaidStore.paid) {
                // Shadow.directlyOn runs the real build method on the real builder and bypasses
                // this shadow, so the call does not come back here.
                return Shadow.directlyOn(real, "com.android.billingclient.api.BillingClient$Builder", "build");
            }
            // A new PaidStore on each build. Its state is static, so every client built during a
            // test sees the same purchases.
            return new PaidStore();
        }
    }

    /**
     * Resets all four static fields of PaidStore. Without this, a paid store, held purchases or
     * counts from one test would carry into the next.
     */
    @After
    public void unpaid() {
        PaidStore.paid = false;
        PaidStore.owned.clear();
        PaidStore.consumed.clear();
        PaidStore.launched = 0;
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // purchaseState is 0, and the token is reused in the orderId, so each token makes a
        // distinct order. The signature is not checked by PaidStore.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.tordavan.angellive\",\"productId\":\""
                + productId + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    /** The points screen, from the personal menu's "我的點數" row. */
    private static ActivityController<PointsSettings> points(String loginId, String password) {
        return PersonalTest.menuRow(PersonalTest.personalPage(loginId, password), 2);
    }

    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // Binds each row fresh through getView with no recycled view, so the text reflects the
        // adapter's current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Joins all of a row's texts with spaces, which is why tests check how the row ends,
            // for example with "300 點".
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private static String amount(Activity a) {
        return PersonalTest.text(a.getWindow().getDecorView(), R.id.amount);
    }

    // ---- buy points ----

    @Test
    public void buyPointsShowsTheStoreErrorAndCreditsNothing() {
        server.createUser("n1user", "pass13", false);
        PointsSettings a = points("n1user", "pass13").get();
        a.findViewById(R.id.btnBuy).performClick();
        // The fragment's view exists only after its transaction runs, so the wait covers both the
        // fragment and its view.
        waitUntil("the dialog", () -> fragment(a, LiveBillingIABDialogFragment.class) != null
                && fragment(a, LiveBillingIABDialogFragment.class).getView() != null);
        View dialog = fragment(a, LiveBillingIABDialogFragment.class).getView();
        TextView error = dialog.findViewById(R.id.error_text);
        // The unpaid real client fails asynchronously, and the error text becomes visible only
        // after that failure arrives.
        waitUntil("the store's error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Google Play App error", error.getText().toString());
        assertEquals(0, server.points("n1user"));
    }

    @Test
    public void buyPointsListsTheProductsAndStartsThePurchase() {
        // Set before the screen opens, so Store.build returns PaidStore.
        PaidStore.paid = true;
        server.createUser("n1paid", "pass13", false);
        PointsSettings a = points("n1paid", "pass13").get();
        a.findViewById(R.id.btnBuy).performClick();
        // The adapter is set only after the SKU query answers, so waiting for it means the
        // products are in.
        waitUntil("the products", () -> fragment(a, LiveBillingIABDialogFragment.class) != null
                && fragment(a, LiveBillingIABDialogFragment.class).getView() != null
                && ((RecyclerView) fragment(a, LiveBillingIABDialogFragment.class).getView().findViewById(R.id.list)).getAdapter() != null);
        View dialog = fragment(a, LiveBillingIABDialogFragment.class).getView();
        SkusAdapter adapter = (SkusAdapter) ((RecyclerView) dialog.findViewById(R.id.list)).getAdapter();
        // Two rows: points_300 at 90000000 micros sorts before the other product at 290000000.
        assertEquals(2, adapter.getItemCount());
        assertEquals("points_300", adapter.getData(0).getSku());   // cheapest first

        // Buying before a row is chosen does nothing; after choosing, the store's flow starts.
        dialog.findViewById(R.id.btnPurchase).performClick();
        // With no row chosen, the purchase button starts no flow.
        assertEquals(0, PaidStore.launched);
        // Chooses row 1 through the adapter's UI manager, as a tap on that row's button would.
        adapter.getUiManager().onButtonClicked(1);
        dialog.findViewById(R.id.btnPurchase).performClick();
        assertEquals(1, PaidStore.launched);
        // Starting the flow credits nothing, because PaidStore never reports a purchase back.
        assertEquals(0, server.points("n1paid"));
    }

    // ---- credit a pending purchase ----

    @Test
    public void pendingPurchaseIsVerifiedCreditedOnceAndConsumed() throws Exception {
        PaidStore.paid = true;
        server.createUser("n2user", "pass13", false);
        ActivityController<PointsSettings> c = points("n2user", "pass13");
        // Waits for the first balance, so the screen's initial load is done before the purchase
        // appears.
        waitUntil("the balance", () -> "0".equals(amount(c.get())));
        letCallsAnswer();
        // The purchase made while away is found when the screen resumes.
        PaidStore.owned.add(purchase("points_300", "tok-n2"));
        // Pausing first lets resume run its lifecycle callbacks again, and the new purchase is
        // found then.
        c.pause().resume();
        waitUntil("the consumption", () -> PaidStore.consumed.contains("tok-n2"));
        waitUntil("the new balance", () -> "300".equals(amount(c.get())));
        assertEquals(300, server.points("n2user"));
        // One record for the one credited purchase, ending with the 300 points of points_300.
        waitUntil("the purchase record", () -> rows(c.get()).size() == 1);
        assertTrue(rows(c.get()).toString(), rows(c.get()).get(0).endsWith("300 點"));

        // The store reports the same purchase again: the server credits a token once.
        PaidStore.owned.add(purchase("points_300", "tok-n2"));
        // Cleared so the wait below needs a new consumption of the same token, not the earlier
        // one.
        PaidStore.consumed.clear();
        c.pause().resume();
        waitUntil("the second consumption", () -> PaidStore.consumed.contains("tok-n2"));
        // The balance stays at 300, not 600: the repeated token is consumed again but credited
        // only once.
        assertEquals(300, server.points("n2user"));
    }

    @Test
    public void purchaseOfAnUnknownProductIsNotConsumed() throws Exception {
        PaidStore.paid = true;
        server.createUser("n2bad", "pass13", false);
        // Held before the screen opens, so the first purchase query finds it.
        PaidStore.owned.add(purchase("no_such_points", "tok-bad"));
        points("n2bad", "pass13");
        // The wait ends once tok-bad is not in GlobalConstant.unconsumeBillSet. The checks after
        // it then find the store untouched: nothing consumed, the purchase still held and no
        // points.
        waitUntil("the refusal", () -> !GlobalConstant.unconsumeBillSet.contains("tok-bad"));
        assertTrue(PaidStore.consumed.isEmpty());
        assertEquals(1, PaidStore.owned.size());
        assertEquals(0, server.points("n2bad"));
    }

    // ---- balance and history ----

    @Test
    public void balanceAndUsageComeFromWhatTheServerRecorded() {
        server.createUser("n3user", "pass13", false);
        server.createUser("n3host", "pass13", true);
        server.givePoints("n3user", 500);
        server.pastLive("n3host", 10, 0, "n3user", "2", 3);   // 30 points spent on roses
        PointsSettings a = points("n3user", "pass13").get();
        // 500 points given minus 30 spent gives 470.
        waitUntil("the balance", () -> "470".equals(amount(a)));
        // The usage tab lists one row: the spending recorded by pastLive.
        a.findViewById(R.id.btnUse).performClick();
        waitUntil("the usage", () -> rows(a).size() == 1);
        assertTrue(rows(a).toString(), rows(a).get(0).endsWith("30 點"));
        // The purchase tab has no rows, because no purchase was made; givePoints adds none.
        a.findViewById(R.id.btnPurchase).performClick();
        assertTrue(rows(a).isEmpty());
    }

    // ---- web payment page (no entry in the app: opened as its dialog) ----

    @Test
    public void webPaymentPageCreditsNothing() {
        server.createUser("n4user", "pass13", false);
        PointsSettings a = points("n4user", "pass13").get();
        LiveBillingPepayDialogFragment f = new LiveBillingPepayDialogFragment();
        // Shows the dialog on the points screen's own fragment manager.
        com.tordavan.angellive.utils.UiUtils.showSingleDialogFrag(a.getSupportFragmentManager(), f);
        waitUntil("the products", () -> f.getView() != null
                && ((RecyclerView) f.getView().findViewById(R.id.list)).getAdapter().getItemCount() == 2);
        RecyclerView list = f.getView().findViewById(R.id.list);
        com.tordavan.angellive.billing.PepayAdapter adapter = (com.tordavan.angellive.billing.PepayAdapter) list.getAdapter();
        // Products are listed with the most points first, so row 0 is pepay_1000 and row 1 is
        // pepay_300.
        assertEquals("pepay_1000", adapter.getProduct(0).productId);   // most points first
        // Choosing row 1 makes the loaded page's prodId pepay_300.
        adapter.onButtonClicked(1);
        f.getView().findViewById(R.id.btnPurchase).performClick();
        WebView web = f.getView().findViewById(R.id.webview);
        // The payment page's URL must carry both the chosen product and the user's id.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("m_pay.php") && url.contains("prodId=pepay_300")
                && url.contains(server.userId("n4user")));

        // Reports that the page finished loading, as the web view client would be told.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Setting the cached balance to -1 lets the wait below tell when a refresh after dismissal
        // writes the server's value back.
        Settings.getUserData().remainPoints = -1;
        f.dismiss();
        // The refresh brings back 0, so the web page credited nothing.
        waitUntil("the refreshed points", () -> Settings.getUserData().remainPoints == 0);
        assertEquals(0, server.points("n4user"));
    }
}
