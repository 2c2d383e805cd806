/*
 * Fixed group details (id, name, optional logo and two colour ints) that are passed between
 * screens in intents, fragment arguments and saved state through Java serialization.
 */
package com.dalvivel.android.model;

import java.io.Serializable;

public class Group implements Serializable {
    private final int id;
    private final String friendlyName;
    private final String logoUrl;
    /**
     * Colour ints such as Color.WHITE, stored as given and not checked here.
     */
    private final int headerColor;
    private final int textColor;

    public Group(int id, String friendlyName, String logoUrl, int headerColor, int textColor) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.logoUrl = logoUrl;
        this.headerColor = headerColor;
        this.textColor = textColor;
    }

    public int getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Null when the group has no logo.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
