// Stand-in for the operator sign-in SDK's secure storage: keeps the context it is readied with.
package com.byt.securestorage;

import android.content.Context;

public class SecureStorage {
    private static Context environment;

    public static void InitializeEnv(Context context) {
        environment = context.getApplicationContext();
    }
}
