/*
 * Declares one callback, getBleStatus, which receives a string result and an int.
 */
package com.milevex.cloudmanager.user.blueconnect;

public interface BleStatus {
    void getBleStatus(String result, int i);
}
