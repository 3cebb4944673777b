/*
 * Stand-in for the device's obfuscated measurement flags (no served package holds them under this
 * name). No measurement service runs here, so the flag that E() reads has no value.
 */
package com.google.android.gms.internal.measurement;

public class J4 {
    public Object E() {
        return null;
    }
}
