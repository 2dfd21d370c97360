/*
 * Shows a web page or a block of HTML passed in the intent, keeping the page hidden behind a
 * progress bar until it has loaded. The URL extra takes priority over the HTML extra. On first
 * creation the intent's data URI is a last fallback, while onNewIntent reloads from the new extras
 * only. setListenersOnViews turns JavaScript on and zoom off, mirrors load progress in the title
 * and keeps links inside the WebView.
 */
package com.zenredex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.edmodo.cropper.R;
import com.zenredex.util.Log;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {

	protected static final String TAG = "WebViewActivity";
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_HTML_TEXT = "EXTRA_HTML_TEXT";

	private WebView mWebView;
	private ProgressBar pb;

	private String url = null;
	private String htmlText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflateViewsFromXml();
		setListenersOnViews();
		getSupportActionBar().setTitle(R.string.app_name);
		this.url = getIntent().getStringExtra(EXTRA_URL);
		this.htmlText = getIntent().getStringExtra(EXTRA_HTML_TEXT);
		if (this.url != null && this.url.trim().length() > 0) {
			mWebView.loadUrl(this.url);
		} else if (this.htmlText != null && this.htmlText.trim().length() > 0) {
			mWebView.loadDataWithBaseURL("", this.htmlText, "text/html",
					"utf-8", "about:blank");
		} else {
			Uri uri = getIntent().getData();
			if (uri != null) {
				Log.v(TAG, "Opening: " + uri.toString());
				mWebView.loadUrl(uri.toString());
			}
		}
	}

	protected void inflateViewsFromXml() {
		mWebView = (WebView) findViewById(com.sphinx.lolpics.R.id.webview);
		pb = (ProgressBar) findViewById(com.sphinx.lolpics.R.id.progressBar);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.url = intent.getStringExtra(EXTRA_URL);
		this.htmlText = intent.getStringExtra(EXTRA_HTML_TEXT);
		// Clears the previous page before the new content loads, so nothing of it stays visible if
		// the new intent carries neither extra.
		mWebView.clearView();
		if (this.url != null && this.url.trim().length() > 0) {
			mWebView.loadUrl(this.url);
		} else if (this.htmlText != null && this.htmlText.trim().length() > 0) {
			mWebView.loadDataWithBaseURL("", this.htmlText, "text/html",
					"utf-8", "about:blank");
		}
	}

	protected void setListenersOnViews() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(false);
		if (url != null && url.trim().length() != 0) {
			mWebView.loadUrl(url);
		} else {
			if (htmlText != null) {
				
				mWebView.loadDataWithBaseURL("", "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"HandheldFriendly\" content=\"true\" /><meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\" />" + htmlText, "text/html", "UTF-8", "about:blank");
			}
		}
		final Activity myActivity = this;
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				myActivity.setTitle("Loading...");
				// Activity progress runs from 0 to 10000, so a WebView progress of 100 maps to the
				// full 10000; at 100 the title goes back to the app name.
				myActivity.setProgress(progress * 100);
				
				if (progress == 100) {
					myActivity.setTitle(R.string.app_name);
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			
			// Track whether a page finished without being replaced by a redirect, so the progress
			// bar is hidden only for the final page.
			boolean loadingFinished = false;
		    boolean redirect = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				// A link followed while the current page is still loading counts as a redirect.
				// Returning true after loading the URL here keeps navigation inside this WebView.
				if (!loadingFinished) {
					redirect = true;
				}
				loadingFinished = false;
				mWebView.loadUrl(urlNewString);
				return true;
			}
		 
		    @Override 
		    public void onReceivedError(WebView view, int errorCode, String description, 
		                                    String failingUrl) { 
		        // An address with an anchor is tried once more without it; a second failure shows the error.
		        if (failingUrl.contains("#")) {
		        	view.loadUrl(failingUrl.substring(0, failingUrl.indexOf("#")));
		        } else {
		        	view.loadDataWithBaseURL("", "<b>Error code:</b> " + errorCode + "<br />" + description, "text/html",
				              "utf-8", "about:blank");
		        }
		    } 
		 
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        loadingFinished = false;
		        pb.setVisibility(View.VISIBLE);
		        // Each new page hides the WebView and shows the bar until onPageFinished reveals
		        // the page.
		        mWebView.setVisibility(View.GONE);
		    }
		 
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        // Example: page A starts, then redirects to B before finishing. A's finish sees
		        // redirect set and only clears it, and B's later finish sets loadingFinished and
		        // reveals the page.
		        if(!redirect){
		            loadingFinished = true;
		        }
		        if(loadingFinished && !redirect){
		        	// The page is shown 1.5 seconds later on the UI thread, and only if no new
		        	// page started in the meantime, since onPageStarted resets loadingFinished.
		        	new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (loadingFinished) {
											pb.setVisibility(View.GONE);
											mWebView.setVisibility(View.VISIBLE);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
		        }
		        else {
		            redirect = false;
		        }
		    }
		});
	}

	@Override
	public int getLayoutResource() {
		return com.sphinx.lolpics.R.layout.activity_webview;
	}
}
