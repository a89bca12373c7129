/*
 * Stand-in for the Nokia UI API's DeviceControl, a device API that no registry serves. It holds
 * only the member that the game calls, and controls no device.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
