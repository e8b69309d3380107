/*
 * Records trace events in a local SQLite table and sends the whole table to the game server. Each
 * event is stored as a mode key with its insertion time in Unix seconds. log writes on a new
 * thread and then calls logList, which reads every row, adds the device id and version name, and
 * posts the result. Writes and reads lock this instance, so one thread's write and upload are not
 * interleaved with another's. disableTrace turns log, clear and logList into no-ops for every
 * instance, because the flag is static.
 */
package jp.ne.cybenex.tanshanotora;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.ne.cybenex.tanshanotora.Request.PostData;
import jp.ne.cybenex.tanshanotora.Request.RequestMngr;

public class Trace extends SQLiteOpenHelper
{
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "settings.db";
    private static final String DB_TABLE_NAME = "trace";
    private static final String DB_COLUMN_ID = "id";
    private static final String DB_COLUMN_MODE = "mode";
    private static final String DB_COLUMN_DATETIME = "tracet";
    /**
     * logList reads the columns by position: index 1 is mode and index 2 is tracet.
     */
    private static final String DB_CREATE = "CREATE  TABLE  IF NOT EXISTS trace (id INTEGER PRIMARY KEY  NOT NULL , mode INTEGER, tracet INTEGER)";
    private static boolean isActive_ = true;
    public static boolean startFlag = false;

    public Trace(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * テーブルの作成
     *
     * @param db データベースオブジェクト
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets onUpgrade call this again right after dropping the table.
        db.execSQL(DB_CREATE);
    }

    /**
     * アップグレード時
     *
     * @param db         DB
     * @param oldVersion 前バージョン
     * @param newVersion 新バージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Debug.out("sqlite",
                  "Upgrading database from version " + oldVersion + " to " + newVersion
                          + ", which will destroy all old data");
        // A version change discards all stored trace rows instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS trace");
        onCreate(db);
    }

    /**
     * トレースログの挿入
     */
    public void log(final int inKey)
    {
        if (isActive_) {
            // strftime('%s','now') has SQLite store the current time in seconds since the Unix
            // epoch, and checkLog true uploads the table after each insert.
            _WriteRequest("INSERT INTO trace (mode, tracet) VALUES (" + inKey + ", strftime('%s','now'));", true);
        }
    }

    /**
     * トレースログのクリア
     */
    public void clear()
    {
        if (isActive_) {
            // Clearing does not trigger an upload.
            _WriteRequest("DELETE FROM trace;", false);
        }
    }

    private void _WriteRequest(final String request, final boolean checkLog) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Locks the Trace instance, so writes and uploads do not overlap.
                synchronized (Trace.this) {
                    // The database is opened and closed inside the lock for each request, so
                    // nothing stays open between calls.
                    SQLiteDatabase db = getWritableDatabase();
                    if (db != null && db.isOpen()) {
                        try {
                            db.execSQL(request);
                        }
                        catch (Exception e) {
                            Debug.out("Trace Error : " + e.getMessage());
                        }
                        finally {
                            db.close();
                        }
                    }
                    else {
                        Debug.out("DB not open");
                    }
                    if (checkLog){
                        // logList is synchronized on the same instance and the lock is re-entrant,
                        // so the lock is held across both the write and the upload.
                        logList();
                    }
                }
            }
        };

        // Each request gets its own thread, so callers never block, but requests from separate
        // threads may run in any order.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public synchronized String logList()
    {
        StringBuilder ret = new StringBuilder();
        if (isActive_) {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null && db.isOpen()) {
                try {
                    Cursor cursor = db.rawQuery("SELECT * FROM trace;", null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        Debug.out("count : " + cursor.getCount());
                        for (int i = 0; i < cursor.getCount(); i++) {
                            // Example: a row with mode 5 becomes
                            // "5,<tracet>,<deviceId>,<versionName>;", and rows are simply
                            // concatenated.
                            ret.append(String.format("%s,%s,%s,%s;", cursor.getString(1), cursor.getString(2),
                                    globalData.deviceId, globalData.versionName));
                            cursor.moveToNext();
                        }

                        String traceStr = ret.toString();
                        Debug.out(traceStr);
                        Debug.out("url : " + gameConfig.ROOT_URL() + "/nologin/regist/trace");
                        // The table is posted even when it has no rows, as an empty trace value.
                        // Rows are not deleted here, so each upload resends all rows until clear
                        // runs.
                        PostData pd = new PostData(gameConfig.ROOT_URL() + "/nologin/regist/trace");
                        pd.add("trace", traceStr);

                        RequestMngr.postAsync(pd, true);
                        cursor.close();
                    }
                }
                catch (Exception e) {
                    Debug.out("Trace Error : " + e.getMessage());
                }
                finally {
                    db.close();
                }
            }
            else {
                Debug.out("DB not open");
            }
        }
        // Returns the formatted rows, or an empty string when tracing is off or the database could
        // not be read.
        return ret.toString();
    }

    public void disableTrace()
    {
        isActive_ = false;
    }
}
