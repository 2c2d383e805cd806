/*
 * Hosts the chat screen. It sets the layout and, on first creation only, adds a GroupChatFragment
 * built from the Group passed in the intent.
 */
package com.dalvivel.android.component.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalvivel.android.model.Group;
import com.mesiagroup.mgmobile.R;

/**
 * The start: holds the chat toolbar views and shows the chat of the group it is started with
 * (the extra {@link #EXTRA_GROUP}).
 */
public class GroupChatActivity extends FragmentActivity {
    public static final String EXTRA_GROUP = "group";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            // Null when the extra is missing, and the builder gets it as is.
            Group group = (Group) getIntent().getSerializableExtra(EXTRA_GROUP);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GroupChatFragmentBuilder(group).build(), GroupChatFragment.TAG)
                    .commit();
        }
    }
}
