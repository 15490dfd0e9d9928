package nl.sybelix.common.interfaces;

/**
 * Told by the log-in and sign-up screens how signing in ended.
 */
public interface LoginListener {
    /**
     * @param isNewUser true when the account was just made, so the welcome/setup step follows
     */
    public void onLoginSuccess(boolean isNewUser);

    /**
     * @param reason an error code; 0 when no message needs to be shown
     */
    public void onLoginFailed(int reason);

    public void onSetupFinished();
}
