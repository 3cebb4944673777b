/*
 * Stand-in for an obfuscated interface of the device's measurement service (no served package holds
 * it under this name): a supplier of one value.
 */
package com.google.android.gms.measurement.internal;

public interface m0 {
    Object zza();
}
