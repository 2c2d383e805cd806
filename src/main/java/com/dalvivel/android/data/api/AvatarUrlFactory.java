/*
 * Builds a user's avatar URL on the REST base; for example, id 42 gives the base followed by
 * "users/42/avatar".
 */
package com.dalvivel.android.data.api;

import com.dalvivel.android.DalvivelApplication;

public final class AvatarUrlFactory {
    private AvatarUrlFactory() {
    }

    public static String getUserAvatarUrl(int userId) {
        return DalvivelApplication.getApiUrl() + "users/" + userId + "/avatar";
    }
}
