/*
 * Receives the outcome of a login: account details on success, or one of three failure reasons.
 */
package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.AccountDetails;

public interface LoginListener {
    public enum FailReason {NO_PERMISSION, LOGIN_FAILED, NO_ACTIVE_PLAN}
    void onLoginSuccess(AccountDetails accountDetails);
    void onLoginFailed(FailReason reason);
}
