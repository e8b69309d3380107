/*
 * Robolectric tests that start TanshanotoraActivity against a GameServer started fresh for every
 * test, then act as the game page by calling the WebView client's shouldOverrideUrlLoading
 * directly. Steps drain the main looper, since dialogs and purchase replies arrive through it, and
 * work done on worker threads is awaited by polling. Saved purchase rows are counted straight from
 * the activity's SQLite file, and the error shown is read from the last plain AlertDialog.
 */
package jp.ne.cybenex.tanshanotora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import jp.ne.cybenex.tanshanotora.utils.DebugManager;

/** The start and what the game page opens: social upload, Twitter, coin purchase and its retry. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        // Points the app at this test's server before any activity is built, because onCreate
        // loads the root URL right away.
        DebugManager.getInstance().setRootUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private TanshanotoraActivity start() {
        TanshanotoraActivity activity = Robolectric.buildActivity(TanshanotoraActivity.class).setup().get();
        // Runs whatever start-up posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView gameView(TanshanotoraActivity activity) {
        // The WebView is the only child that setContentView put under the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The game page opening url, as the WebView asks its client. */
    private static boolean open(WebView view, String url) {
        // Returns true when the app handled the link itself, and false when the WebView may load
        // it.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Depth-first search, used for dialogs whose WebView sits somewhere in their view tree.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, and drains the main looper each time
        // so that posted replies run.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails on this assertion.
        assertTrue(condition.call());
    }

    private static long savedPurchases(TanshanotoraActivity activity) {
        // Opens its own connection to the same file that the activity keeps open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("purchase.db").getPath(), null, 0);
        long rows = DatabaseUtils.queryNumEntries(db, "purchase");
        db.close();
        return rows;
    }

    private static String errorShown() {
        String message = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog and is skipped; when several errors were
            // shown, the last one wins.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return message;
    }

    @Test
    public void startShowsGamePageWithGlobalData() {
        TanshanotoraActivity activity = start();
        assertEquals(server.url(), shadowOf(gameView(activity)).getLastLoadedUrl());
        assertEquals("1.0", globalData.versionName);
        assertFalse(globalData.defaultAgent.isEmpty());
        // An ordinary game page is left for the WebView to load.
        assertFalse(open(gameView(activity), server.url() + "/mypage"));
    }

    @Test
    public void uploadListSavesScreenshotAndUploadsIt() throws Exception {
        TanshanotoraActivity activity = start();
        assertTrue(open(gameView(activity), server.url() + "/connect/upload-list"));
        File shot = new File(globalData.lastSavedFile);
        // The screenshot is taken before the upload dialog opens, so the file already holds data
        // here.
        assertTrue(shot.length() > 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SocialUpload && dialog.isShowing());
        WebView social = dialog.findViewById(R.id.social_webview);
        assertEquals(server.url() + "/connect/upload-list", shadowOf(social).getLastLoadedUrl());
        // An error page turns into its screenshot variant once, not again and again.
        shadowOf(social).getWebViewClient().onPageStarted(social, server.url() + "/connect/error", null);
        // The first start switched to the screenshot variant; this second start, already on it,
        // must not switch again.
        shadowOf(social).getWebViewClient().onPageStarted(social, server.url() + "/connect/error-screenshot", null);
        assertEquals(server.url() + "/connect/error-screenshot", shadowOf(social).getLastLoadedUrl());
        // The social client lets the variant load instead of handling it.
        assertFalse(open(social, server.url() + "/connect/error-screenshot"));
        assertTrue(open(social, server.url() + "/connect/twitter-upload-start?message=hi"));

        // The upload is posted off the main thread, so the test waits up to five seconds for the
        // server to receive it.
        GameServer.Received upload = server.await("/connect/twitter-upload-exec", 5000);
        // The userfile part must carry exactly the screenshot's bytes.
        assertEquals(Integer.valueOf((int) shot.length()), upload.files.get("userfile"));
        // The message from the start link is kept, and guid=ON is added to the upload's query.
        assertEquals("message=hi&guid=ON", upload.query);
        assertFalse(dialog.isShowing());

        globalData.lastSavedFile = "";
        // With no saved screenshot, display refuses to open.
        assertFalse(new SocialUpload(activity).display());
    }

    @Test
    public void twitterLinkOpensWindowThatKeepsStatus() {
        TanshanotoraActivity activity = start();
        assertTrue(open(gameView(activity), "https://twitter.com/intent/tweet?status=hello"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TwitterWindow && dialog.isShowing());
        WebView twitter = findWebView(dialog.getWindow().getDecorView());
        assertEquals("https://twitter.com/intent/tweet?status=hello", shadowOf(twitter).getLastLoadedUrl());
        // The Twitter window's user agent is the default one plus the app tag and the version in
        // brackets.
        assertEquals(globalData.defaultAgent + " tantora-android [1.0]", twitter.getSettings().getUserAgentString());

        WebViewClient client = shadowOf(twitter).getWebViewClient();
        client.onPageStarted(twitter, "https://mobile.twitter.com/compose/tweet", null);
        // A page started without the status parameter is reloaded with the status from the first
        // link.
        assertEquals("https://mobile.twitter.com/compose/tweet?status=hello", shadowOf(twitter).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(twitter, "https://twitter.com/home"));
        // Other Twitter links are handled by loading them in the same window.
        assertEquals("https://twitter.com/home", shadowOf(twitter).getLastLoadedUrl());
    }

    @Test
    public void unpaidPurchaseGrantsNothingAndKeepsSkus() throws Exception {
        TanshanotoraActivity activity = start();
        // No paid flow was requested, so this purchase ends without payment.
        open(gameView(activity), server.url() + "/coin/purchase-start?sku=100tcoin");
        // The cancel re-inits billing; the SKU details loaded at start must stay.
        open(gameView(activity), server.url() + "/coin/purchase-start?sku=300tcoin");
        // A cancelled purchase shows no error, stores no row and posts no grant.
        assertNull(errorShown());
        assertEquals(0, savedPurchases(activity));
        // Waits 300 ms and expects nothing; await returns null when nothing arrived.
        assertNull(server.await("/coin/purchase-exec", 300));
    }

    @Test
    public void paidPurchaseIsGrantedOnServer() throws Exception {
        TanshanotoraActivity activity = start();
        // Requests that the next purchase flow end paid.
        BillingClient.payNextFlow();
        open(gameView(activity), server.url() + "/coin/purchase-start?sku=500tcoin");

        GameServer.Received grant = server.await("/coin/purchase-exec", 5000);
        assertEquals("500tcoin", grant.fields.get("sku"));
        // The price sent is the SKU's number, here 500.
        assertEquals("500", grant.fields.get("price"));
        assertTrue(grant.fields.get("purchaseData").contains("\"productId\":\"500tcoin\""));
        assertFalse(grant.fields.get("purchaseSignature").isEmpty());
        // The row is deleted on the UI thread after the worker's reply, so the test polls for it.
        waitUntil(() -> savedPurchases(activity) == 0);
        assertNull(errorShown());
        // No owned purchase is left after the grant.
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP)
                .getPurchasesList().isEmpty());
    }

    @Test
    public void purchaseLinkErrorsAreShown() {
        TanshanotoraActivity activity = start();
        open(gameView(activity), server.url() + "/coin/purchase-start?sku=999tcoin");
        // An unknown SKU is reported through billing's last error.
        assertEquals("10207: 内部エラー", errorShown());
        open(gameView(activity), server.url() + "/coin/purchase-start");
        // A purchase link without sku shows the sku-missing error.
        assertEquals("10103: 内部エラー", errorShown());
    }

    @Test
    public void failedGrantIsKeptAndRetriedAtNextStart() throws Exception {
        TanshanotoraActivity activity = start();
        // With the server down, the grant post fails and the row must stay.
        server.stop();
        BillingClient.payNextFlow();
        open(gameView(activity), server.url() + "/coin/purchase-start?sku=900tcoin");
        waitUntil(() -> errorShown() != null);
        // The error for the failed grant.
        assertTrue(errorShown().startsWith("10303: "));
        assertEquals(1, savedPurchases(activity));

        // A fresh server, with the app pointed at it, before the second start.
        server = GameServer.start();
        DebugManager.getInstance().setRootUrl(server.url());
        TanshanotoraActivity next = start();
        // The second onCreate posts the stored purchase again without any new payment.
        GameServer.Received grant = server.await("/coin/purchase-exec", 5000);
        assertNotNull(grant);
        assertEquals("900", grant.fields.get("price"));
        // Once the server has answered, the stored row is gone.
        waitUntil(() -> savedPurchases(next) == 0);
    }
}
