/*
 * Unit tests for the shared helpers, run under Robolectric so Android classes work. They cover
 * Amazon SKU lookup, KPI click counts added to a URL, encryption round trips, file type from a
 * served URL, screenshot folders and names, the session id in URLs, cache clearing, the two-finger
 * touch matrix and HTTP reply reading. Tests that touch static state reset it at the start or at
 * the end.
 */
package jp.ne.cybenex.tanshanotora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.ne.cybenex.tanshanotora.amazon.AmazonSku;
import jp.ne.cybenex.tanshanotora.utils.CacheMngr;
import jp.ne.cybenex.tanshanotora.utils.CacheMngrObserver;
import jp.ne.cybenex.tanshanotora.utils.CryptUtil;
import jp.ne.cybenex.tanshanotora.utils.FileType;
import jp.ne.cybenex.tanshanotora.utils.FileTypeObserver;
import jp.ne.cybenex.tanshanotora.utils.HttpHelper;
import jp.ne.cybenex.tanshanotora.utils.KpiStatus;
import jp.ne.cybenex.tanshanotora.utils.Toolbox;
import jp.ne.cybenex.tanshanotora.utils.TouchUtil;

/** The utilities that the app's parts call. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void amazonSkuMatchesMarketplaceAndGivesCoins() {
        String sku = "jp.ne.cybenex.tanshanotora.amazon.2600tcoin";
        // A match needs the full prefixed SKU and the JP marketplace; US, or a bare SKU, gives
        // null.
        assertEquals(AmazonSku.IAP2600, AmazonSku.fromSku(sku, "JP"));
        assertEquals(2600, AmazonSku.fromSku(sku, "JP").getUnitPrice());
        assertNull(AmazonSku.fromSku(sku, "US"));
        assertNull(AmazonSku.fromSku("2600tcoin", "JP"));
    }

    @Test
    public void kpiCountsGoIntoTheQuery() {
        // The counts are static, so they are zeroed first.
        KpiStatus.initKpiStatus();
        KpiStatus.RELOAD.addClickCnt();
        KpiStatus.RELOAD.addClickCnt();
        KpiStatus.EXIT.addClickCnt();
        // Clicked KPIs are appended as name:count pairs after any existing query.
        assertEquals("http://h.example/top?x=1&client-kpi-footer=click_reload_android:2,click_exit_android:1",
                KpiStatus.getKpiUrl("http://h.example/top?x=1"));
        // getKpiUrl empties the counts, so this second call adds an empty value; it replaces an
        // old client-kpi-footer, keeps the port and leaves the fragment at the end.
        assertEquals("http://h.example:8080/top?x=1&client-kpi-footer=#frag",
                KpiStatus.getKpiUrl("http://h.example:8080/top?x=1&client-kpi-footer=old#frag"));

        KpiStatus.EXIT.addClickCnt();
        // With no query, the parameter starts one, still placed before the fragment.
        assertEquals("http://h.example/top?client-kpi-footer=click_exit_android:1#frag",
                KpiStatus.getKpiUrl("http://h.example/top#frag"));

        KpiStatus.NEXT.addClickCnt();
        // NEXT clicks are not reported, so the value stays empty.
        assertEquals("http://h.example/top?client-kpi-footer=", KpiStatus.getKpiUrl("http://h.example/top"));
    }

    @Test
    public void cryptRoundTripsAndRefusesWrongPassphrase() throws Exception {
        byte[] plain = "虎コイン".getBytes(StandardCharsets.UTF_8);
        // Sealing and opening with the same passphrase must give back the exact bytes.
        byte[] sealed = CryptUtil.encryptData("secret".toCharArray(), plain);
        assertTrue(Arrays.equals(plain, CryptUtil.decryptData("secret".toCharArray(), sealed)));
        try {
            // A wrong key fails the padding check, except by rare chance, when it gives other bytes.
            assertFalse(Arrays.equals(plain, CryptUtil.decryptData("wrong".toCharArray(), sealed)));
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void fileTypeComesFromServedContentType() throws Exception {
        GameServer server = GameServer.start();
        try {
            // The type follows the server's answer; a text reply and a string that isn't a URL
            // both give an empty string.
            assertEquals("png", FileType.get(server.url() + "/a.png"));
            assertEquals("jpg", Toolbox.fileType(server.url() + "/b.jpg"));
            assertEquals("", FileType.get(server.url() + "/c.txt"));
            assertEquals("", FileType.get("not a url"));

            final AtomicReference<String> type = new AtomicReference<>();
            final CountDownLatch done = new CountDownLatch(1);
            // The async variant reports through the registered observer on another thread, hence
            // the latch.
            FileType.register(new FileTypeObserver() {
                @Override
                public void onGetType(String ft) {
                    type.set(ft);
                    done.countDown();
                }
            });
            FileType.getAsyncFromUrl(server.url() + "/d.gif");
            // Waits five seconds at most, so a lost callback fails instead of hanging.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals("gif", type.get());
        } finally {
            FileType.unregister(null);
            server.stop();
        }
    }

    @Test
    public void screenshotFolderAndNames() throws Exception {
        // The folder is made under the app's external files directory.
        assertTrue(Toolbox.createDirIfNotExists(context, "shots"));
        assertTrue(new File(context.getExternalFilesDir(null), "shots").isDirectory());
        String first = Toolbox.uniqueFilename(context, "shots", "shot", "jpg");
        // Pattern: the prefix, an underscore, four digits and five more two-digit groups, with no
        // extension.
        assertTrue(first.matches("shot_\\d{4}(_\\d{2}){5}"));
        // Names change only from one second to the next, so the test waits just over a second.
        Thread.sleep(1100);
        assertNotEquals(first, Toolbox.uniqueFilename(context, "shots", "shot", "jpg"));
    }

    @Test
    public void sessionIdIsAddedOnce() {
        globalData.session_id = "";
        // With no session id, only guid=ON is added.
        assertEquals("http://h/x?guid=ON", Toolbox.insertSIDUrl("http://h/x"));
        globalData.session_id = "abc";
        // A session id goes in before guid=ON, after any existing query.
        assertEquals("http://h/x?a=1&sid=abc&guid=ON", Toolbox.insertSIDUrl("http://h/x?a=1"));
        // A URL that already has sid is left as it is.
        assertEquals("http://h/x?sid=old", Toolbox.insertSIDUrl("http://h/x?sid=old"));
        // Reset so the static id does not leak into other tests.
        globalData.session_id = "";
    }

    @Test
    public void cacheClearingEmptiesEveryFolderAndTellsObserver() throws Exception {
        File cache = context.getCacheDir();
        // One file in a subfolder, one at the top and one in another subfolder.
        File[] files = { new File(cache, "sub/x"), new File(cache, "a.txt"), new File(cache, "zsub/y") };
        for (File file : files) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        final CountDownLatch done = new CountDownLatch(1);
        CacheMngr.register(new CacheMngrObserver() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        try {
            // Clearing runs off the test thread and ends with onComplete.
            CacheMngr.clearCache(context);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            CacheMngr.unregister(null);
        }
        assertFalse(files[0].exists());
        // Only subfolder contents go; a plain file at the top of the cache stays.
        assertTrue(files[1].exists());
        assertFalse(files[2].exists());

        // A WebView's cache is cleared on the UI thread, which WebView methods need.
        WebView webView = new WebView(context);
        final AtomicReference<Looper> clearedOn = new AtomicReference<>();
        final CountDownLatch cleared = new CountDownLatch(1);
        CacheMngr.register(new CacheMngrObserver() {
            @Override
            public void onComplete() {
                clearedOn.set(Looper.myLooper());
                cleared.countDown();
            }
        });
        try {
            CacheMngr.clearCache(webView, true);
            // The WebView clear is posted to the main looper, so the looper is drained before
            // waiting.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cleared.await(5, TimeUnit.SECONDS));
        } finally {
            CacheMngr.unregister(null);
        }
        // onComplete must have run on the main looper.
        assertEquals(Looper.getMainLooper(), clearedOn.get());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void touchEffectFollowsTwoFingers() {
        Matrix matrix = new Matrix();
        // Fingers move from (0,0)-(10,0) to (0,0)-(0,20): twice as far apart, turned 90 degrees.
        TouchUtil.touchEffect(matrix, new PointF(0, 0), new PointF(0, 20), new PointF(0, 0), new PointF(10, 0));
        // The first two points passed are the new finger positions and the last two the old ones,
        // so mapping the old second finger (10,0) must land on the new one (0,20).
        float[] points = { 0, 0, 10, 0 };
        matrix.mapPoints(points);
        float[] expected = { 0, 0, 0, 20 };
        for (int i = 0; i < points.length; i++) {
            // A small tolerance absorbs float rounding from the rotation.
            assertEquals(expected[i], points[i], 0.001f);
        }
    }

    @Test
    public void responseBodyLinesAreJoined() throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity("line1\nline2"));
        // Body lines are joined with no separator.
        assertEquals("line1line2", HttpHelper.request(response));
        // A 204 reply with no body gives the text Error.
        assertEquals("Error", HttpHelper.request(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content")));
    }
}
