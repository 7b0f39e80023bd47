package com.google.android.gms.internal.stable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy base offering three call styles: reply returned, reply discarded, and one-way.
 */
public class a implements IInterface {
    private final IBinder a;
    private final String b;

    protected a(IBinder binder, String descriptor) {
        super();
        this.a = binder;
        this.b = descriptor;
    }

    protected Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    /**
     * Always recycles data. The caller must recycle the returned reply.
     */
    protected Parcel a(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(transactionCode, data, reply, 0);
            reply.readException();
            return reply;
        } catch(RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
    
    /**
     * For calls with no result: both parcels are always recycled, and remote exceptions are still
     * rethrown.
     */
    protected void b(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(transactionCode, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected void c(int transactionCode, Parcel data) throws RemoteException {
        try {
            // One-way, so no reply parcel is used and the call returns without waiting for the
            // remote side.
            this.a.transact(transactionCode, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
