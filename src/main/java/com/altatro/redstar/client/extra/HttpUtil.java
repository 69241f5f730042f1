/*
 * Performs one blocking HTTP request. It sends Content-Length, any caller headers and an optional
 * body, then copies every response header into responseHeaders and reads the body only on a 200
 * code. A 302 response is followed by calling request again with the same arguments. Besides the
 * returned bytes, results are left in the static responseCode, responseHeaders and bytesRead, so
 * callers must read them before the next request. The method is synchronized and the open streams
 * are static fields, so concurrent calls wait for each other.
 */
package com.altatro.redstar.client.extra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Blocking HTTP helper; it keeps one connection in static fields, so calls are taken one at a time.
 */
public final class HttpUtil {

    static DataOutputStream outputStream = null;
    static HttpConnection connection = null;
    static DataInputStream inputStream = null;
    public static int responseCode;
    public static String[][] responseHeaders;
    public static int bytesRead = 0;

    public static synchronized byte[] request(String url, String method, Vector headerKeys, Vector headerValues, byte[] contentBytes) {

        bytesRead = 0;
        byte[] responseBytes = null;
        // This value stays in place when opening or sending throws, so callers testing for 200 see
        // a failure.
        responseCode = HttpConnection.HTTP_EXPECT_FAILED;

        try {

            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(method);

            int contentLength = (contentBytes == null) ? 0 : contentBytes.length;
            connection.setRequestProperty("Content-Length", contentLength + "");

            if (headerKeys != null) {

                for (int i = 0; i < headerKeys.size(); i++) {

                    // Keys and values are paired by index, so headerValues needs at least as many
                    // elements as headerKeys.
                    connection.setRequestProperty((String) headerKeys.elementAt(i), (String) headerValues.elementAt(i));
                }
            }

            if (contentBytes != null) {

                outputStream = connection.openDataOutputStream();
                outputStream.write(contentBytes);
            }

            responseCode = connection.getResponseCode();

            // The body's length from Content-Length; -1 when the response has none (chunked)
            int bodyLength = (int) connection.getLength();

            Vector headers = new Vector();
            int index = 0;
            String key = connection.getHeaderFieldKey(0);
            String value = connection.getHeaderField(0);

            // Headers are read from index 0 until both key and value are null. For example, three
            // headers fill indexes 0 to 2, and index 3 ends the loop.
            while (true) {

                if ((key == null) && (value == null)) {

                    break;
                }

                String[] header = new String[2];
                header[0] = key;
                header[1] = value;
                headers.addElement(header);
                key = connection.getHeaderFieldKey(++index);
                value = connection.getHeaderField(index);
            }

            responseHeaders = new String[headers.size()][2];

            for (int i = 0; i < responseHeaders.length; i++) {

                responseHeaders[i] = (String[]) headers.elementAt(i);
            }

            if (responseCode == HttpConnection.HTTP_OK) {

                inputStream = connection.openDataInputStream();
                // A body of known length is read whole; otherwise it is read byte by
                // byte until end of stream.
                if (bodyLength > 0) {

                    responseBytes = new byte[bodyLength];
                    inputStream.readFully(responseBytes, 0, bodyLength);

                } else {

                    int nextByte = inputStream.read();

                    ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                    DataOutputStream bodyStream = new DataOutputStream(bodyBytes);

                    while (nextByte != -1) {

                        bodyStream.writeByte(nextByte);
                        nextByte = inputStream.read();
                        // Counted after each read. For a 3-byte body the loop runs three times and
                        // leaves bytesRead at 3; the length-known path leaves it at 0.
                        bytesRead++;
                    }

                    responseBytes = bodyBytes.toByteArray();
                }

            } else if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {

                String location = connection.getHeaderField("Location");

                // Streams are closed first because the recursive call reuses the same static
                // fields; its own finally and this call's finally both close them, and a second
                // close does nothing since the fields are then null.
                closeStreams();

                return request(location, method, headerKeys, headerValues, contentBytes);
            }

        } catch (Throwable t) {

            // Errors are printed and not rethrown; responseCode keeps whatever value was last
            // assigned.
            t.printStackTrace();

        } finally {

            closeStreams();
        }

        return responseBytes;
    }

    /**
     * Each resource is closed on its own, so a failed close does not stop the others; a field is
     * nulled only after its close succeeds.
     */
    private static void closeStreams() {

        if (outputStream != null) {

            try {
                outputStream.close();
                outputStream = null;
            } catch (Throwable t) {
            }
        }

        if (inputStream != null) {

            try {
                inputStream.close();
                inputStream = null;
            } catch (Throwable t) {
            }
        }

        if (connection != null) {

            try {
                connection.close();
                connection = null;
            } catch (Throwable t) {
            }
        }
    }
}
