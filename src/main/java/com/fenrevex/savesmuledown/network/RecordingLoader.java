package com.fenrevex.savesmuledown.network;

import e.j0;

import com.fenrevex.savesmuledown.model.PerformancePage;

import h.f_2;
import h.t;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * All three loaders follow one flow: build an offset map, issue the request, then parse the body
 * into a PerformancePage.
 */
public class RecordingLoader {

    public void loadDuets(String userName, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        // The offset is sent as decimal text; for example, 20 becomes "20".
        query.put("offset", String.valueOf(offset));

        // A new client is created for every load, so nothing is shared between calls.
        SmuleService service = new SmuleClient().getService();
        service.getDuets(userName, query).a(new f_2<j0>() {
	    @Override
	    public void a(h.d_2<j0> call, t<j0> response) {
	        // The body is parsed only when b() is 200 and a() is non-null; in every other case
	        // neither callback runs.
	        if (response.b() == 200 && response.a() != null) {
		    try {
			c.a.c.f_2 g = new c.a.c.f_2();
			PerformancePage performancePage = g.a(response.a().q(), PerformancePage.class);
			// A null parse is reported with the same message as the failure overload below.
			if(performancePage == null){
			    callback.onError("Can not load recordings");
			}
			else{
			    callback.onResult(performancePage);
			}
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
            }

	    @Override
	    public void a(h.d_2<j0> call, Throwable t) {
		callback.onError("Can not load recordings");
	    }
	});
    }

    /**
     * Same flow as loadDuets, but against the favorites path.
     */
    public void loadFavorites(String userName, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", String.valueOf(offset));

        SmuleClient smule = new SmuleClient();
        SmuleService service = smule.getService();
        service.getFavorites(userName, query).a(new f_2<j0>() {
            @Override
            public void a(h.d_2<j0> call, t<j0> response) {
                if (response.b() == 200 && response.a() != null) {
		    try {
                        c.a.c.f_2 g = new c.a.c.f_2();
                        PerformancePage performancePage = g.a(response.a().q(), PerformancePage.class);
                        if(performancePage == null){
                            callback.onError("Can not load recordings");
                        }
			else{
			    callback.onResult(performancePage);
                        }
                    } 
		    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void a(h.d_2<j0> call, Throwable t) {
                callback.onError("Can not load recordings");
            }
        });
    }

    /**
     * Same flow as loadDuets, but against the performances path.
     */
    public void loadPerformances(String userName, int offset, final ResultCallback<PerformancePage> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", String.valueOf(offset));

        SmuleClient smule = new SmuleClient();
        SmuleService service = smule.getService();

        service.getPerformances(userName, query).a(new f_2<j0>() {
            @Override
            public void a(h.d_2<j0> call, t<j0> response) {
                if (response.b() == 200 && response.a() != null) {
                    try {
                        c.a.c.f_2 g = new c.a.c.f_2();
                        PerformancePage performancePage = g.a(response.a().q(), PerformancePage.class);
                        if(performancePage == null){
                            callback.onError("Can not load recordings");
                        }
			else{
                            callback.onResult(performancePage);
			}
                    } 
		    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void a(h.d_2<j0> call, Throwable t) {
                callback.onError("Can not load recordings");
            }
        });
    }
}
