/*
 * Declares the backend endpoints as Retrofit calls, with paths relative to the base URL set in
 * ApiClient. Several operations have two overloads: one authenticates with a token in the
 * Authorization header, the other with email and password form fields. The two template endpoints
 * return raw text that VpnConfig stitches into a client configuration.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.AdblockResponse;
import com.renlalin.vpnsdk.rest.model.AddClientResponse;
import com.renlalin.vpnsdk.rest.model.AddKeyResponse;
import com.renlalin.vpnsdk.rest.model.AddWgKeyResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface ApiInterface {
    @GET("api/public/timestamp-ip")
    Call<ServerListStatus> getServerListStatus();

    /**
     * Same path as the form overload below; only how the caller is identified differs.
     */
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(@Header("Authorization") String authKey);
    @POST("api/public/packages")
    @FormUrlEncoded
    Call<AccountDetailsResponse> getAccountDetails(@Field("email") String email, @Field("password") String password);

    @POST("api/serverlist/")
    Call<List<ServerInfo>> getServerList();
    @POST("api/non-premium-serverlist/")
    Call<List<ServerInfo>> getNPServerList();
    @POST("api/public/GetAdBlock")
    Call<AdblockResponse> getAdblock(@Header("Authorization") String authKey);

    @POST("api/public/addSS2key")
    @FormUrlEncoded
    Call<AddKeyResponse> getSS2Key(@Field("email") String email, @Field("password") String password, @Field("deviceid") String deviceid);
    @POST("api/public/addSS2key")
    @FormUrlEncoded
    Call<AddKeyResponse> getSS2Key(@Header("Authorization") String authKey, @Field("deviceid") String deviceid);

    /**
     * Same two authentication forms as the ss2 key calls, plus an ipv6 form field.
     */
    @POST("api/public/addWGkey")
    @FormUrlEncoded
    Call<AddWgKeyResponse> getWgKey(@Field("email") String email, @Field("password") String password, @Field("deviceid") String deviceid, @Field("ipv6") String ipv6);
    @POST("api/public/addWGkey")
    @FormUrlEncoded
    Call<AddWgKeyResponse> getWgKey(@Header("Authorization") String authKey, @Field("deviceid") String deviceid, @Field("ipv6") String ipv6);

    @POST("api/public/mobilelogin")
    @FormUrlEncoded
    Call<AccountDetailsResponse> getMobileAccountDetails(@Field("email") String email, @Field("country") String country);
    /**
     * Each map entry becomes one form field, encoded from the value's string form; no
     * Authorization header is sent.
     */
    @FormUrlEncoded
    @POST("api/public/save_log")
    Call<ResponseBody> postLog(@FieldMap HashMap<String, Object> params);

    @POST("api/public/SetAdBlock")
    @FormUrlEncoded
    Call<CommonResponse> setAdblock(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);

    @POST("api/amapi/GetProducts")
    @FormUrlEncoded
    Call<GetProductsResponse> getProducts(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);

    /**
     * Unlike the other amapi calls this one has no Authorization header, so every input travels in
     * the field map.
     */
    @POST("api/amapi/AddClient")
    @FormUrlEncoded
    Call<AddClientResponse> addClient(@FieldMap HashMap<String, Object> params);

    @POST("api/amapi/NewProduct")
    @FormUrlEncoded
    Call<CommonResponse> newProduct(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);

    @POST("api/amapi/CancelRequest")
    @FormUrlEncoded
    Call<CommonResponse> cancelRequest(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);

    @POST("api/amapi/CloseClient")
    @FormUrlEncoded
    Call<CommonResponse> closeClient(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);
    @POST("api/amapi/UpgradeProduct")
    @FormUrlEncoded
    Call<CommonResponse> upgradeProduct(@Header("Authorization") String authKey, @FieldMap HashMap<String, Object> params);

    @Streaming
    @GET("config/openvpn-android-sdk.tpl")
    Call<ResponseBody> getTempConfiguration();

    /**
     * The server name fills the path segment and is URL-encoded by Retrofit; VpnConfig calls this
     * only for port 443.
     */
    @Streaming
    @GET("api/public/tlscrypt/{SERVER_IP}")
    Call<ResponseBody> getTLSCert(@Path("SERVER_IP") String server_ip);

    /**
     * The header comes after the field map here; Retrofit binds arguments by annotation, so the
     * order matters only to callers.
     */
    @FormUrlEncoded
    @POST("api/public/token_refresh")
    Call<RefreshTokenResponse> refreshToken(@FieldMap HashMap<String, String> params, @Header("Authorization") String authKey);
}
