package com.selsano.openvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Control interface of OpenVPNService, handed to bound clients by onBind.
 */
public interface IOpenVPNServiceInternal extends IInterface {
    void stopVPN() throws RemoteException;

    void onRevoke() throws RemoteException;

    void updateState() throws RemoteException;

    /**
     * In-process binder carrying the control calls.
     */
    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
