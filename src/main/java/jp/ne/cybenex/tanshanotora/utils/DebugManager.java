/*
 * Singleton whose setRootUrl writes straight into the static gameConfig.PROD_ROOT_URL, so any code
 * reading it afterwards sees the new value.
 */
package jp.ne.cybenex.tanshanotora.utils;

import jp.ne.cybenex.tanshanotora.gameConfig;

public class DebugManager{

    /** 自己参照 */
    private static DebugManager inst = new DebugManager();

    private String rootUrl = null;

    public void setRootUrl(String url) {
        gameConfig.PROD_ROOT_URL = url;
    }

    public static DebugManager getInstance() {
        return inst;
    }
}
