/*
 * Name/value pair read from the properties list and sent as the body of the PUT. Gson maps the
 * fields by name.
 */
package com.dalvivel.android.data.api.dto;

/**
 * A named setting of the signed-in user, kept by the server.
 */
public class PropertyDto {
    private String name;
    private String value;

    public PropertyDto(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
