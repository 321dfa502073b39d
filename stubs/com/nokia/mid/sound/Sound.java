// Stand-in for the device's Nokia UI API (com.nokia.mid.sound), which no registry serves:
// each call prints one line naming itself and its arguments.
package com.nokia.mid.sound;

public class Sound {
    private final int id;
    private static int created;

    public Sound(byte[] data, int type) {
        id = created++;
        System.out.println("Sound(" + data.length + " bytes, " + type + ") #" + id);
    }

    public void setGain(int gain) {
        System.out.println("Sound#" + id + ".setGain(" + gain + ")");
    }

    public void play(int loop) {
        System.out.println("Sound#" + id + ".play(" + loop + ")");
    }

    public void stop() {
        System.out.println("Sound#" + id + ".stop()");
    }
}
