/*
 * Stand-in for an obfuscated holder of the device's measurement flags (no served package holds it
 * under this name): N supplies the flags.
 */
package com.google.android.gms.internal.measurement;

import java.util.function.Supplier;

public final class F4 {
    public static final Supplier<Object> N = J4::new;
}
