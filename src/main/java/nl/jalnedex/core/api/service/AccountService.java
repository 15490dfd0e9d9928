/*
 * Declares the account endpoints as Retrofit calls relative to the client's base URL: login,
 * signup and Facebook connect send form fields and return LoginModel, the profile update sends a
 * JSON list, and the status is read with a GET.
 */
package nl.jalnedex.core.api.service;

import java.util.List;

import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface AccountService {

    @FormUrlEncoded
    @POST("account/login")
    Call<LoginModel> login(@Field("username") String userName, @Field("password") String password);

    /**
     * The Boolean and Integer wrappers let callers pass null, and Retrofit leaves out a form field
     * whose value is null.
     */
    @FormUrlEncoded
    @POST("account/signup")
    Call<LoginModel> signUp(@Field("email") String email, @Field("password") String password, @Field("name") String fullName,
                            @Field("newsletter") Boolean newsletter, @Field("doNotCreateDuplicate") Boolean doNotCreateDuplicate,
                            @Field("source") Integer source);

    @FormUrlEncoded
    @POST("account/facebook")
    Call<LoginModel> connectFacebook(@Field("accessToken") String accessToken, @Field("source") Integer source);

    /**
     * The list is sent as a JSON array in the request body, serialised by the client's Gson
     * converter.
     */
    @POST("account/profile")
    Call<GenericModel> updateUserProfile(@Body List<UserProfileUpdate> updates);

    @GET("account/status")
    Call<AccountStatusModel> getAccountStatus();
}
