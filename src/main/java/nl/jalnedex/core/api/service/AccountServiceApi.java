package nl.jalnedex.core.api.service;

import java.util.List;

import nl.jalnedex.core.api.CoreRetrofitApiClient;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit2.Call;

/**
 * Static wrappers that start a call of the account API with the callback and return it, so the
 * caller can cancel it. Profile and status calls are for the logged-in user.
 */
public class AccountServiceApi {

    private AccountServiceApi() {
    }

    public static Call<LoginModel> Login(String userName, String password, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = CoreRetrofitApiClient.getAccountService().login(userName, password);
        call.enqueue(callback);
        return call;
    }

    public static Call<LoginModel> Aanmelden(String email, String password, String fullName, Boolean newsletter, Boolean doNotCreateDuplicate,
                                             SignUpViewModel.UserSource source, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = CoreRetrofitApiClient.getAccountService().signUp(email, password, fullName, newsletter, doNotCreateDuplicate,
                source == null ? null : source.getValue());
        call.enqueue(callback);
        return call;
    }

    /**
     * Logs in with a Facebook access token; an unknown Facebook user gets a new account (IsNewUser),
     * with the given source when not null.
     */
    public static Call<LoginModel> ConnectFacebook(String accessToken, SignUpViewModel.UserSource source, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = CoreRetrofitApiClient.getAccountService().connectFacebook(accessToken, source == null ? null : source.getValue());
        call.enqueue(callback);
        return call;
    }

    public static Call<GenericModel> UpdateUserProfile(List<UserProfileUpdate> updates, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = CoreRetrofitApiClient.getAccountService().updateUserProfile(updates);
        call.enqueue(callback);
        return call;
    }

    public static Call<AccountStatusModel> GetAccountStatus(ApiCallback<AccountStatusModel> callback) {
        Call<AccountStatusModel> call = CoreRetrofitApiClient.getAccountService().getAccountStatus();
        call.enqueue(callback);
        return call;
    }
}
