/*
 * Shows, without a title bar, the web page named by the launching intent's "url" extra, with
 * JavaScript on. A loading view covers the page until it finishes loading, and the title's back
 * button closes the screen.
 */
package com.jalnonia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The recommendation page: shows the web page named by the extra "url".
 */
public class Recommand extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommand);

		final View adLoading = findViewById(R.id.adLoading);
		WebView adWebView = (WebView) findViewById(R.id.adWebView);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hiding is idempotent: later page loads leave the view gone.
				adLoading.setVisibility(View.GONE);
			}
		});
		// getExtras() must not be null, so the screen can only be started with a "url" extra.
		adWebView.loadUrl(getIntent().getExtras().getString("url"));

		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Recommand.this.finish();
			}
		});
	}
}
