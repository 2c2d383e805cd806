/*
 * FragmentArgs bundler that stores a Group argument in the arguments bundle as a Serializable.
 */
package com.dalvivel.android.bundler.args;

import android.os.Bundle;

import com.dalvivel.android.model.Group;
import com.hannesdorfmann.fragmentargs.bundler.ArgsBundler;

public class GroupBundler implements ArgsBundler<Group> {
    @Override
    public void put(String key, Group value, Bundle bundle) {
        bundle.putSerializable(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V extends Group> V get(String key, Bundle bundle) {
        // The unchecked cast is only checked where the value is used. A key with no value returns
        // null.
        return (V) bundle.getSerializable(key);
    }
}
