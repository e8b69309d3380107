package jp.ne.cybenex.tanshanotora.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import jp.ne.cybenex.tanshanotora.Debug;

/**
 * Clears caches on a low priority background thread, or a WebView's cache on the UI thread, and
 * notifies one shared observer when done.
 */
public class CacheMngr {

    private static CacheMngrObserver sObserver = null;

    /**
     * Only one observer is held; registering replaces any earlier one.
     */
    public synchronized static void register(CacheMngrObserver o) {
        sObserver = o;
    }

    /**
     * Clears the observer whatever is passed, even if it is not the one registered.
     */
    public synchronized static void unregister(CacheMngrObserver o) {
        sObserver = null;
    }

    private static void _clearCache(Context ctx) {
        Debug.out("clearing cache folder");
        File dir = ctx.getCacheDir();
        if (dir == null) {
            return;
        }
        if (dir.isDirectory() == false) {
            return;
        }

        try {
            // Only files one level below the cache dir are deleted; plain files at the top level
            // and deeper nesting stay.
            File [] subs = dir.listFiles();
            if (subs.length > 0) {
                for (int n = 0; n < subs.length; ++n) {
                    // listFiles returns null for a plain file, which is skipped.
                    File obj[] = subs[n].listFiles();
                    if (obj == null) {
                        continue;
                    }
                    for (int i = 0; i < obj.length; ++i) {
                        obj[i].delete();
                    }
                }
            }
        }
        catch (Exception ex) {
            Debug.out("Failed to clean cache");
        }
    }

    private static void _clearCache(WebView wv, boolean includedDiskFile) {
        wv.clearCache(includedDiskFile);
    }

    public static void clearCache(final Context ctx) {
        Runnable r = new Runnable() {
            public void run() {
                CacheMngr._clearCache(ctx);
                // onComplete runs on the worker thread, not the caller's thread; the observer is
                // read once, as unregister may clear it meanwhile.
                CacheMngrObserver observer = sObserver;
                if (observer != null) {
                    observer.onComplete();
                }
            }
        };
        Thread t = new Thread(r);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * WebView methods must be called on the UI thread, so this clear runs there, not on a new
     * thread.
     */
    public static void clearCache(final WebView wv, final boolean includedDiskFile) {
        Runnable r = new Runnable() {
            public void run() {
                CacheMngr._clearCache(wv, includedDiskFile);
                if (sObserver != null) {
                    sObserver.onComplete();
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(r);
    }
}
