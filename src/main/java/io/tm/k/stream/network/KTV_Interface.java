/*
 * Retrofit endpoints for a query search and a channel video listing, each emitting the raw JSON
 * response as an RxJava Observable.
 */
package io.tm.k.stream.network;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface KTV_Interface {
    @GET("dataApi/search")
    Observable<JsonObject> GetSearchList(@Query("q") String q);

    @GET("dataApi/videos")
    Observable<JsonObject> GetVideoList(
            @Query("channel_id") String channelId,
            @Query("channel_type") String channelType);

}
