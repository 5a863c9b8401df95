/*
 * Wraps the two KTV_Interface endpoints in Observables that emit a Pair of a success flag and a
 * payload. On success the payload is the response's "items" JsonArray; otherwise it is a message
 * string. Failures are turned into a false Pair through getErrorMsg, so subscribers get a value
 * instead of an error. Empty input skips the request and emits false with an empty JsonObject
 * rather than a string, so callers must check the flag before casting the payload.
 */
package io.tm.k.stream.network;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.tm.k.stream.common.RxUtils;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.schedulers.Schedulers;

public class KTV_network {


    /**
     * Reads an HTTP error response body and parses it as a JSON object. Returns null for non-HTTP
     * throwables and when reading the body throws IOException. Only IOException is caught, so a
     * body that is not a JSON object lets Gson's exception reach the caller.
     */
    public static JsonObject getErrorJsonObject(Throwable e){
        try {
            if(e instanceof HttpException) {
                HttpException httpException = (HttpException) e;
                String error = httpException.response().errorBody().string();
                Gson g = new GsonBuilder().setPrettyPrinting().create();
                JsonElement jsonElement = g.fromJson(error, JsonElement.class);
                return jsonElement.getAsJsonObject();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same parsing as above, but returns the body's "all" field; non-HTTP errors, read failures and
     * a body without that field fall back to "Network Error".
     */
    static public String getErrorMsg(Throwable e){
        try {
            if(e instanceof HttpException) {
                HttpException httpException = (HttpException) e;
                String error = httpException.response().errorBody().string();
                Gson g = new GsonBuilder().setPrettyPrinting().create();
                JsonElement jsonElement = g.fromJson(error, JsonElement.class);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                return jsonObject.get("all").getAsString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "Network Error";
    }

    /**
     * Either blank argument short-circuits without a network call.
     */
    static public Observable<Pair<Boolean, Object>> getVideoList(String channelId, String type) throws Exception
    {


        if(TextUtils.isEmpty(channelId) || TextUtils.isEmpty(type))
            return Observable.just(new Pair<>(false, new JsonObject()));

        // Subscription, and so the request, runs on the io scheduler; no observeOn is set here, so
        // UI callers must switch threads themselves.
        return KTV_RestfulAdapter.getInterface()
                .GetVideoList(channelId, type)
                .retryWhen(new RxUtils.RetryWithDelay(2, 1000))
                .map(jsonObject -> {
                    String key_r = "items";
                    String key_e = "all";
                    // When "items" is absent, "all" is read as the message; if that is missing
                    // too, the resulting exception goes to onErrorResumeNext, where getErrorMsg
                    // yields "Network Error".
                    if(jsonObject.has(key_r)) {
                        return new Pair<Boolean, Object>(true, jsonObject.getAsJsonArray(key_r));
                    }else
                        return new Pair<Boolean, Object>(false, jsonObject.get(key_e).getAsString());
                })
                .onErrorResumeNext(e->{
                    e.printStackTrace();
                    Log.i("TESTTEST", e.toString());

                    Pair<Boolean, Object> result = new Pair<>(false, KTV_network.getErrorMsg(e));
                    return Observable.just(result);
                })
        .subscribeOn(Schedulers.io());
    }

    /**
     * Same pipeline as getVideoList, keyed by the search query.
     */
    static public Observable<Pair<Boolean, Object>> getSearchList(String q) throws Exception
    {
        if(TextUtils.isEmpty(q))
            return Observable.just(new Pair<>(false, new JsonObject()));

        return KTV_RestfulAdapter.getInterface()
                .GetSearchList(q)
                .retryWhen(new RxUtils.RetryWithDelay(2, 1000))
                .map(jsonObject -> {
                    String key_r = "items";
                    String key_e = "all";
                    if(jsonObject.has(key_r)) {
                        return new Pair<Boolean, Object>(true, jsonObject.getAsJsonArray(key_r));
                    }else
                        return new Pair<Boolean, Object>(false, jsonObject.get(key_e).getAsString());
                })
                .onErrorResumeNext(e->{
                    e.printStackTrace();
                    Log.i("TESTTEST", e.toString());

                    Pair<Boolean, Object> result = new Pair<>(false, KTV_network.getErrorMsg(e));
                    return Observable.just(result);
                })
        .subscribeOn(Schedulers.io());
    }

}
