/*
 * Single callback that hands over a received config as text.
 */
package com.renlalin.vpnsdk.interfaces;

public interface ConfigListener {
    void onConfigReceived(String config);
}
