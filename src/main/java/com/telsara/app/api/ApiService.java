/*
 * Declares Retrofit endpoints for categories, channels, stream info, events, search, code
 * verification and a config check. Each method only builds a Call, and the request runs once that
 * Call is executed or enqueued.
 */
package com.telsara.app.api;

import com.telsara.app.model.ActionResponse;
import com.telsara.app.model.ApiResponse;
import com.telsara.app.model.Category;
import com.telsara.app.model.Channel;
import com.telsara.app.model.Event;
import com.telsara.app.model.StreamInfo;
import com.telsara.app.model.VerifyResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @GET("api/categories/{id}/channels")
    Call<ApiResponse<List<Channel>>> getChannelsByCategory(@Path("id") int id);

    @GET("api/channel/{id}")
    Call<ApiResponse<List<StreamInfo>>> getChannelStreamInfo(@Path("id") int id);

    @retrofit2.http.GET("api/categories")
    Call<ApiResponse<List<Category>>> getCategories();

    @retrofit2.http.GET("api/categories/{id}")
    Call<ApiResponse<List<Category>>> getSubCategories(@Path("id") int id);

    @retrofit2.http.GET("api/events")
    Call<ApiResponse<List<Event.EventItem>>> getEvents();

    /**
     * Sends both values as query parameters, e.g. verify?code=abc&device_id=xyz; Retrofit leaves
     * out any parameter whose value is null.
     */
    @retrofit2.http.GET("verify")
    Call<VerifyResponse> verifyCode(@Query("code") String code, @Query("device_id") String deviceId);

    @GET("api/search")
    Call<ApiResponse<List<Channel>>> searchChannels(@Query("query") String query);

    @GET("config")
    Call<ActionResponse> checkAction();
}
