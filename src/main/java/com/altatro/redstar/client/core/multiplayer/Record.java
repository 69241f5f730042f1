/*
 * Describes one server entry: its address, the base URL that keys the key cache, and display data.
 * Equality compares only non-null addresses.
 */
package com.altatro.redstar.client.core.multiplayer;

public final class Record {
    public String address;
    public byte kind;
    public String name;
    public int latency;
    public int userCount;
    public String baseUrl;
    boolean hidden = false;

    Record(String address, String baseUrl) {
        this.address = address;
        this.baseUrl = baseUrl;
    }

    public final boolean equals(Object o) {
        if (o instanceof Record && ((Record) o).address != null && this.address != null && ((Record) o).address.equals(this.address)) {
            return true;
        }
        return false;
    }

    public final String toString() {
        return new StringBuffer().append(this.name).append(": ").append(this.address).append(" , ").append(this.baseUrl).toString();
    }
}
