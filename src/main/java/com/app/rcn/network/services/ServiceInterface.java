/*
 * Declares the Retrofit endpoints for several backends: chat contacts, money transfers and
 * requests, public-key exchange, file upload, account payments and coin prices. ServiceProvider
 * turns this one interface into four proxies, each with a different base URL. Each method returns
 * an unexecuted Call that the caller must execute or enqueue. Relative paths resolve under the
 * base URL's path, while paths that start with "/" keep only its host.
 */
package com.app.rcn.network.services;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ServiceInterface {

    /**
     * These headers apply only to addOrRemoveFriendViaApi. The value named token fills the
     * {username} segment, and both path values are URL-encoded before substitution.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json",
    })

    @PUT("{username}/{contact}/manage")
    Call<ResponseBody> addOrRemoveFriendViaApi(
            @Path("username") String token,
            @Path("contact") String contact,
            @Body RequestBody requestbody
    );

    @FormUrlEncoded
    @POST("/ciravn/users/sentMoneyMessageByUserId")
    Call<ResponseBody> sendMoney(@Field("amount") String amount,
                                 @Field("currency") String currency,
                                 @Field("remarks") String remark,
                                 @Field("message_id") String messageId,
                                 @Field("receiver_jid") String receiverId,
                                 @Field("sender_jid") String senderId);

    @FormUrlEncoded
    @POST("/ciravn/users/sendRequestForMoney")
    Call<ResponseBody> requestMoney(@Field("amount") String amount,
                                    @Field("currency") String currency,
                                    @Field("remarks") String remark,
                                    @Field("message_id") String messageId,
                                    @Field("receiver_jid") String receiverId,
                                    @Field("sender_jid") String senderId);

    /**
     * The transaction is identified by transaction_id plus transaction_type. The action string is
     * passed through as given.
     */
    @FormUrlEncoded
    @POST("/ciravn/users/cancelMoneyRequest")
    Call<ResponseBody> cancelMoneyRequest(@Field("transaction_id") String transactionId,
                                          @Field("transaction_type") String transactionType,
                                          @Field("action") String action,
                                          @Field("message_id") String messageId,
                                          @Field("receiver_jid") String receiverId,
                                          @Field("sender_jid") String senderId);

    @FormUrlEncoded
    @POST("/ciravn/users/payBackMoneyRequest")
    Call<ResponseBody> payBackMoneyRequest(@Field("transaction_id") String transactionId,
                                           @Field("transaction_type") String transactionType,
                                           @Field("currency") String currency,
                                           @Field("amount") String amount,
                                           @Field("remarks") String remarks,
                                           @Field("message_id") String messageId,
                                           @Field("receiver_jid") String receiverId,
                                           @Field("sender_jid") String senderId
    );

    @Multipart
    @POST
    Call<String> upload(@Url String url, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("/ciravn/users/addPublicKeyToUserReg")
    Call<ResponseBody> sendPublicKey(@Field("user_public_key") String sk, @Field("phone_number") String phone);

    @FormUrlEncoded
    @POST("/ciravn/users/getPublicKey")
    Call<ResponseBody> getPublicKey(@Field("phonenumber") String phone);

    /**
     * Paging is fixed in the path: an empty cursor, at most 200 records, newest first. The key
     * fills the first segment under the base URL.
     */
    @GET("{key}/payments?cursor=&limit=200&order=desc")
    Call<ResponseBody> getTransactions(@Path("key") String key);

    /**
     * Both price calls take no arguments because their currencyId is fixed in the annotation.
     */
    @GET("exchanges?currencyId=5425")
    Call<ResponseBody> getKRXCoinPrice();
    @GET("exchanges?currencyId=6")
    Call<ResponseBody>  getXLMCoinPrice();
}
