/*
 * Shows a dialog containing a WebView for a Twitter page, and fills in the tweet text on
 * mobile.twitter.com pages. setUrl, setStatus and displayLoading must be called before the dialog
 * is first shown, since onCreate builds the view and loads mUrl at that point. The view is sized
 * to the screen minus a density-scaled margin chosen by orientation. Its client keeps every link
 * inside the WebView, appends a status parameter when a mobile Twitter URL lacks one, and shows a
 * progress dialog between page start and finish.
 */
package jp.ne.cybenex.tanshanotora;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TwitterWindow extends Dialog {
    static final boolean changeUserAgent = true;
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    /**
     * These are margins in dp, width first and then height, converted to pixels in onCreate.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
    static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
    
    private LinearLayout mContent;
    private ProgressDialog mLoading;
    private WebView mWebView;
    
    private String mUrl = "";
    private boolean mDisplayLoading = true;

    private String mStatus = "";
    
    public TwitterWindow(Context context) {
        super(context);
    }
    
    public void displayLoading(boolean display) {
        mDisplayLoading = display;
    }
    
    public void setUrl(String url) {
        mUrl = url;
    }
    
    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLoading = new ProgressDialog(getContext());
        mLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoading.setMessage(getContext().getString(R.string.loading));
        
        // mContent must exist before setUpWebView, which adds the WebView into it.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        
        setUpWebView();
        
        Window window = getWindow();
        // Without a window, the content view is never added and the WebView stays detached.
        if(window == null) {
            return;
        }
        Display display = window.getWindowManager().getDefaultDisplay();

        float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dim = getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;
        
        Point size = new Point();
        display.getSize(size);
        
        // Example: portrait at density 2.0 on a 1080 by 1920 screen gives 1080 - (int)(40*2 + 0.5)
        // = 1000 by 1920 - (int)(60*2 + 0.5) = 1800 pixels. The + 0.5 rounds to the nearest pixel.
        addContentView(mContent, new LinearLayout.LayoutParams(
                size.x - (int) (dim[0] * scale + 0.5f), size.y - (int) (dim[1] * scale + 0.5f)));
    }

    private void setUpWebView() {
        // This must run before addContentView in onCreate, because window features can only be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TwitterWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        if(changeUserAgent) {
            mWebView.getSettings().setUserAgentString("%default-user-agent% tantora-android [%versionName%]"
                    .replace("%versionName%", globalData.versionName)
                    .replace("%default-user-agent%", globalData.defaultAgent));
        }
        // Loads whatever mUrl holds at creation, so setUrl calls made after the first show do not
        // reload the page.
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        
        mContent.addView(mWebView);
    }
    
    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            Debug.out("shouldOverrideUrlLoading: " + url);
            // Every link opens inside this WebView instead of leaving the dialog.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(url.contains("http://mobile.twitter.com/") || url.contains("https://mobile.twitter.com/")) {
                // Example with status "hi": .../home becomes .../home?status=hi, and
                // .../home?lang=ja becomes .../home?lang=ja&status=hi. The reloaded URL then
                // contains status=, so this branch does not fire again for it.
                if(!url.contains("status=")) {
                    // status is missing here
                    Debug.out("status is missing in the url!!");
                    final boolean hasOption = url.contains("?");
                    url += ((hasOption) ? "&" : "?") + "status=" + mStatus;
                    view.stopLoading();
                    view.loadUrl(url);
                }
            }
            Debug.out("start " + url);
            // The progress dialog is paired with the dismiss in onPageFinished and only appears
            // when loading display is on.
            if(mDisplayLoading) {
                mLoading.show();
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Debug.out("finished " + url);
            super.onPageFinished(view, url);
            if(mDisplayLoading) {
                mLoading.dismiss();
            }
        }
    }
}
