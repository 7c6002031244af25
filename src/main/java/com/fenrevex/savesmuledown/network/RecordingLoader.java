/*
 * Fetches one page of performance data and hands the parsed PerformancePage, or an error text, to
 * a ResultCallback. The page comes from a user's favorites, a user's performances, or the duets of
 * a key. Each method builds an offset query, makes a new SmuleClient and queues the call without
 * blocking. Gson parses the body in the response callback. The three methods differ only in the
 * endpoint they call.
 */
package com.fenrevex.savesmuledown.network;

import okhttp3.ResponseBody;

import com.fenrevex.savesmuledown.model.PerformancePage;

import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RecordingLoader {

    /**
     * The offset is sent as a query parameter, so 40 gives "?offset=40"; the callback is reached
     * later, once per call, through either onResult or onError.
     */
    public void loadDuets(String key, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", String.valueOf(offset));

        // Each new SmuleClient builds its own Retrofit instance, so no client is shared between
        // calls.
        SmuleService service = new SmuleClient().getService();
        service.getDuets(key, query).enqueue(new Callback<ResponseBody>() {
	    @Override
	    public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
	        // The body is parsed only when code() is 200 and body() is non-null; any other answer,
	        // like an unreadable body, is reported as an error.
	        if (response.code() == 200 && response.body() != null) {
		    try {
			com.google.gson.Gson g = new com.google.gson.Gson();
			// string() reads the whole body into memory; Gson returns null for an empty body,
			// which is reported below as an error rather than as an empty page.
			PerformancePage performancePage = g.fromJson(response.body().string(), PerformancePage.class);
			if(performancePage == null){
			    callback.onError("Can not load recordings");
			}
			else{
			    callback.onResult(performancePage);
			}
		    } catch (IOException e) {
		        e.printStackTrace();
			callback.onError("Can not load recordings");
		    }
		}
		else {
		    callback.onError("Can not load recordings");
		}
            }

	    @Override
	    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
		// Network failures end here with the same message as every other error, so callers cannot
		// tell the causes apart.
		callback.onError("Can not load recordings");
	    }
	});
    }

    /**
     * Same flow as loadDuets, against the user's favorites endpoint.
     */
    public void loadFavorites(String userName, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", String.valueOf(offset));

        SmuleClient smule = new SmuleClient();
        SmuleService service = smule.getService();
        service.getFavorites(userName, query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
		    try {
                        com.google.gson.Gson g = new com.google.gson.Gson();
                        PerformancePage performancePage = g.fromJson(response.body().string(), PerformancePage.class);
                        if(performancePage == null){
                            callback.onError("Can not load recordings");
                        }
			else{
			    callback.onResult(performancePage);
                        }
                    } 
		    catch (IOException e) {
                        e.printStackTrace();
                        callback.onError("Can not load recordings");
                    }
                }
                else {
                    callback.onError("Can not load recordings");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                callback.onError("Can not load recordings");
            }
        });
    }

    /**
     * Same flow as loadDuets, against the user's performances endpoint.
     */
    public void loadPerformances(String userName, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", String.valueOf(offset));

        SmuleClient smule = new SmuleClient();
        SmuleService service = smule.getService();

        service.getPerformances(userName, query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    try {
                        com.google.gson.Gson g = new com.google.gson.Gson();
                        PerformancePage performancePage = g.fromJson(response.body().string(), PerformancePage.class);
                        if(performancePage == null){
                            callback.onError("Can not load recordings");
                        }
			else{
                            callback.onResult(performancePage);
			}
                    } 
		    catch (IOException e) {
                        e.printStackTrace();
                        callback.onError("Can not load recordings");
                    }
                }
                else {
                    callback.onError("Can not load recordings");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                callback.onError("Can not load recordings");
            }
        });
    }
}
