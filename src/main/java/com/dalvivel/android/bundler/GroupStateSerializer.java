/*
 * Icepick bundler that saves and restores a Group field in saved state through Java serialization,
 * so every field Group holds must stay serializable.
 */
package com.dalvivel.android.bundler;

import android.os.Bundle;

import com.dalvivel.android.model.Group;

import icepick.Bundler;

public class GroupStateSerializer implements Bundler<Group> {
    @Override
    public void put(String key, Group value, Bundle bundle) {
        bundle.putSerializable(key, value);
    }

    @Override
    public Group get(String key, Bundle bundle) {
        return (Group) bundle.getSerializable(key);
    }
}
