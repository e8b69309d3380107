/*
 * Looks up a URL's Content-Type and maps it to an image file extension. get does this
 * synchronously; getAsyncFromUrl does it on a new thread and passes the result to the one
 * registered FileTypeObserver. register replaces any earlier observer, and unregister clears it
 * whatever argument is passed.
 */
package jp.ne.cybenex.tanshanotora.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileType {

    private static FileTypeObserver sObserver_ = null;

    public synchronized static void register(FileTypeObserver o) {
        sObserver_ = o;
    }

    public synchronized static void unregister(FileTypeObserver o) {
        sObserver_ = null;
    }

    /**
     * onGetType runs on the new thread, not the caller's, so any UI work there has to be posted to
     * the main thread.
     */
    public static void getAsyncFromUrl(final String url) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String ft = get(url);
                // Read once, as unregister may clear it meanwhile.
                FileTypeObserver observer = sObserver_;
                if (observer != null) {
                    observer.onGetType(ft);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    public static String get(String url) {
        URL fileUrl = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (fileUrl == null) {
            return "";
        }

        URLConnection con = null;
        String ct = "";
        try {
            con = fileUrl.openConnection();
            if (con == null) {
                return "";
            }
            // getContentType makes the request. An IOException leaves ct empty, which falls
            // through to an empty result.
            ct = con.getContentType();
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (ct == null) {
            return "";
        }

        // Matches are exact: a type carrying parameters, such as "image/png; charset=x", or any
        // other type gives an empty string.
        if (ct.equals("image/jpeg")) {
            return "jpg";
        }
        if (ct.equals("image/png")) {
            return "png";
        }
        if (ct.equals("image/gif")) {
            return "gif";
        }

        return "";
    }
}
