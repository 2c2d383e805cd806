/*
 * A page of items from the history endpoint, filled by Gson. getOffset is passed back as after to
 * fetch the next older page.
 */
package com.dalvivel.android.data.api.dto;

import java.util.List;

/**
 * One page of items; the offset asks for the next older page, null when there is none.
 */
public class Page<T> {
    private List<T> items;
    private String offset;

    public List<T> getItems() {
        return items;
    }

    public String getOffset() {
        return offset;
    }
}
