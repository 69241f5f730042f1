/*
 * Connects the client to a lounge server and reports the result through fields of the shared
 * NetworkManager. run opens the socket and wakes a thread waiting on readyLock. It then tries the
 * preferred record, and after that makes up to four passes that reload server info or lists and
 * try a shuffled set of candidate kinds. For each record, connect sends an HTTP GET and parses a
 * binary reply into a lounge key, optional lounge and game lists, an enabled flag and a version
 * string. It then waits for the key check on channel 0x01. run reads errorMessage only after every
 * candidate has failed, so a message is shown only when the whole attempt fails.
 */
package com.altatro.redstar.client.core.multiplayer;

import com.altatro.redstar.client.Lounge.LoungeController;
import com.altatro.redstar.client.extra.HttpUtil;
import com.altatro.redstar.client.extra.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Connects to a lounge server, trying the given record first and then candidates from stored or
 * fetched server lists; the outcome is reported through client.connectState (2 connected, 3 failed).
 */
final class LoungeConnector {

    NetworkManager client;
    Record preferred;
    /**
     * Filled by connect when the reply's answer byte is negative; a later candidate can overwrite
     * it, and run shows only the last one.
     */
    String errorMessage = null;

    LoungeConnector(NetworkManager parent, Record lounge) {

        client = parent;
        preferred = lounge;
    }

    final void run() {

        try {

            boolean opened = client.openSocket();

            if (!opened) {

                client.connectState = 3;
                return;
            }

            // Wakes one thread waiting on readyLock; this happens only after the socket opened,
            // since a failed open returns before it.
            synchronized (client.readyLock) {

                client.readyLock.notify();
            }

            client.clearChannel(0x01);
            client.regenerateSeq(0x01, true);

            boolean infoUsed = false, listUsed = false;
            boolean infoRetried = false, listRetried = false;
            boolean ok = false;
            boolean stale = false;

            if (client.loungeKey != null) {

                client.resetSecondary();
            }

            client.loadServerInfo(false, true);

            // The preferred record is tried once before any list is loaded for candidates; on
            // success the stored info is reloaded, or the list if that fails, and queries are sent
            // before the state is marked connected.
            if ((preferred != null) && connect(preferred)) {

                if (!client.loadServerInfo(false, false)) {

                    client.loadServerList(false);
                }

                client.sendQueryPackets(true, 2, 300);

                client.secondaryStatus = 11;
                client.secondaryActive = true;
                client.connectState = 2;
                return;
            }

            ok = false;

            // Each pass sets at least one of the four flags, so the loop ends. For example, when
            // info and list both load, pass 1 uses info, pass 2 uses the list, pass 3 retries info
            // and pass 4 retries the list. When info fails but the list loads, pass 1 sets three
            // flags and pass 2 retries the list, so there are only two passes.
            do {

                if (!infoUsed) {

                    infoUsed = true;

                    // If neither the info nor the list loads on the first pass, there is nothing
                    // to pick candidates from, so the attempt fails at once.
                    if (client.loadServerInfo(true, false)) {

                        ok = true;

                    } else {

                        infoRetried = true;
                        stale = true;

                        if (client.loadServerList(true)) {

                            listUsed = true;
                            ok = true;

                        } else {

                            client.connectState = 3;
                            return;
                        }
                    }

                } else if (!listUsed) {

                    listUsed = true;
                    ok = client.loadServerList(true);
                }

                // The retry loads ignore their result: ok stays false, so candidates come from
                // every known entry.
                if (!ok) {

                    if (!infoRetried && !stale) {

                        infoRetried = true;
                        client.loadServerInfo(true, false);

                    } else if (!listRetried) {

                        listRetried = true;
                        client.loadServerList(true);
                    }
                }

                Vector ids = new Vector();

                // Without a usable list every known entry's kind becomes a candidate; otherwise
                // the query result in respondingKinds is used.
                if (!ok) {

                    for (int i = 0; i < client.serverEntries.size(); i++) {

                        ids.addElement(new Byte(((Record) client.serverEntries.elementAt(i)).kind));
                    }

                } else {

                    client.sendQueryPackets(false, 2, 350);
                    ids = client.respondingKinds;
                }

                // The order that shuffleVector returns decides which candidate is tried first.
                ids = NetworkManager.shuffleVector(ids);

                for (int j = 0; j < ids.size(); j++) {

                    // An error for one candidate, for example a kind that findServer cannot
                    // resolve, is swallowed so the next candidate is still tried.
                    try {

                        byte kind = ((Byte) ids.elementAt(j)).byteValue();
                        Record server = client.findServer(kind);

                        if (connect(server)) {

                            if (!client.loadServerInfo(false, false)) {

                                client.loadServerList(false);
                            }

                            client.sendQueryPackets(true, 2, 300);

                            client.secondaryActive = true;
                            client.secondaryStatus = 11;
                            client.connectState = 2;
                            return;
                        }

                    } catch (Throwable e) {
                    }
                }

                // Reset because later passes, with infoUsed and listUsed already set, never assign
                // ok, and a stale true would wrongly select the query path.
                ok = false;

            } while (!infoUsed || !listUsed || !infoRetried || !listRetried);

            // Reached only after all four flags are set and no candidate connected.
            client.connectState = 3;

            if ((errorMessage != null) && (errorMessage.length() > 0)) {

                client.statusText = errorMessage;
            }

        } catch (Throwable ex) {

            client.connectState = 3;
        }
    }

    /**
     * Returns true only when the HTTP reply is accepted and awaitKeyCheck succeeds. A null record,
     * a record without a base URL or not hidden, a non-200 code or an empty body returns before
     * the socket is reopened.
     */
    private boolean connect(Record lounge) {

        boolean failed = false;

        try {

            if (lounge == null) {

                return false;
            }

            // Only hidden records that carry a base URL can be contacted.
            if ((lounge.baseUrl == null) || !lounge.hidden) {

                return false;
            }

            // Each optional value is appended only when present, so the query string grows as
            // fields are known.
            String baseParams = "&p=V3X&c=Demo&g=" + client.appVersion;

            if (null != client.midletVersion) {
                baseParams += ("&v=" + client.midletVersion);
            }

            try {
                baseParams += "&sz=" + null;

            } catch (Throwable ex) {
            }

            if (client.loungeListTimestamp != null) {

                baseParams = new StringBuffer().append(baseParams).append("&tsL=").append(client.loungeListTimestamp).toString();
            }

            if (client.gameListTimestamp != null) {

                baseParams = new StringBuffer().append(baseParams).append("&tsG=").append(client.gameListTimestamp).toString();
            }

            try {

                // The stored Uid record is a UTF string; if it is missing or unreadable, the u
                // parameter is simply left out.
                DataInputStream input = RecordStorage.readRecord("Uid");

                if (input != null) {

                    String uid = input.readUTF();
                    baseParams = new StringBuffer().append(baseParams).append("&u=").append(NetworkManager.urlEncode(uid)).toString();
                }

            } catch (Throwable ex) {
            }

            // exitCode is read as an index into localeNames right after clearExitCode, so its
            // value after clearing selects the l parameter.
            LoungeController.clearExitCode();

            String params = new StringBuffer().append(baseParams).append("&l=").append(LoungeController.localeNames[LoungeController.exitCode]).toString();

            String path = new StringBuffer().append("/ServletMPG").append("?t=lc").toString();
            String request = new StringBuffer().append(path).append(params).toString();
            String url = new StringBuffer().append(lounge.baseUrl).append(request).toString();

            byte[] reply = HttpUtil.request(url, "GET", null, null, null);

            if (HttpUtil.responseCode != 200) {

                return false;
            }

            if (reply == null) {

                return false;
            }

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(reply));

            byte answered;

            // A negative answer carries a UTF message; it is kept in errorMessage and the thrown
            // exception makes this attempt fail.
            if ((answered = stream.readByte()) < 0) {

                errorMessage = stream.readUTF();
                throw new IOException(new StringBuffer().append("LoungeConnector.connect(): Aos Error: ").append(answered).toString());
            }

            // Every non-negative answer is followed by exactly eight key bytes, which replace any
            // earlier loungeKey.
            if (answered >= 0) {

                client.secondaryActive = false;

                client.loungeKey = new byte[8];

                for (int x = 0; x < 8; x++) {

                    client.loungeKey[x] = stream.readByte();
                }
            }

            String loungeTs = null;
            String gameTs = null;
            byte[] loungeData = null;
            byte[] gameData = null;

            // Answer 1 adds two optional blocks, the lounge list then the game list; each is a
            // timestamp string, with empty meaning absent, followed by a length and the data.
            if (answered == 1) {

                String temp;

                if ((temp = stream.readUTF()).length() > 0) {

                    loungeTs = temp;
                    int loungeSize = stream.readInt();

                    // The length is checked against the bytes left before allocating. For example,
                    // a size of 1000 with 200 bytes remaining throws instead of over-reading.
                    if ((loungeSize < 0) || (loungeSize > stream.available())) {

                        throw new IOException("LoungeConnector.connect(): bad server data size");
                    }

                    loungeData = new byte[loungeSize];

                    for (int i = 0; i < loungeData.length; i++) {

                        loungeData[i] = stream.readByte();
                    }
                }

                if ((temp = stream.readUTF()).length() > 0) {

                    gameTs = temp;
                    int gameSize = stream.readInt();

                    if ((gameSize < 0) || (gameSize > stream.available())) {

                        throw new IOException("LoungeConnector.connect(): bad client data size");
                    }

                    gameData = new byte[gameSize];

                    for (int i = 0; i < gameData.length; i++) {

                        gameData[i] = stream.readByte();
                    }
                }
            }

            // These two fields follow the optional blocks for every non-negative answer, so they
            // must be read last.
            client.enabled = stream.readBoolean();
            client.lastVersion = stream.readUTF();

            if (loungeData != null) {

                String data = new String(loungeData);

                // A list is saved with its timestamp only if it parses, so unparsable data never
                // replaces the stored copy.
                if (client.parseServerList(data, true)) {

                    client.saveServerInfo(loungeTs, data, true);
                }
            }

            if (gameData != null) {

                String data = new String(gameData);

                if (client.parseServerList(data, false)) {

                    client.saveServerInfo(gameTs, data, false);
                }
            }

            // loungeServer is set before the key check so the check can see it; on failure both
            // the key and the server are cleared so no half-set state remains.
            client.reopenSocket();
            client.loungeServer = lounge;

            if (!client.awaitKeyCheck(0x01)) {

                client.secondaryActive = false;
                client.loungeKey = null;
                failed = true;
                client.loungeServer = null;
            }

        } catch (Throwable ex) {

            failed = true;
        }

        // Runs after both success and failure inside the try, so the socket is reopened a second
        // time on success.
        client.reopenSocket();

        if (failed) {

            return false;

        } else {

            return true;
        }
    }
}
