/*
 * Sets the BibleView's stored font size again each time a page finishes loading.
 */
package net.jalrenex.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the BibleViews other than the Bible reader's: after each page it sets the view's
 * font size again, so subclasses that change it do so after super.onPageFinished.
 */
public class CustomWebClient extends WebViewClient
{
    private final BibleView bibleView;

    public CustomWebClient(BibleView bibleView)
    {
        this.bibleView = bibleView;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // fontSize is the package field that applyFontSize updates, so the last saved size wins.
        bibleView.getSettings().setDefaultFontSize(bibleView.fontSize);
    }
}
