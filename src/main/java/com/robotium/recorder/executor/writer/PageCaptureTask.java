/*
 * Syncs a web view's page state into its owning EventWriter. It first refreshes the previously
 * captured page and records two URL events when that page's address differs from lastUrl. It then
 * captures the current page and records a page description when its URL differs from the refreshed
 * page. All of this state lives on the owner, so each run reads what the previous run stored.
 */
package com.robotium.recorder.executor.writer;

import android.webkit.WebView;

import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.webchrome.Page;

class PageCaptureTask implements Runnable {
	private final WebView webView;
	final EventWriter owner;
	private static final String[] strings;
	static {
		String[] strings_temp = new String[3];
		int stringsCount = 0;
		int stringIndex = -1;
		while (true) {
			String obfuscatedString = "";
			switch (stringIndex) {
			case 0:
				strings_temp[stringsCount] = obfuscatedString.intern();
				stringsCount = 2;
				obfuscatedString = "";
				stringIndex = 1;
				continue;
			case 1:
				strings_temp[stringsCount] = obfuscatedString.intern();
				strings = strings_temp;
				break;
			default:
				strings_temp[stringsCount] = obfuscatedString.intern();
				stringsCount = 1;
				obfuscatedString = "";
				stringIndex = 0;
				continue;
			}
			break;
		}
	}

	PageCaptureTask(EventWriter owner, WebView webView) {
		this.owner = owner;
		this.webView = webView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		boolean disabled = EventWriter.disabled;
		// currentPage is reset to the prior capture even when disabled, before the early return.
		owner.currentPage = owner.lastPage;
		if (disabled) {
			return;
		}
		Page previousPage = null;
		Page lastPage = owner.currentPage;
		if (lastPage != null) {
			// A null result here skips the URL events and forces the page description below.
			previousPage = owner.pageTracker.refresh(webView, owner.currentPage);
			if (previousPage != null) {
				String nextUrl = previousPage.getUrl();
				// the url events are only written when the url changed
				if (!nextUrl.equals(owner.lastUrl)) {
					nextUrl = owner.describeUrl(previousPage);
					owner.record(strings[2], nextUrl);
					owner.record(strings[0], nextUrl);
				}
				owner.lastUrl = previousPage.getUrl();
			}
		}

		Page nextPage = owner.pageTracker.capture(webView);
		owner.currentPage = nextPage;
		if (nextPage != null) {
			// The description is updated when nothing was refreshed or the URLs differ.
			// ViewUtils.muted suppresses only the record, not the update.
			if (previousPage == null
					|| !previousPage.getUrl().equals(nextPage.getUrl())) {
				owner.pageDescription = owner.describePage(nextPage);
				if (!ViewUtils.muted) {
					owner.record(strings[1], owner.pageDescription);
				}
			}
		}

		// Stored so the next run starts from this capture.
		owner.lastPage = nextPage;
	}

}
