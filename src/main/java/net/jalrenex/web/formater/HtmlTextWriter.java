/*
 * Appends text to one growing buffer; getHtml returns everything written since the last reset, and
 * reset empties it.
 */
package net.jalrenex.web.formater;

/**
 * Collects the HTML of one document. The handler keeps one writer and resets it before each
 * document.
 */
public class HtmlTextWriter
{
    private final StringBuilder html = new StringBuilder();

    public void write(String text)
    {
        html.append(text);
    }

    public void reset()
    {
        html.setLength(0);
    }

    public String getHtml()
    {
        return html.toString();
    }
}
