/*
 * Shows a dialog whose WebView hosts the upload pages for sharing the last saved screenshot, and
 * sends that file when a page asks for an upload. display() checks that globalData.lastSavedFile
 * names a file, shows the dialog, blanks the view and loads mUrl, so setUrl must come first. The
 * WebViewClient turns facebook, twitter and mixi upload-start links into a post of the screenshot
 * and closes the dialog. It also rewrites error links to their screenshot variant and, after
 * upload and error pages, injects a thumbnail into the element with id screenshot. The decoded
 * bitmap is cached in a field and reset on each display.
 */
package jp.ne.cybenex.tanshanotora;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.ne.cybenex.tanshanotora.Request.PostData;
import jp.ne.cybenex.tanshanotora.Request.RequestMngr;
import jp.ne.cybenex.tanshanotora.utils.Toolbox;

public class SocialUpload extends Dialog {
	static final FrameLayout.LayoutParams FILL =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

	private ProgressDialog mLoading;
	private WebView mWebView;

	private String mUrl = "";

	private Context context;

	private Bitmap bitmap;

	public SocialUpload(Context context) {
		super(context);
        this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Debug.out("On create dialog o_O");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.social);
		 mLoading = new ProgressDialog(getContext());
		mLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoading.setMessage(getContext().getString(R.string.loading));

		setUpWebView();
        // This is a placeholder page: display() replaces it right after show() returns.
        mWebView.loadUrl("https://www.google.com");
	}

	private void setUpWebView() {
		mWebView = findViewById(R.id.social_webview);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new SocialWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString("%default-user-agent% tantora-android [%versionName%]"
                .replace("%versionName%", globalData.versionName)
                .replace("%default-user-agent%", globalData.defaultAgent));
	}

	public void setUrl(String url) {
		mUrl = url;
	}


	private class SocialWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Debug.out("shouldOverrideUrlLoading: " + url);
			Uri _uri = Uri.parse(url);
			String _message = "";

			if (_uri != null) {
				// getQueryParameter returns null when the link has no message parameter.
				_message = _uri.getQueryParameter("message");
				Debug.out("message : " + _message);
			}

			// Returning true stops the WebView from loading the start link itself, because the
			// upload is sent from the app instead.
			if (url.contains("/connect/facebook-upload-start")) {
				Debug.out("facebook upload!!");
				uploadScreenshot(_message, "facebook");
				return true;
			}
			else if (url.contains("/connect/twitter-upload-start")) {
				Debug.out("twitter upload!!");
				uploadScreenshot(_message, "twitter");
				return true;
			}
			else if (url.contains("/connect/mixi-upload-start")) {
				Debug.out("mixi upload!!");
				uploadScreenshot(_message, "mixi");
				return true;
			}
			else if (url.contains("/connect/error") && !url.contains("/connect/error-screenshot")) {
				view.loadUrl(url.replace("/connect/error", "/connect/error-screenshot"));
				return true;
			}

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Debug.log("onPageStarted " + url);
			Uri _uri = Uri.parse(url);
			String _message = "";

			if (_uri != null) {
				// getQueryParameter throws for opaque URIs such as data: or mailto: links, so
				// those pages keep an empty message.
				try {
					_message = _uri.getQueryParameter("message");
					Debug.out("message : " + _message);
				}
				catch (Exception e) {
				}
			}

			// These checks also cover loads started directly through loadUrl, which never pass
			// through shouldOverrideUrlLoading.
			if (url.contains("/connect/facebook-upload-start")) {
				Debug.out("facebook upload!!");
				uploadScreenshot(_message, "facebook");
			}
			else if (url.contains("/connect/twitter-upload-start")) {
				Debug.out("twitter upload!!");
				uploadScreenshot(_message, "twitter");
			}
			else if (url.contains("/connect/mixi-upload-start")) {
				Debug.out("mixi upload!!");
				uploadScreenshot(_message, "mixi");
			}
			else if (url.contains("/connect/error") && !url.contains("/connect/error-screenshot")) {

				url = url.replace("/connect/error", "/connect/error-screenshot");
				view.loadUrl(url);

			}

			// After the rewrite above, the URL already holds the error-screenshot path, so this
			// only matches when an upload branch was taken for a URL that also contains the error
			// path.
			if (url.contains("/connect/error") && !url.contains("/connect/error-screenshot")) {
				url = url.replace("/connect/error", "/connect/error-screenshot");
				mWebView.loadUrl(url);

			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			Debug.out("onPageFinished");

			// Upload and error pages, including the per-service upload pages and error-screenshot,
			// get the thumbnail injected once loaded.
			if (url.contains("/connect/upload-list") ||
					url.contains("/connect/facebook-upload") ||
					url.contains("/connect/twitter-upload") ||
					url.contains("/connect/mixi-upload") ||
					url.contains("/connect/error")) {
				String encodedImg = base64EncodeImg(true);

				try {
					// Percent-encodes the Base64 text so that its '+', '/', '=' and the line
					// breaks Base64.DEFAULT inserts survive inside the javascript: URL.
					encodedImg = URLEncoder.encode(encodedImg, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

                String schema = "data:image/jpeg;base64,";

                String thumb = "";
				if (bitmap != null) {
					final int REQUIRED_SIZE = 200;

					int width = REQUIRED_SIZE;
					// Keeps the original aspect ratio at 200 px wide. For a 1080 by 1920 bitmap,
					// 1920 * 200 / 1080 gives 355 after integer division. Multiplying first stops
					// the division from truncating to 0 or 1.
					int height = bitmap.getHeight() *  REQUIRED_SIZE / bitmap.getWidth();

					thumb = "javascript:(function(){" +
							"var el = document.getElementById(\"screenshot\"); " +
							"if (el == null) return; " +
							"el.src=\"" + schema + encodedImg + "\"; " +
							"el.width = '" + Integer.toString(width) + "'; " +
							"el.height = '" + Integer.toString(height) + "';" +
							"})();";
				}

				view.loadUrl(thumb);

			}
		}
	}

	/**
	 * アップロードを開始する
	 */
	private void uploadScreenshot(String message, String type) {
		try {
			// A link without a message query sends an empty message.
			message = URLEncoder.encode(message != null ? message : "", "UTF-8");
		}
		catch (Exception e) {
		}

		// Example: type "twitter" with message "hi" gives ROOT_URL +
		// "/connect/twitter-upload-exec?message=hi", which then passes through
		// Toolbox.insertSIDUrl.
		String requestUrl = Toolbox.insertSIDUrl(gameConfig.ROOT_URL() + "/connect/" + type + "-upload-exec?message=" + message);
		Debug.out("url : " + requestUrl);

		PostData pd = new PostData(requestUrl);
		pd.addFileFromPath("userfile", globalData.lastSavedFile, "image/screenshot");

		// The post is asynchronous, so the dialog closes at once without waiting for the result.
		RequestMngr.postAsync(pd, false, context.getString(R.string.social_upload), 1);
		dismiss();
	}

	/**
	 * Reads the screenshot lazily. With clearImg, it squeezes the image to 200 by 200 without
	 * keeping its ratio and compresses it as JPEG at quality 100; the thumbnail's element size
	 * restores the ratio on screen. Returns an empty string when the file cannot be decoded.
	 */
	private String base64EncodeImg(boolean clearImg) {
		if (bitmap == null) {
			loadBitmap();
		}

		Bitmap _uploadBitmap = null;

		if (bitmap == null) {
			return "";
		}
		else {
			if (clearImg) {
				_uploadBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);

			}
			else {
				_uploadBitmap = bitmap;
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		_uploadBitmap.compress(CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	private boolean loadBitmap() {
		// decodeFile gives null when the path is missing or is not an image, and base64EncodeImg
		// treats that as no screenshot.
		bitmap = BitmapFactory.decodeFile(globalData.lastSavedFile);

		return (bitmap != null);
	}

	/**
	 * @returns Whether screen shot is available, if true, then this dialog will display
	 */
	public boolean display() {
		Debug.out("display");
		// Dropping the cached bitmap makes the next thumbnail re-read lastSavedFile, which may
		// have changed since the last display.
		bitmap = null;

		Debug.out("last saved size is " + globalData.lastSavedFile.length());
		// An empty path means no screenshot has been saved, so the dialog is not shown.
		if (globalData.lastSavedFile.length() == 0) {
			return false;
		}

		Debug.out("DIsplay web view");

		// show() must come before the WebView calls, because the first show() runs onCreate, which
		// creates mWebView.
		show();
		defaultWebViewContent();

		Debug.out("load url : " + mUrl);
		mWebView.loadUrl(mUrl);
		return true;
	}

	private void defaultWebViewContent() {
		if (mWebView == null) {
			Debug.out("Hey it's null o_O");
		}
		// Blanks the view so the previous page is not visible while mUrl loads.
		mWebView.loadDataWithBaseURL("debug:ok", "", "text/html", "utf-8", "");
	}
}
