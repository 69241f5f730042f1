package com.altatro.redstar;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the program's MIDlet, Mid, once for the tests on MicroEmulator's headless device, with
 * an in-memory record store and the project's JAD, and hands out the running MIDlet.
 */
public class TestDevice {

    public static synchronized MIDlet start() throws InterruptedException {

        if (MIDletBridge.getCurrentMIDlet() == null) {

            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "Mid.jad", "Mid" });
        }

        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {

            Thread.sleep(50);
        }

        return MIDletBridge.getCurrentMIDlet();
    }
}
