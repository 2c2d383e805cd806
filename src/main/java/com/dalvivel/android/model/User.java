/*
 * Id and display name of a user, either read from preferences by Gson or built from participant
 * updates.
 */
package com.dalvivel.android.model;

public class User {
    private int id;
    private String name;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
