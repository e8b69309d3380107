package jp.ne.cybenex.tanshanotora;

/**
 * Values shared by the whole app; TanshanotoraActivity fills them at start.
 */
public class globalData {
    /**
     * Empty strings, not null, until TanshanotoraActivity sets them.
     */
    public static String deviceId = "";
    public static String versionName = "";
    public static String defaultAgent = "";
    /** Path of the last screenshot saved for SocialUpload. */
    public static String lastSavedFile = "";
    public static String session_id = "";
}
