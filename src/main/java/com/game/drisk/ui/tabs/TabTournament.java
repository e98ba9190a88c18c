/*
 * Shows a tournament web page inside a list tab. The constructor inflates the tab layout into a
 * private frame and sets up its WebView. fillView hides the activity's delete and list buttons,
 * puts that frame into the given container and POSTs the account ID, username and a hashed auth
 * value. Load progress drives the progress bar. Page finishes and back presses keep the back
 * button enabled only while the WebView has history.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.game.drisk.R;
import com.game.drisk.account.Encrypt;
import com.game.drisk.app.OnlineListActivity;

import org.apache.http.util.EncodingUtils;

public class TabTournament extends TabContent {

		private final OnlineListActivity mActivity;
		private FrameLayout mContentFrame;
		
		/**
		 * Passes each WebView progress value, 0 to 100, on to the progress bar.
		 */
		private class LoadingWebChromeClient extends WebChromeClient {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				setLoadingProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		}
		
		/**
		 * The bar is hidden only at exactly 100. For example, 40 shows the bar two-fifths full
		 * against the maximum of 100 set in the constructor.
		 */
		public void setLoadingProgress(int value) {
			ProgressBar progress = (ProgressBar)mContentFrame.findViewById(R.id.progressBar);
			progress.setProgress(value);
			progress.setVisibility(value == 100 ? View.GONE : View.VISIBLE);
		}
		
		public TabTournament(OnlineListActivity activity) {
			mActivity = activity;
			mContentFrame = new FrameLayout(mActivity);
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.tab_tournament, mContentFrame);
			
			WebView webView = getWebView();
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setSupportMultipleWindows(false);
			// Each finished page may add to the history, so the back button is checked again here.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					updateBackButton();
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        view.loadUrl(url);
			        return false;
			    }
			});
			
			// Starts disabled because nothing has been loaded yet that could be gone back to.
			mContentFrame.findViewById(R.id.backButton).setEnabled(false);
			((ProgressBar)mContentFrame.findViewById(R.id.progressBar)).setMax(100);
		}
		
		/**
		 * Hashes the username joined with the account ID. If the hash throws, the auth value falls
		 * back to an empty string and the page is still posted.
		 */
		private String getAuth() {
			String hash;
			try {
				hash = Encrypt.encrypt(mActivity.getAccount().getUsername() + mActivity.getAccount().getID());
			} catch (Exception e) {
				e.printStackTrace();
				hash = "";
			}
			return hash;
		}
		
		private WebView getWebView() {
			return (WebView)mContentFrame.findViewById(R.id.tournamentView);
		}
		
		private void updateBackButton() {
			mContentFrame.findViewById(R.id.backButton).setEnabled(getWebView().canGoBack());
		}
		
		@Override
		public void doneLoading() {
		}

		@Override
		public void fillView(FrameLayout content) {
			mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
			mActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
			
			content.removeAllViews();
			content.addView(mContentFrame);
			
			WebView webView = getWebView();
			// Built again on every fillView call, so the page is posted from the start each time
			// the tab is shown.
			String postData = "driskID=" + mActivity.getAccount().getID() + "&username=" + mActivity.getAccount().getUsername() + "&auth=" + getAuth();
			webView.postUrl("https://tournaments.example/tournaments/", EncodingUtils.getBytes(postData, "BASE64"));
			
			webView.setWebChromeClient(new LoadingWebChromeClient());
		}

		@Override
		public void launchButton(View button) {
			if (button.getId() == R.id.backButton) {
				getWebView().goBack();
				// Checked again right after stepping back, so the button turns off once the first
				// page is reached.
				updateBackButton();
			}
		}

		@Override
		public void launchRefresh(View button) {
			// Reloads whatever page is current through JavaScript instead of posting the form
			// again.
			getWebView().loadUrl("javascript:window.location.reload(true)");
		}

		@Override
		public void launchSelect(View button) {
		}

	}
