/*
 * Pair of an outline's title and HTML text, as SchDao.loadSch reads them from the TTL and TXT
 * columns.
 */
package net.jalrenex.db.entity;

/**
 * The outline of one Bible book: a title and an HTML text.
 */
public class Sch {

    public String title;
    public String text;

    public Sch(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
