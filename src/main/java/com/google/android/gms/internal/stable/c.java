package com.google.android.gms.internal.stable;

/**
 * Declares no members; implementers take on no methods through it.
 */
interface c {
}
