/*
 * Single callback that carries a display type and a message, both strings.
 */
package com.renlalin.vpnsdk.interfaces;

public interface NotificationListener {
    void onNotify(String displayType, String message);
}
