package com.google.android.gms.internal.ads_identifier;

import android.os.Parcel;

/**
 * Booleans travel in a parcel as an int, 0 for false.
 */
public final class b {
    public static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void a(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
