// Stand-in for com.crashlytics.android.answers.SignUpEvent (Answers SDK not served by any registry).
package com.crashlytics.android.answers;

/** A sign-up attempt: method, success and custom attributes. */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    @Override
    String getName() {
        return "signUp";
    }

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
