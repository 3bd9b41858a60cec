/*
 * Callback pair: the adblock string on success, an error message otherwise.
 */
package com.renlalin.vpnsdk.interfaces;

public interface AdblockListener {
    void onSuccess(String adblock);
    void onFailed(String errMsg);
}
