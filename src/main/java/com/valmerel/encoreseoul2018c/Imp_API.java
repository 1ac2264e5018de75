/*
 * Declares the app's REST endpoints as a Retrofit 1 interface, resolved against the endpoint of
 * the RestAdapter that creates it. File downloads return Observable<Response> and carry the raw
 * body. Other calls are void and take a Callback that receives a response body mapped to the named
 * DAO type, or a raw Response. @FormUrlEncoded methods send their @Field values as a form body,
 * while @Query values go into the URL.
 */
package com.valmerel.encoreseoul2018c;

import com.valmerel.encoreseoul2018c.Beacon.UI.DAOAppTour;
import com.valmerel.encoreseoul2018c.Beacon.UI.DAOPromotionClear;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionRewardDao;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionServer;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionVisitDAO;
import com.valmerel.encoreseoul2018c.GCM.Event_DAO;
import com.valmerel.encoreseoul2018c.GCM.GcmCall_DAO;
import com.valmerel.encoreseoul2018c.GCM.SessionInfo_DAO;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface Imp_API {
    /**
     * The Content-Type header is sent with the request; the file bytes come back in the raw
     * Response body.
     */
    @GET("/{event_id}/resource/{file_id}")
    @Headers("Content-Type: application/pdf")
    Observable<Response> getFile(@Path("event_id") String event_id, @Path("file_id") String file_id);

    /**
     * Fetches event details, delivered through the callback as Event_DAO.
     */
    @GET("/event/{eventId}")
    void getEventId(@Path("eventId") String eventId, Callback<Event_DAO> response);

    @GET("/{eventCode}/m/event/{eventId}/session/{sessionId}")
    void getSessionInfo(@Path("eventCode") String eventCode, @Path("eventId") String eventId, @Path("sessionId") String sessionId, Callback<SessionInfo_DAO> response);

    /**
     * Registers the device push token together with device, OS, version and bundle details, all
     * sent as form fields.
     */
    @FormUrlEncoded
    @POST("/device_info")
    void postGCM(
            @Field("event") String event,
            @Field("type") String type,
            @Field("token") String token,
            @Field("device") String device,
            @Field("os") String os,
            @Field("version") String version,
            @Field("bundle") String bundle,
            Callback<GcmCall_DAO> response);

    /**
     * The token is placed in the path, so it must be URL-safe.
     */
    @GET("/event/{eventId}/device_info/{token}")
    void getToken(@Path("eventId") String eventId, @Path("token") String token, Callback<Response> response);

    @FormUrlEncoded
    @POST("/m/event/{eventId}/resource/{resourceId}/resource_views")
    void postResource(@Path("eventId") String eventId, @Path("resourceId") String resourceId, @Field("token") String token, Callback<Response> response);

    /**
     * Overload of getFile that takes only a file name.
     */
    @GET("/files/resource/{pdfName}")
    @Headers("Content-Type: application/pdf")
    Observable<Response> getFile(@Path("pdfName") String pdfName);

    /**
     * Both segments come from the caller. The header announces EPUB content.
     */
    @GET("/{pdftype}/{pdfName}")
    @Headers("Content-Type: application/epub+zip")
    Observable<Response> getFileEpub(@Path("pdftype") String pdftype,@Path("pdfName") String pdfName);

    /**
     * Here the token goes in the query string, not the form body.
     */
    @GET("/event/{eventId}/promotion")
    void getPromotion(@Path("eventId") String eventId, @Query("token") String token, Callback<ArrayList<PromotionServer>> response);

    @GET("/promotion/{promotionId}")
    void getPromotionId(@Path("promotionId") String promotionId, @Query("token") String token, Callback<PromotionServer> response);

    @FormUrlEncoded
    @POST("/promotion/{promotionId}/visit")
    void postPromotionVisit(@Path("promotionId") String promotionId, @Field("token") String token, @Field("device") String device, Callback<PromotionVisitDAO> response);

    @FormUrlEncoded
    @POST("/promotion/{promotionId}/reward")
    void getPromotionReward(@Path("promotionId") String promotionId, @Field("token") String token, Callback<PromotionRewardDao> response);

    /**
     * encode=false sends url unescaped, so a nested value such as "a/b.png" keeps its slashes.
     */
    @GET("/{url}")
    @Headers("Content-Type: image/png")
    Observable<Response> getImageFile(@Path(value = "url", encode = false) String url);

    @GET("/apptour/check")
    void getAppTour(@Query("event") String event, @Query("token") String token, Callback<DAOAppTour> response);

    @FormUrlEncoded
    @POST("/apptour")
    void postAppTour(@Field("event") String event,@Field("token") String token, @Field("device") String device, @Field("registrationCode") String registrationCode, Callback<DAOAppTour> response);

    /**
     * Builds a four-segment path from the caller's values.
     */
    @GET("/{file_id}/{promotion}/{logo}/{name}")
    @Headers("Content-Type: application/pdf")
    Observable<Response> getPromotionFile(@Path("file_id") String file_id,@Path("promotion") String promotion,@Path("logo") String logo,@Path("name") String name);

    @FormUrlEncoded
    @POST("/promotion/visit/clear")
    void postVisitClear(@Field("token") String token, Callback<DAOPromotionClear> response);

    // 스텝 카운트 전송
    @FormUrlEncoded
    @POST("/m/event/{eventId}/step")
    void postStepCount(@Path("eventId") String eventId, @Query("token") String token, @Field("step") int step, Callback<Response> response);
}
