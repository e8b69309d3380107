package jp.ne.cybenex.tanshanotora;

/**
 * The game server's address; DebugManager.setRootUrl points it at another server.
 */
public class gameConfig {
    /**
     * Not final: ROOT_URL() reads it anew on each call.
     */
    public static String PROD_ROOT_URL = "http://localhost";

    public static String ROOT_URL() {
        return PROD_ROOT_URL;
    }
}
