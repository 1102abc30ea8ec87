/*
 * Declares the single Retrofit call that fetches update information wrapped in ApiResponse.
 */
package com.telsara.app.api;

import com.telsara.app.model.ApiResponse;
import com.telsara.app.model.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UpdateApiService {
    @GET("update")
    Call<ApiResponse<UpdateInfo>> checkUpdate();
}
