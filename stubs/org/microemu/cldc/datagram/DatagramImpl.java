/*
 * Stand-in for MicroEmulator 2.0.4's datagram, whose setAddress reads "datagram://host:port" as
 * host "datagram": this one takes the address with or without the "datagram://" prefix, as MIDP
 * says. Same constructors and members as the library class.
 */
package org.microemu.cldc.datagram;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.microedition.io.Datagram;

public class DatagramImpl implements Datagram {

    private final DatagramPacket packet;
    private int pos;
    private final DataInputStream dis;
    private final DataOutputStream dos;

    DatagramImpl(int size) {
        this(new byte[size], size);
    }

    DatagramImpl(byte[] buf, int length) {
        packet = new DatagramPacket(buf, length);
        dis = new DataInputStream(new InputStream() {
            public int read() {
                if (pos >= packet.getLength()) {
                    return -1;
                }
                return packet.getData()[packet.getOffset() + pos++] & 255;
            }
        });
        dos = new DataOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                byte[] d = packet.getData();
                if (packet.getOffset() + pos >= d.length) {
                    throw new IOException("datagram full");
                }
                d[packet.getOffset() + pos++] = (byte) b;
                if (pos > packet.getLength()) {
                    packet.setLength(pos);
                }
            }
        });
    }

    DatagramPacket getDatagramPacket() {
        return packet;
    }

    public String getAddress() {
        return packet.getAddress() == null ? null : "datagram://" + packet.getAddress().getHostAddress() + ":" + packet.getPort();
    }

    public byte[] getData() { return packet.getData(); }
    public int getLength() { return packet.getLength(); }
    public int getOffset() { return packet.getOffset(); }

    public void reset() {
        pos = 0;
        packet.setData(packet.getData(), 0, 0);
    }

    public void setAddress(String addr) throws IOException {
        if (addr == null) {
            throw new NullPointerException("address cannot be null");
        }
        if (addr.startsWith("datagram://")) {
            addr = addr.substring(11);
        }
        int colon = addr.lastIndexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Missing port in address: " + addr);
        }
        packet.setAddress(InetAddress.getByName(addr.substring(0, colon)));
        packet.setPort(Integer.parseInt(addr.substring(colon + 1)));
    }

    public void setAddress(Datagram reference) {
        try {
            setAddress(reference.getAddress());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public void setData(byte[] buffer, int offset, int len) { packet.setData(buffer, offset, len); pos = 0; }
    public void setLength(int len) { packet.setLength(len); }

    public boolean readBoolean() throws IOException { return dis.readBoolean(); }
    public byte readByte() throws IOException { return dis.readByte(); }
    public char readChar() throws IOException { return dis.readChar(); }
    public double readDouble() throws IOException { return dis.readDouble(); }
    public float readFloat() throws IOException { return dis.readFloat(); }
    public void readFully(byte[] b) throws IOException { dis.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { dis.readFully(b, off, len); }
    public int readInt() throws IOException { return dis.readInt(); }
    public String readLine() throws IOException { throw new IOException("not supported"); }
    public long readLong() throws IOException { return dis.readLong(); }
    public short readShort() throws IOException { return dis.readShort(); }
    public String readUTF() throws IOException { return dis.readUTF(); }
    public int readUnsignedByte() throws IOException { return dis.readUnsignedByte(); }
    public int readUnsignedShort() throws IOException { return dis.readUnsignedShort(); }
    public int skipBytes(int n) throws IOException { return dis.skipBytes(n); }
    public void write(int b) throws IOException { dos.write(b); }
    public void write(byte[] b) throws IOException { dos.write(b); }
    public void write(byte[] b, int off, int len) throws IOException { dos.write(b, off, len); }
    public void writeBoolean(boolean v) throws IOException { dos.writeBoolean(v); }
    public void writeByte(int v) throws IOException { dos.writeByte(v); }
    public void writeBytes(String s) throws IOException { dos.writeBytes(s); }
    public void writeChar(int v) throws IOException { dos.writeChar(v); }
    public void writeChars(String s) throws IOException { dos.writeChars(s); }
    public void writeDouble(double v) throws IOException { dos.writeDouble(v); }
    public void writeFloat(float v) throws IOException { dos.writeFloat(v); }
    public void writeInt(int v) throws IOException { dos.writeInt(v); }
    public void writeLong(long v) throws IOException { dos.writeLong(v); }
    public void writeShort(int v) throws IOException { dos.writeShort(v); }
    public void writeUTF(String s) throws IOException { dos.writeUTF(s); }
}
