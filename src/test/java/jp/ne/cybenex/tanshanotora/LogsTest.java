/*
 * Checks that Trace stores one row per log call, each ending in the device id and version, and
 * posts its table to the server. Also checks that EventsLog posts an event name.
 */
package jp.ne.cybenex.tanshanotora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.cybenex.tanshanotora.utils.DebugManager;
import jp.ne.cybenex.tanshanotora.utils.EventsLog;

/** The trace and event logs sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        DebugManager.getInstance().setRootUrl(server.url());
        // Trace rows end in these two values, so the test fixes them.
        globalData.deviceId = "dev";
        globalData.versionName = "1.0";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String waitForRows(Trace trace, int rows) throws InterruptedException {
        String list = trace.logList();
        // The limit -1 keeps the trailing empty piece: "a;b;" splits into three pieces, meaning
        // two rows.
        for (int i = 0; i < 250 && list.split(";", -1).length - 1 != rows; i++) {
            Thread.sleep(20);
            list = trace.logList();
        }
        return list;
    }

    @Test
    public void traceKeepsEveryLogAndPostsTheTable() throws Exception {
        Trace trace = new Trace(RuntimeEnvironment.getApplication());
        for (int key = 1; key <= 6; key++) {
            trace.log(key);
        }
        String list = waitForRows(trace, 6);
        assertEquals(6, list.split(";").length);
        assertTrue(list.startsWith("1,") && list.contains(",dev,1.0;"));
        // The table is posted on another thread, so the test waits up to five seconds.
        assertTrue(server.await("/nologin/regist/trace", 5000).fields.get("trace").contains(",dev,1.0;"));

        trace.clear();
        // Clearing also runs off the test thread, so this waits for zero rows.
        assertEquals("", waitForRows(trace, 0));

        trace.disableTrace();
        // After disableTrace the list reads empty.
        assertEquals("", trace.logList());
    }

    @Test
    public void eventLogPostsTheEventName() throws Exception {
        EventsLog.log("tutorial_end");
        assertEquals("tutorial_end", server.await("/application-events/save", 5000).fields.get("event_name"));
    }
}
