// Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// each call prints one line naming itself and its arguments.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl.stopVibra()");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static void flashLights(long duration) {
        System.out.println("DeviceControl.flashLights(" + duration + ")");
    }
}
