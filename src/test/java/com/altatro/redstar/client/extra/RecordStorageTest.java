/*
 * Checks RecordStorage against the record store of the device that TestDevice starts. A record
 * written twice under one name reads back as the last value only, a name never written reads as
 * null, and a removed record stays gone. Setting the static cache to null before each read makes
 * the value come from the store rather than from memory.
 */
package com.altatro.redstar.client.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;

public class RecordStorageTest {

    @BeforeClass
    public static void device() throws Exception {

        TestDevice.start();
    }

    @Test
    public void recordsSurviveAReloadAndOverwrite() throws Exception {

        RecordStorage.putRecord("Uid", new byte[] { 1, 2, 3 }, true);
        RecordStorage.putRecord("Uid", new byte[] { 7 }, true);
        // Dropping the cache makes the next read come from the record store itself.
        RecordStorage.cache = null;

        DataInputStream in = RecordStorage.readRecord("Uid");

        // One available byte shows that the second put replaced the three-byte record rather than
        // adding to it.
        assertEquals(1, in.available());
        assertEquals(7, in.readByte());
        assertNull(RecordStorage.readRecord("neverWritten"));
    }

    @Test
    public void removedRecordIsGoneFromTheStore() throws Exception {

        RecordStorage.putRecord("rP", new byte[] { 9 }, true);
        RecordStorage.removeRecord("rP", true);
        RecordStorage.cache = null;

        assertNull(RecordStorage.readRecord("rP"));
    }
}
