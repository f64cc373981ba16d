/*
 * Wraps a single tag id as a one-field body object.
 */
package com.zalrivik.app.models;

public class TagIdBody {
    public int tag_id;
    public TagIdBody(int tagId) {
        this.tag_id = tagId;
    }
}
