/*
 * A chat as the server returns it. Gson fills its id, which the history request takes.
 */
package com.dalvivel.android.model;

public class Chat {
    private String id;

    public String getId() {
        return id;
    }
}
