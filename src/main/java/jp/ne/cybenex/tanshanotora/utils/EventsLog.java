/*
 * Sends a named event as an asynchronous POST with field event_name to the
 * /application-events/save path under gameConfig.ROOT_URL(). log returns without waiting for any
 * result.
 */
package jp.ne.cybenex.tanshanotora.utils;

import jp.ne.cybenex.tanshanotora.Request.PostData;
import jp.ne.cybenex.tanshanotora.Request.RequestMngr;
import jp.ne.cybenex.tanshanotora.gameConfig;

public class EventsLog {

    public static void log(String eventName) {
        PostData postData = new PostData(gameConfig.ROOT_URL() + "/application-events/save");
        postData.add("event_name", eventName);
        RequestMngr.postAsync(postData, true);
    }
}
