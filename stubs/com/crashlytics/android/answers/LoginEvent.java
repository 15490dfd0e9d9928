// Stand-in for com.crashlytics.android.answers.LoginEvent (Answers SDK not served by any registry).
package com.crashlytics.android.answers;

/** A log-in attempt: method, success and custom attributes. */
public class LoginEvent extends AnswersEvent<LoginEvent> {

    @Override
    String getName() {
        return "login";
    }

    public LoginEvent putMethod(String method) {
        return put("method", method);
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
