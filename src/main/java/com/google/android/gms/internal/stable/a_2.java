package com.google.android.gms.internal.stable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy base offering three call styles: reply returned, reply discarded, and one-way.
 */
public class a_2 implements IInterface {
    private final IBinder a;
    private final String b_3;

    protected a_2(IBinder binder, String descriptor) {
        super();
        this.a = binder;
        this.b_3 = descriptor;
    }

    protected Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b_3);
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
            // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is used and the call returns
            // without waiting for the remote side.
            this.a.transact(transactionCode, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
