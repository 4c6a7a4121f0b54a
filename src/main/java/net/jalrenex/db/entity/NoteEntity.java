/*
 * Data object exchanged with the notes API through Jackson. Jackson fills it from JSON through the
 * no-argument constructor and the setters, and the getters decide what is written. One constructor
 * builds a note or bookmark with an id and a color. The other builds a per-chapter form with book,
 * chapter and modified, but no id or color.
 */
package net.jalrenex.db.entity;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user note (id "book_chapter_verse", color "-1"), or a bookmark packed for the notes API (id
 * "TRANSLATION_book_chapter_verse", color 0-7). Sent and read by Jackson with the keys id, note,
 * ts, color, book, chapter, modified.
 */
public class NoteEntity {

    private String id;
    private String note;
    private String ts;
    private String color;
    private Integer book;
    private Integer chapter;
    private Integer modified;

    /**
     * Lets Jackson create an instance before it sets the fields.
     */
    public NoteEntity() {
    }

    public NoteEntity(String id, String note, String ts, String color) {
        this.id = id;
        this.note = note;
        this.ts = ts;
        this.color = color;
    }

    /**
     * Example: (text, ts, 1, 3, 1) leaves id and color null.
     */
    public NoteEntity(String note, String ts, Integer book, Integer chapter, Integer modified) {
        this.note = note;
        this.ts = ts;
        this.book = book;
        this.chapter = chapter;
        this.modified = modified;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // The callers' getter name differs from setNote; both map to the one JSON key "note".
    @JsonProperty("note")
    public String getNoteValue() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getColor() {
        return color;
    }

    public Integer getBook() {
        return book;
    }

    public Integer getChapter() {
        return chapter;
    }

    public Integer getModified() {
        return modified;
    }

    public void setModified(Integer modified) {
        this.modified = modified;
    }
}
