/*
 * Keeps every stored value in a Hashtable cache keyed by string, loaded on first use from a single
 * record store. Each stored record is the key as UTF followed by the raw value bytes. Reads return
 * a stream over the cached bytes. Puts and removes change only the cache unless flush is
 * requested, and a flush deletes the store and writes every entry again.
 */
package com.altatro.redstar.client.extra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {

    static Hashtable cache = null;
    static String storeName = "rmsData";

    public static DataInputStream readRecord(String key) {

        if (cache == null) {

            ensureLoaded();
        }

        // If the store does not exist, loading leaves an empty cache, so every lookup returns
        // null.
        byte[] recordBytes = (byte[]) cache.get(key);

        if (null == recordBytes) {

            return null;
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(recordBytes);

        return new DataInputStream(inputStream);
    }

    public static void putRecord(String key, byte[] value, boolean flush)
            throws RecordStoreFullException {

        if (cache == null) {

            ensureLoaded();
        }

        // Hashtable keeps the given array itself, so later changes to it alter what is flushed; a
        // null key or value throws NullPointerException.
        cache.put(key, value);

        if (flush) {

            flush();
        }
    }

    /**
     * A flush rewrites the whole store, so unflushed changes are lost if the application exits
     * first.
     * A full store is passed on to the caller.
     */
    private static synchronized void flush() throws RecordStoreFullException {

        writeRecords();
    }

    private static synchronized void writeRecords() throws RecordStoreFullException {

        if (null == cache) {

            return;
        }

        // Hashtable methods lock the same instance, so puts and removes from other threads wait
        // until the rewrite ends.
        synchronized (cache) {

            try {

                RecordStore.deleteRecordStore(storeName);

            } catch (RecordStoreNotFoundException e) {

            } catch (RecordStoreException e) {
            }

            RecordStore store = null;

            try {

                store = RecordStore.openRecordStore(storeName, true);

                Enumeration keys = cache.keys();

                while (keys.hasMoreElements()) {

                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream outputStream = new DataOutputStream(byteStream);

                    String key = (String) keys.nextElement();
                    byte[] data = (byte[]) cache.get(key);
                    // Record layout example: key "Uid" with a 5-byte value gives a 2-byte length,
                    // 3 key bytes and 5 value bytes, 10 bytes in total.
                    outputStream.writeUTF(key);
                    outputStream.write(data);

                    byte[] recordBytes = byteStream.toByteArray();

                    outputStream.close();
                    byteStream.close();

                    store.addRecord(recordBytes, 0, recordBytes.length);
                }

            } catch (RecordStoreFullException e) {

                // Only a full store reaches the caller; other errors end the rewrite quietly,
                // leaving only the records already added.
                throw e;

            } catch (Throwable t) {

            } finally {

                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    public static void removeRecord(String key, boolean flush) {

        if (cache == null) {

            ensureLoaded();
        }

        cache.remove(key);

        if (flush) {

            try {
                flush();
            } catch (RecordStoreFullException e) {
                // a removal leaves less to write than the store held
            }
        }
    }

    private static synchronized void ensureLoaded() {

        // another thread may have loaded it while this one waited
        if (cache == null) {

            loadRecords();
        }
    }

    /**
     * Returns false when the store is missing or unreadable; entries read before an error stay in
     * the cache.
     */
    private static synchronized boolean loadRecords() {

        try {

            if (cache == null) {

                cache = new Hashtable();

            } else {

                cache.clear();
            }

            synchronized (cache) {

                // Opened without create, so a missing store throws RecordStoreNotFoundException
                // instead of leaving an empty store behind.
                RecordStore store = RecordStore.openRecordStore(storeName, false);

                RecordEnumeration records = store.enumerateRecords(null, null, false);

                while (records.hasNextElement()) {

                    byte[] data = records.nextRecord();

                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    DataInputStream recordStream = new DataInputStream(byteStream);

                    String key = recordStream.readUTF();
                    // On a byte-array stream, available gives the bytes left, so the value is
                    // everything after the key.
                    byte[] value = new byte[recordStream.available()];

                    recordStream.readFully(value);
                    cache.put(key, value);

                    recordStream.close();
                    byteStream.close();
                }

                store.closeRecordStore();
            }

        } catch (RecordStoreNotFoundException e) {

            return false;

        } catch (Throwable t) {

            return false;
        }

        return true;
    }
}
