package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy base for one binder interface; every request parcel carries this descriptor as its
 * interface token.
 */
public class a implements IInterface {
    private final IBinder a;
    private final String b;

    protected a(IBinder binder, String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }

    /**
     * The caller owns the returned parcel and passes it to a(int, Parcel), which recycles it.
     */
    protected final Parcel a() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.b);
        return obtain;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    /**
     * Always recycles data. The returned reply belongs to the caller, who must recycle it.
     */
    protected final Parcel a(int code, Parcel data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.a.transact(code, data, obtain, 0);
            // Rethrows any exception the remote side wrote into the reply.
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            // The reply is recycled here so it is not leaked when the caller never receives it.
            obtain.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
