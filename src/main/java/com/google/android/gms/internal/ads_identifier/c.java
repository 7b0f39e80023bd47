package com.google.android.gms.internal.ads_identifier;

interface c {
}
