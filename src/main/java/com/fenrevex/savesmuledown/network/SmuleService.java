package com.fenrevex.savesmuledown.network;

import e.j0;

import h.a0.d_2;
import h.a0.o;
import h.a0.q;

import java.util.Map;

/**
 * Paths resolve against the smule.com base URL set in SmuleClient; each map argument receives the
 * offset entry built in RecordingLoader.
 */
public interface SmuleService {
    @d_2("{userName}/favorites/json")
    h.d_2<j0> getFavorites(@o("userName") String userName, @q(encoded = true) Map<String, String> headers);

    @d_2("{userName}/performances/json")
    h.d_2<j0> getPerformances(@o("userName") String userName,@q(encoded = true) Map<String, String> headers);

    @d_2("p/{key}/list_duets")
    h.d_2<j0> getDuets(@o("key") String key,@q(encoded = true) Map<String, String> headers);
}
