/*
 * Shows a FAQ page in an embedded WebView with JavaScript and automatic image loading turned on.
 * The page loads only when InternetUtils reports a connection; otherwise a toast asks the user to
 * check it. MyBrowser keeps followed links inside the same WebView, hides the progress bar when a
 * page finishes and cancels loading on SSL errors. Resuming retitles the activity and highlights
 * the HELP menu entry, and detaching sets LinphoneActivity.currentFragment to SLIDER_SETTINGS.
 */
package com.app.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.wave.chat.utils.InternetUtils;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class HelpFragment extends Fragment {
	private JavaScriptInterFace javaScriptInterFace;
	ProgressBar progressBar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		((LinphoneActivity) getActivity()).setTitle("FAQ");
		View view = inflater.inflate(R.layout.help, container, false);
		context = getActivity();

		faqWebview = (WebView)view.findViewById(R.id.faqWebview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		InternetUtils internetUtils = new InternetUtils(getActivity().getApplicationContext());
		faqWebview.setWebViewClient(new MyBrowser());
		faqWebview.getSettings().setLoadsImagesAutomatically(true);
		faqWebview.getSettings().setJavaScriptEnabled(true);
		faqWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if(internetUtils.isConnectedToInternet()){
			faqWebview.loadUrl("https://faq-host.example/faq");
		}else{
			Toast.makeText(getActivity().getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
		}
		return view;
	}
	/**
	 * changeImage logs and returns the constant 2; showToast shows a short "hi" toast through the
	 * stored context.
	 */
	public class JavaScriptInterFace {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterFace(Context c) {
			mContext = c;
		}

		public int changeImage() {
			Log.e("Got", "it2");
			return 2;
		}

		/** Show a short toast */
		public void showToast() {
			Toast.makeText(mContext, "hi", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Sets the shared current-fragment marker to SLIDER_SETTINGS as this fragment leaves its
		// activity.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume  activated");
		((LinphoneActivity) getActivity()).setTitle("FAQ");
		LinphoneActivity.instance().resetSelection();
		LinphoneActivity.instance().selectMenu(
				FragmentsAvailable.HELP);
	}

	Context context;
	WebView faqWebview;
	private class MyBrowser extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the link in this same WebView and returns true, so the link is not passed to
			// another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden after the first finished page, and no code here shows it again.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling the handler stops loading for any SSL error, so the page stays unloaded.
			handler.cancel();
		}

	}
	
}
