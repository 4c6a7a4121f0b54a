/*
 * A WebView that wraps HTML fragments in the shared page head and shows everything under one base
 * URL, so links and verse anchors resolve against it. The font size and stylesheet come from the
 * saved settings; the size applies to the view at once, the stylesheet only to pages built later.
 * A script bridge reports the verse in view to BibliaFragment, and a double tap toggles the page
 * script's scrolling.
 */
package net.jalrenex.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.jalrenex.Constants;
import net.jalrenex.fragment.BibliaFragment;
import net.jalrenex.fragment.SettingsFragment;
import net.jalrenex.web.formater.DatabaseToHtmlHandler;

/**
 * WebView for the generated pages: Bible chapters, search results, definitions, commentaries,
 * outlines, studies and daily readings.
 */
public class BibleView extends WebView
{
    /** Font size from the settings, set again by CustomWebClient after each page. */
    int fontSize = SettingsFragment.FONT_DEFAULT_VALUE;

    /**
     * The stylesheet asset name that show passes to DatabaseToHtmlHandler.head.
     */
    private String style = SettingsFragment.STYLE_DEFAULT;
    private GestureDetector gestureDetector;

    public BibleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Set-up of the Bible page: the saved font settings, and the bridge through which the page
     * script reports the verse at the top of the screen.
     */
    public void initialise(Context context)
    {
        initialiseFont(context);
        // The page script calls it as bible.verse(n); nothing happens when no BibliaFragment
        // instance exists.
        addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void verse(int verse)
            {
                BibliaFragment fragment = BibliaFragment.getInstance();
                if (fragment != null)
                {
                    fragment.changeVersetSelector(verse);
                }
            }
        }, "bible");
    }

    /** Takes the font size and the stylesheet saved in the settings. */
    public void initialiseFont(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SettingsFragment.SETTINGS, Context.MODE_PRIVATE);
        applyFontSize(settings.getInt(SettingsFragment.Settings.FONT_SIZE, SettingsFragment.FONT_DEFAULT_VALUE));
        applyStyle(settings.getString(SettingsFragment.Settings.NIGHT_VISION, SettingsFragment.STYLE_DEFAULT));
    }

    /** Feeds the touches to the detector; a double tap starts or stops the page's auto-scroll. */
    public void setGestureDetector(GestureDetector detector)
    {
        gestureDetector = detector;
        detector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Constants.SCROLLING is a static flag, so the on/off state is shared by every
                // view that toggles it.
                Constants.SCROLLING = !Constants.SCROLLING;
                loadUrl(Constants.SCROLLING ? "javascript:pageScroll()" : "javascript:stopScroll()");
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (gestureDetector != null)
        {
            // The detector's answer is ignored, so the WebView still scrolls and follows links on
            // every touch.
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void applyFontSize(int size)
    {
        fontSize = size;
        getSettings().setDefaultFontSize(size);
    }

    /** The font buttons of the Bible page: zoom steps the page's text size by 10%. */
    @Override
    public boolean zoomIn()
    {
        // TextZoom is a percentage: 100 becomes 110, with no upper bound.
        getSettings().setTextZoom(getSettings().getTextZoom() + 10);
        return true;
    }

    @Override
    public boolean zoomOut()
    {
        // Never goes below 10%: 15 becomes 10, not 5.
        getSettings().setTextZoom(Math.max(getSettings().getTextZoom() - 10, 10));
        return true;
    }

    /** The stylesheet ("style.css" or "night_mode.css") of the pages shown from now on. */
    public void applyStyle(String cssFileName)
    {
        style = cssFileName;
    }

    /** Shows a whole document from DatabaseToHtmlHandler. */
    public void showBibliaHtmlContent(String html)
    {
        // The base URL makes links and the #n anchors of jumpToVerset resolve against the page
        // just loaded.
        loadDataWithBaseURL(DatabaseToHtmlHandler.BASE_URL, html, "text/html", "UTF-8", null);
    }

    /** Scrolls to the verse's anchor; BibliaFragment.onPageFinished knows this URL. */
    public void jumpToVerset(int verse)
    {
        loadUrl(DatabaseToHtmlHandler.BASE_URL + "#" + verse);
    }

    public void showHtmlContent(String html)
    {
        show(html, "<body>");
    }

    public void showGreekHtmlContent(String html)
    {
        show(html, "<body style=\"font-family: MyFontGreek;\">");
    }

    public void showHebrewHtmlContent(String html)
    {
        show(html, "<body style=\"font-family: MyFontHebrew;\">");
    }

    public void showText(String message)
    {
        // HTML-escaped so characters such as < and & show as written.
        showHtmlContent(TextUtils.htmlEncode(message));
    }

    /** A part of a page gets the page head; a whole document (a daily reading) is shown as it is. */
    private void show(String html, String body)
    {
        // A fragment such as <p>x</p> becomes the head, then <body><p>x</p></body></html>.
        if (!html.contains("<body"))
        {
            html = DatabaseToHtmlHandler.head(getContext(), style) + body + html + "</body></html>";
        }
        showBibliaHtmlContent(html);
    }
}
