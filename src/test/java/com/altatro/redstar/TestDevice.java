package com.altatro.redstar;

import javax.microedition.midlet.MIDlet;

/**
 * Starts MicroEmulator's headless device once for the tests, with an in-memory record store,
 * and hands out the MIDlet it runs.
 */
public class TestDevice extends MIDlet {

    static MIDlet running;

    public static synchronized MIDlet start() throws InterruptedException {

        if (running == null) {

            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    TestDevice.class.getName() });

            for (int i = 0; i < 100 && running == null; i++) {

                Thread.sleep(50);
            }
        }

        return running;
    }

    protected void startApp() {

        running = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
