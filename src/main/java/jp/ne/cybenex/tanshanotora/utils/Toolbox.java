/*
 * Static helpers for five jobs: mapping a URL's Content-Type to an image extension, creating a
 * folder in external storage, choosing a file name that does not clash, adding session parameters
 * to a URL, and formatting the current time. The storage helpers choose their location by Android
 * version. From Q on they use the app-specific external files directory and a timestamped bare
 * name; before Q, the shared external storage root and a numbered full path.
 */
package jp.ne.cybenex.tanshanotora.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.ne.cybenex.tanshanotora.Debug;
import jp.ne.cybenex.tanshanotora.globalData;

public class Toolbox {

    /**
     * Same mapping as FileType.get: only an exact image/jpeg, image/png or image/gif gives "jpg",
     * "png" or "gif", and any failure gives "".
     */
    public static String fileType(String url) {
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

    /**
     * 指定したディレクトリの存在を チェックし、なければ作成する
     *
     * @param dirname
     * @return
     */
    public static boolean createDirIfNotExists(Context cont, String dirname) {
        boolean ret = true;
        File directory = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directory = new File(cont.getExternalFilesDir(null), dirname);
        } else {
            directory = new File(Environment.getExternalStorageDirectory(), dirname);
        }

        Debug.out(directory.getPath());

        // Returns true when the path already exists or mkdirs creates it along with any missing
        // parents. It returns false only when creation fails.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Debug.out("Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * ユニークなファイル名を取得
     *
     * @param dirName
     * @param fileName
     * @param extension
     * @return
     */
    public static String uniqueFilename(
            Context cont, String dirName, String fileName, String extension) {
        String ret_fname = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The result is a bare name, fileName + "_" + the getNowDate stamp, with no directory
            // or extension. Two calls within the same second give the same name.
            ret_fname = fileName + "_" + Toolbox.getNowDate();
        } else {
            // Tries fileName_0, fileName_1 and so on, returning the full path of the first that
            // does not exist. The i >= 0 test ends the loop only if i overflows.
            for (int i = 0; i >= 0; i++) {
                ret_fname = Environment.getExternalStorageDirectory() + "/" + dirName + "/" + fileName + "_" + i + "." + extension;
                File wk_file = new File(ret_fname);
                if (!wk_file.exists()) {
                    break;
                }
            }
        }

        Debug.out("Filename : " + ret_fname);

        return ret_fname;
    }

    public static String insertSIDUrl(String src) {

        if (src == null) {
            return "";
        }

        // A URL already holding "sid=" anywhere is returned unchanged.
        if (src.contains("sid=")) {
            return src;
        }

        String connector = "?";
        if (src.contains("?")) {
            connector = "&";
        }
        // globalData.session_id must not be null. With session "S", "/p?a=1" becomes
        // "/p?a=1&sid=S&guid=ON"; with an empty session it becomes "/p?a=1&guid=ON".
        if (globalData.session_id.equals("")) {
            return src + connector + "guid=ON";
        }

        return src + connector + "sid=" + globalData.session_id + "&guid=ON";
    }


    static public String getNowDate() {
        // A fresh SimpleDateFormat on each call, since instances are not safe to share across
        // threads. The pattern holds only digits and underscores.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.JAPANESE);
        final Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }
}
