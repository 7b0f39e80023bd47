package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class zzf extends zzb implements zze {

    /**
     * Returns null for a null binder. A local object of the right type is returned directly and
     * skips transact; any other binder is wrapped in a d proxy.
     */
    public static zze zza(IBinder binder) {
        if(binder == null) {
            return null;
        }

        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if(localInterface instanceof zze) {
            return (zze)localInterface;
        }

        return new d(binder);
    }
}
