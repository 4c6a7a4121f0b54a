/*
 * Holds one study lesson as StdDao.getStd reads it: LES becomes lesson, SUB becomes subject and
 * TXT becomes text.
 */
package net.jalrenex.db.entity;

/**
 * One study lesson: its label, subject and HTML text.
 */
public class Std {

    public String lesson;
    public String subject;
    public String text;

    public Std(String lesson, String subject, String text) {
        this.lesson = lesson;
        this.subject = subject;
        this.text = text;
    }
}
