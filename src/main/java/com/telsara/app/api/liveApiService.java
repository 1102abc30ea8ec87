/*
 * Declares Retrofit endpoints for live categories, channels, hot channels, EPG data, properties,
 * servers and a random video, each returning a NetflyResponse envelope.
 */
package com.telsara.app.api;

import com.telsara.app.model.live.NetflyCategory;
import com.telsara.app.model.live.NetflyChannel;
import com.telsara.app.model.live.NetflyEpg;
import com.telsara.app.model.live.NetflyResponse;
import com.telsara.app.model.live.LiveServer;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface liveApiService {
    @GET("live/categories/list")
    Call<NetflyResponse<List<NetflyCategory>>> getCategories(
        @retrofit2.http.Header("Cache-Control") String cacheControl
    );

    @GET("live/channels/list")
    Call<NetflyResponse<List<NetflyChannel>>> getChannels(
            @QueryMap Map<String, String> params,
            @retrofit2.http.Header("Cache-Control") String cacheControl
    );

    @GET("live/channels/hot")
    Call<NetflyResponse<List<NetflyChannel>>> getHotChannels(
            @Query("page_size") Integer pageSize,
            @retrofit2.http.Header("Cache-Control") String cacheControl
    );

    @GET("live/channels/epgs")
    Call<NetflyResponse<List<NetflyEpg>>> getEpgs(@QueryMap Map<String, String> params);

    /**
     * The payload stays an untyped Object, so callers must inspect its runtime type.
     */
    @GET("live/channels/properties")
    Call<NetflyResponse<Object>> getProperties();

    /** The turbo servers (TurboServerLoader): ip, port, country code and handshake headers. */
    @GET("live/servers/list")
    Call<NetflyResponse<List<LiveServer>>> getLiveServers();

    @GET("video/random")
    Call<NetflyResponse<Object>> getRandomVideo(@QueryMap Map<String, String> params);
}
