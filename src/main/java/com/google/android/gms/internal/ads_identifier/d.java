package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class d extends a implements zze {
    d(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // Transaction code 1; the reply holds a single string.
        Parcel transactAndRead = this.a(1, this.a());
        String readString = transactAndRead.readString();
        // The reply is recycled after reading, so the string must be read first.
        transactAndRead.recycle();
        return readString;
    }

    @Override
    public final boolean zzc() throws RemoteException {
        // Transaction code 6; the boolean is read from the reply before it is recycled.
        Parcel transactAndRead = this.a(6, this.a());
        boolean result = b.a(transactAndRead);
        transactAndRead.recycle();
        return result;
    }

    @Override
    public final boolean zzb(boolean enabled) throws RemoteException {
        Parcel obtainRequestParcel = this.a();
        // The argument is written after the interface token; transaction code 2.
        b.a(obtainRequestParcel, enabled);
        Parcel transactAndRead = this.a(2, obtainRequestParcel);
        boolean result = b.a(transactAndRead);
        transactAndRead.recycle();
        return result;
    }
}
