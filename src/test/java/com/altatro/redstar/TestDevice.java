package com.altatro.redstar;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import stubserver.LoungeServer;

/**
 * Starts the program's MIDlet, Mid, once for the tests on MicroEmulator's headless device, with
 * an in-memory record store and the project's JAD, and hands out the running MIDlet; starts the
 * stand-in server once, on the ports the server lists name, for the tests that go online.
 */
public class TestDevice {

    static LoungeServer server;

    public static synchronized void startServer() throws java.io.IOException {

        if (server == null) {

            System.setProperty("stub.data", "stubs/data");
            server = new LoungeServer(5555, 8080);
            server.start();
        }
    }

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
