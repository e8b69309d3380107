/*
 * Hosts the game in a full-screen WebView and routes three kinds of links from its pages:
 * upload-list links save a screenshot and open SocialUpload, Twitter links open TwitterWindow, and
 * purchase-start links start a billing purchase. A purchase is stored in a local SQLite table and
 * posted to the server's purchase-exec page on a worker thread. The row is deleted only when the
 * reply parses as JSON, and rows left behind are posted again from onCreate. Global values read
 * elsewhere are filled at the top of onCreate, before the first page loads.
 */
package jp.ne.cybenex.tanshanotora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.ne.cybenex.tanshanotora.Request.PostData;
import jp.ne.cybenex.tanshanotora.Request.RequestMngr;
import jp.ne.cybenex.tanshanotora.billing.v3.InAppBilling;
import jp.ne.cybenex.tanshanotora.model.CheckList;
import jp.ne.cybenex.tanshanotora.utils.AppError;
import jp.ne.cybenex.tanshanotora.utils.Toolbox;

/**
 * The game: a WebView on the server's pages, whose links open the social upload, the Twitter window
 * and the coin purchase. Purchases are saved before their coins are granted, and a grant that failed
 * is retried at the next start.
 */
public class TanshanotoraActivity extends Activity {
    /**
     * Folder name under the app's external files directory where screenshots go.
     */
    private static final String SCREENSHOT_DIR = "tantora";
    private static final String PURCHASE_TABLE = "purchase";

    private WebView mWebView;
    private ApplicationProgress mProgress;
    private InAppBilling mBilling;
    /**
     * Opened in onCreate and closed in onDestroy; holds the purchase rows still waiting for a
     * server answer.
     */
    private SQLiteDatabase mDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            globalData.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves versionName at its previous value, and start-up carries on.
            Debug.out("version name : " + e.getMessage());
        }
        globalData.defaultAgent = WebSettings.getDefaultUserAgent(this);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new GameWebViewClient());
        setContentView(mWebView);
        // gameConfig.ROOT_URL() is read at each call, so a change to PROD_ROOT_URL counts for
        // pages and posts made after it.
        mWebView.loadUrl(gameConfig.ROOT_URL());

        // Created before billing and before the retry below, because billing is handed it and a
        // retried purchase dismisses it.
        mProgress = new ApplicationProgress(this);
        initBillingService(true);

        mDb = openOrCreateDatabase("purchase.db", MODE_PRIVATE, null);
        // The table must exist before retrySavedPurchases queries it; on later starts IF NOT
        // EXISTS keeps the stored rows.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, data TEXT, signature TEXT, mode TEXT)");
        retrySavedPurchases();
    }

    @Override
    protected void onDestroy() {
        // Billing is released before the database closes; both were set up in onCreate.
        mBilling.destroy();
        mDb.close();
        super.onDestroy();
    }

    /**
     * Keeps one InAppBilling, so the SKU details loaded at start stay after a re-init.
     */
    public void initBillingService(boolean shouldCheckInventory) {
        // Created only once; later calls re-run init on the same object.
        if (mBilling == null) {
            mBilling = new InAppBilling();
        }
        mBilling.init(this, null, shouldCheckInventory, false, mProgress, this);
    }

    /**
     * Saves the purchase before it is proceeded; returns its list id.
     */
    public int savePurchaseInfo(String kind, String data, String signature, String mode) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("data", data);
        values.put("signature", signature);
        values.put("mode", mode);
        // insert returns the new row id, or -1 when the insert failed; the id is narrowed to int
        // and later passed as listId.
        return (int) mDb.insert(PURCHASE_TABLE, null, values);
    }

    /**
     * Posts the purchase to the server off the main thread; the saved entry is removed once the
     * server has answered with JSON, and kept for the next start otherwise.
     */
    public void proceedPurchase(String kind, String data, String signature, String mode,
            HashMap<String, String> params, final int listId) {
        // The params are copied into pd before the thread starts, so the caller's map can change
        // after this call returns.
        final PostData pd = new PostData(gameConfig.ROOT_URL() + "/coin/purchase-exec");
        for (Map.Entry<String, String> param : params.entrySet()) {
            pd.add(param.getKey(), param.getValue());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply = RequestMngr.post(pd);
                // purchaseProceeded touches the progress dialog, the database and an AlertDialog,
                // so it is moved back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseProceeded(reply, listId);
                    }
                });
            }
        }).start();
    }

    private void purchaseProceeded(String reply, int listId) {
        mProgress.dismiss();
        if (reply != null) {
            try {
                // The reply is parsed only to check that it is one JSON object; its content is not
                // read.
                new JSONObject(reply);
                // Removing the row here keeps it from being posted again at the next start.
                mDb.delete(PURCHASE_TABLE, "id = ?", new String[] { String.valueOf(listId) });
                return;
            } catch (JSONException e) {
                Debug.out("purchase reply : " + reply);
            }
        }
        // Also reached for a null reply, e.g. when the server is down; the row stays for the next
        // start.
        showError(AppError.ERROR_PROCEED_PURCHASE_RESPONSE_JSON_FAILED);
    }

    /**
     * Proceeds again each purchase whose grant failed in an earlier run.
     */
    private void retrySavedPurchases() {
        // The column order must match the CheckList constructor arguments read below.
        Cursor cursor = mDb.rawQuery("SELECT id, kind, mode, data, signature FROM purchase", null);
        while (cursor.moveToNext()) {
            try {
                CheckList entry = new CheckList(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4));
                // A row whose data isn't JSON, or lacks productId or orderId, throws before
                // proceedPurchase, is logged and stays in the table.
                JSONObject purchase = new JSONObject(entry.getData());
                String sku = purchase.getString("productId");
                HashMap<String, String> params = new HashMap<>();
                params.put("sku", sku);
                // The price is the SKU without "tcoin", e.g. "900tcoin" gives "900".
                params.put("price", sku.replace("tcoin", ""));
                params.put("purchaseData", entry.getData());
                params.put("purchaseSignature", entry.getXtra());
                params.put("refId", purchase.getString("orderId"));
                // Each row is posted on its own thread, so several saved purchases go out at once
                // and may finish in any order.
                proceedPurchase(entry.getId(), entry.getData(), entry.getXtra(), entry.getMode(), params,
                        entry.getListId());
            } catch (Exception e) {
                Debug.out("saved purchase : " + e.getMessage());
            }
        }
        cursor.close();
    }

    private void showError(AppError error) {
        new AlertDialog.Builder(this)
                .setMessage(error.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void saveScreenshot() {
        Toolbox.createDirIfNotExists(this, SCREENSHOT_DIR);
        String name = Toolbox.uniqueFilename(this, SCREENSHOT_DIR, "screenshot", "jpg");
        // From Q on the name comes without folder or extension, for the app's own external folder.
        File file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new File(new File(getExternalFilesDir(null), SCREENSHOT_DIR), name + ".jpg")
                : new File(name);
        // The content frame that holds the game view, at its size.
        View game = findViewById(android.R.id.content);
        // The content view must already be laid out, because createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(bitmap));
        // try-with-resources closes the stream; lastSavedFile changes only when no IOException was
        // thrown, so a failed write keeps the previous path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            globalData.lastSavedFile = file.getPath();
        } catch (IOException e) {
            Debug.out("screenshot : " + e.getMessage());
        }
    }

    private class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Debug.out("shouldOverrideUrlLoading: " + url);
            // The checks run in this order and the first match wins; returning true keeps the
            // WebView from loading the URL itself.
            if (url.contains("/connect/upload-list")) {
                saveScreenshot();
                SocialUpload upload = new SocialUpload(TanshanotoraActivity.this);
                upload.setUrl(url);
                upload.display();
                return true;
            }
            if (url.contains("twitter.com/")) {
                TwitterWindow twitter = new TwitterWindow(TanshanotoraActivity.this);
                twitter.setUrl(url);
                // getQueryParameter gives null when the URL has no status parameter.
                twitter.setStatus(Uri.parse(url).getQueryParameter("status"));
                twitter.show();
                return true;
            }
            if (url.contains("/coin/purchase-start")) {
                String sku = Uri.parse(url).getQueryParameter("sku");
                // This stays as the error when the sku parameter is missing or empty; otherwise
                // billing's last error after the purchase attempt replaces it.
                AppError error = AppError.ERROR_WEBVIEW_LOADING_SKU_IS_NULL;
                if (sku != null && sku.length() > 0) {
                    mBilling.purchaseItem(sku);
                    error = mBilling.getLastError();
                }
                if (error != AppError.OK) {
                    showError(error);
                }
                // Handled even on error, so the game page stays where it was.
                return true;
            }
            // Any other URL, e.g. a game page such as /mypage, loads in the game view itself.
            return false;
        }
    }
}
