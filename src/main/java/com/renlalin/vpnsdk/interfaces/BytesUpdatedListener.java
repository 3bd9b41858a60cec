/*
 * Receives the incoming and outgoing totals and speeds, as longs, in one call.
 */
package com.renlalin.vpnsdk.interfaces;

public interface BytesUpdatedListener {
    void updateByteCount(long dataIn, long dataOut, long speedIn, long speedOut);
}
