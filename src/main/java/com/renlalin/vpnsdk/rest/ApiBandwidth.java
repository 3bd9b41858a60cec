package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.BandwidthResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The IP is the last path segment under the bandwidth base URL.
 */
public interface ApiBandwidth {
    @GET("{ip}")
    Call<List<BandwidthResponse>> getBandwidth(@Path("ip") String ip);
}
