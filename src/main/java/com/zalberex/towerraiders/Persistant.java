/*
 * Contract for objects saved to and restored from data streams.
 */
package com.zalberex.towerraiders;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Persistant {
    boolean Load(DataInputStream stream);
    boolean Store(DataOutputStream stream);
}
