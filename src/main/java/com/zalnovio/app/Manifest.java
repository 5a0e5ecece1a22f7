/*
 * Exposes two custom permission names, C2D_MESSAGE and RECEIVE_ADM_MESSAGE, as string constants
 * under this package's prefix.
 */
package com.zalnovio.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalnovio.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.zalnovio.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
