/*
 * Retrofit interface the shared client implements. Paths are relative to the base URL, which
 * therefore must end in "/". The RxJava2 adapter returns lazy types, so each request is sent on
 * subscribe.
 */
package com.dalvivel.android.data.api;

import com.dalvivel.android.data.api.dto.Page;
import com.dalvivel.android.data.api.dto.PropertyDto;
import com.dalvivel.android.model.Chat;
import com.dalvivel.android.model.ChatMessage;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The chat server's REST API.
 */
public interface DalvivelApiService {
    /**
     * Finds a group's chat, whose id the history request then takes.
     */
    @GET("chats/group/{groupId}")
    Single<Chat> getGroupChat(@Path("groupId") int groupId);

    /**
     * A page of the chat's history, newest last; {@code after} is the offset of the page before,
     * null for the newest page.
     */
    @GET("chats/{chatId}/history")
    Observable<Page<ChatMessage>> getGroupChatHistory(@Path("chatId") String chatId, @Query("after") String after);

    @GET("users/me/properties")
    Observable<List<PropertyDto>> getProperties();

    /**
     * The Completable finishes with no value on success and errors on failure.
     */
    @PUT("users/me/properties")
    Completable setProperty(@Body PropertyDto property);
}
