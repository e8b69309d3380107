package jp.ne.cybenex.tanshanotora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.ne.cybenex.tanshanotora.utils.DebugManager;

/**
 * Starts the app as its host does, against the game-server stand-in, and prints the page that the
 * game WebView loaded. Not part of the test run: README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, including Debug's, to the console.
        ShadowLog.stream = System.out;
        GameServer server = GameServer.start();
        DebugManager.getInstance().setRootUrl(server.url());
        // setup() runs onCreate, so the page has been loaded before the print.
        TanshanotoraActivity activity = Robolectric.buildActivity(TanshanotoraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView game = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("game page: " + shadowOf(game).getLastLoadedUrl());
        server.stop();
    }
}
