package nl.jalnedex.core;

import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;

/**
 * Account steps shared by the apps' on-boarding screens.
 */
public class AccountManager {

    private AccountManager() {
    }

    /**
     * Logs in (or signs up) with the Facebook access token and keeps the user in the app. The
     * callback gets the answer only when the server accepted it; a refusal reaches onFailure.
     */
    public static void syncFacebookAccesTokenOnRegister(final BaseApplication app, String facebookAccessToken, final ApiCallback<LoginModel> callback) {
        AccountServiceApi.ConnectFacebook(facebookAccessToken, null, new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginModel) {
                if (loginModel != null && loginModel.IsOk) {
                    app.setUserGuid(loginModel.UserGuid);
                    app.setUserName(loginModel.UserName);
                    app.setUserNaam(loginModel.Naam);
                    if (loginModel.AccountStatus != null) {
                        app.getSettings().setPasFotoUrl(loginModel.AccountStatus.PasfotoUrl);
                    }
                    callback.onSuccess(loginModel);
                } else {
                    callback.onFailure(new Exception(loginModel == null ? "No answer" : loginModel.ErrorMessage));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
