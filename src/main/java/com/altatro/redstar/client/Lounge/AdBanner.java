/*
 * Loads one banner image and times its display as a lounge task that scrolls in, holds, then
 * scrolls back out. Mode 2 posts form-encoded parameters to the AdBanner-URL property and draws
 * the returned HTML into an image. Modes 0 and 1 download the image through the network manager,
 * and mode 0 first restores title, label and show counters from a "<name>Data" record. Callers
 * poll isReady, which counts each showing in state and, in mode 0, saves it back. fail and run
 * delete the stored records once the banner ends, and the static lastShownTime spaces showings
 * across all instances.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.HttpUtil;
import com.altatro.redstar.client.extra.RecordStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AdBanner
extends LoungeTask {
    Image image;
    int imageWidth;
    /**
     * Pixels of the image currently revealed; isReady clamps it to 0..imageWidth.
     */
    int scrollX;
    /**
     * Default banner size; parseHtml replaces height when it draws an icon with text under it.
     */
    int width = 240;
    int height = 45;
    /**
     * Read only in isReady: in mode 1, false keeps the banner fully shown after it scrolls in
     * instead of scrolling it out.
     */
    boolean looping;
    int mode;
    long startTime;
    /**
     * Milliseconds the banner holds fully shown; with scrollDuration for each scroll, one showing
     * lasts 20000 + 2 * 3000 = 26000 ms.
     */
    long cycleDelay = 20000L;
    long scrollDuration = 3000L;
    /**
     * Shared by all banners and set when a showing ends; outside mode 1 a new showing waits until
     * lastTime ms have passed since it.
     */
    static long lastShownTime;
    /**
     * Markers parseHtml searches for; endQuote's length skips the closing quote and bracket of an
     * anchor's opening tag.
     */
    String hrefAttr = "href=\"";
    String imgTag = "img";
    String srcAttr = "src=\"";
    String endQuote = "\">";
    String endAnchor = "</a>";

    /**
     * init runs here, so any record read, download or HTTP post happens synchronously inside the
     * constructor.
     */
    public AdBanner(String name, RequestQueue queue, int mode) {
        super(name, (byte)1, queue, false);
        this.looping = false;
        this.mode = mode;
        this.init();
    }

    final void init() {
        try {
            if (this.mode == 2) {
                try {
                    Vector headers = new Vector();
                    Vector values = new Vector();
                    // If readRecord returns null, readUTF throws and the catch below calls fail,
                    // so mode 2 needs a stored Uid.
                    DataInputStream in = RecordStorage.readRecord("Uid");
                    String uid = in.readUTF();
                    StringBuffer url = new StringBuffer();
                    AdBanner.appendParam(url, "s", "YOUR_PUBLISHER_ID");
                    AdBanner.appendParam(url, "rt", "2");
                    AdBanner.appendParam(url, "v", "20081105-JAVA15-b9c74666c607fc70");
                    AdBanner.appendParam(url, "t", uid);
                    AdBanner.appendParam(url, "ma", "xhtml");
                    AdBanner.appendParam(url, "e", "UTF-8");
                    AdBanner.appendParam(url, "y", "banner");
                    AdBanner.appendParam(url, "a", "YOUR_APP_ID");
                    AdBanner.appendParam(url, "f", "html_no_js");
                    // Gender goes only for 'M' or 'F'; a blank or any other value adds nothing.
                    if (this.app.owner.localPlayer != null && this.app.owner.localPlayer.sex != ' ') {
                        if (this.app.owner.localPlayer.sex == 'M') {
                            AdBanner.appendParam(url, "d[gender]", "m");
                        } else if (this.app.owner.localPlayer.sex == 'F') {
                            AdBanner.appendParam(url, "d[gender]", "f");
                        }
                    }
                    // Only the part of lastVersion before the first colon is sent, e.g. "2.1:77"
                    // sends "2.1"; with no version a fixed "p" parameter goes instead.
                    if (this.network.lastVersion != null) {
                        String version = this.network.lastVersion;
                        if (version.indexOf(":") != -1) {
                            version = version.substring(0, version.indexOf(":"));
                        }
                        AdBanner.appendParam(url, "i", version);
                    } else {
                        AdBanner.appendParam(url, "p", "http://www.publisher.example");
                    }
                    if (this.network.deviceName != null) {
                        AdBanner.appendParam(url, "u", this.network.deviceName);
                    }
                    String params = url.toString();
                    // The ad address is the MIDlet property AdBanner-URL (set in the JAD).
                    String connUrl = NetworkManager.getAppProperty(this.owner.owner.midlet, "AdBanner-URL");
                    // headers and values are parallel vectors, so each name and value must be
                    // added in step; Content-Length's value follows once the body is measured.
                    headers.addElement("Content-Type");
                    values.addElement("application/x-www-form-urlencoded");
                    headers.addElement("Connection");
                    values.addElement("keep-alive");
                    headers.addElement("Keep-Alive");
                    values.addElement("300");
                    if (this.network.deviceName != null) {
                        headers.addElement("User-Agent");
                        values.addElement(this.network.deviceName);
                    }
                    headers.addElement("Content-Length");
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    dout.writeUTF(params);
                    // Content-Length counts the UTF-8 bytes of params, the same bytes sent as the
                    // body.
                    byte[] data = params.getBytes("UTF-8");
                    values.addElement("" + data.length);
                    byte[] resp = HttpUtil.request(connUrl, "POST", headers, values, data);
                    this.parseHtml(resp);
                    // state counts showings from zero; isReady ends a mode 2 banner at the start
                    // of its second showing.
                    this.state = 0;
                    this.timer = (byte)1;
                }
                catch (Exception ex) {
                    this.fail();
                }
                // Mode 2 never reaches the download path below.
                return;
            }
            if (this.mode == 0) {
                // Record layout: two leading bytes (isReady writes 1 and 0), title, label, then
                // state and timer as bytes.
                DataInputStream data = RecordStorage.readRecord(this.name + "Data");
                if (data == null) {
                    this.fail();
                    return;
                }
                data.readByte();
                data.readByte();
                this.title = data.readUTF();
                this.label = data.readUTF();
                this.state = data.readByte();
                this.timer = data.readByte();
            }
            if (!this.network.enabled) {
                this.fail();
                return;
            }
            // Blocks until the download finishes; only download state 2 counts as success, and
            // anything else fails the banner.
            this.network.requestDownload(this.name, 1);
            this.network.waitForDownload();
            if (this.network.getDownloadState() != 2) {
                this.fail();
                return;
            }
            byte[] data = this.network.takeDownloadedData();
            // Any decode or read error in this block reaches the Throwable catch and fails the
            // banner.
            this.image = Image.createImage(data, 0, data.length);
            this.imageWidth = this.image.getWidth();
        }
        catch (Throwable t) {
            this.fail();
        }
    }

    /**
     * Scans the response by hand: an anchor's href becomes title and name, an img inside its body
     * or outside any anchor is fetched by GET as the icon, and anchor text without an img becomes
     * the label; the result is then drawn into image.
     */
    private void parseHtml(byte[] data) {
        String html = new String(data);
        Image icon = null;
        String text = null;
        int pos = 0;
        // label starts null, so a response without anchor text ends with the banner closed.
        this.label = null;
        try {
            while (pos < html.length() && pos >= 0) {
                if (html.charAt(pos) == '<') {
                    ++pos;
                    // Only checks that the character right after '<' is 'a'.
                    if (html.indexOf("a", pos) == pos) {
                        // Trace for <a href="u">Hi</a>: urlStart points at u, urlEnd at the next
                        // quote, and text runs from after the quote and bracket up to </a>, giving
                        // "Hi".
                        int urlStart = html.indexOf(this.hrefAttr, pos) + this.hrefAttr.length();
                        int urlEnd = html.indexOf("\"", urlStart);
                        String url = html.substring(urlStart, urlEnd);
                        int anchorEnd = html.indexOf(this.endAnchor, urlStart);
                        text = html.substring(urlEnd + this.endQuote.length(), anchorEnd);
                        this.title = url;
                        // the ad is reported (shown, chosen with '#') under its link
                        this.name = url;
                        boolean containsImg = false;
                        int textPos = 0;
                        while (textPos < text.length()) {
                            if (text.charAt(textPos) == '<') {
                                ++textPos;
                                // textPos is already past the '<', so a tag other than img is
                                // skipped.
                                if (text.indexOf(this.imgTag, textPos) != textPos) continue;
                                textPos = text.indexOf(this.srcAttr, textPos) + this.srcAttr.length();
                                byte[] imageData = HttpUtil.request(text.substring(textPos, text.indexOf("\"", textPos)), "GET", null, null, null);
                                icon = Image.createImage(imageData, 0, imageData.length);
                                containsImg = true;
                                continue;
                            }
                            ++textPos;
                        }
                        if (!containsImg) {
                            this.label = text;
                            String lookfor = "&amp;";
                            // Each "&amp;" is widened to " & " with spaces. Each "&#039;" becomes
                            // an apostrophe.
                            while ((textPos = this.label.indexOf(lookfor)) != -1) {
                                this.label = this.label.substring(0, textPos) + " & " + this.label.substring(textPos + lookfor.length(), this.label.length());
                            }
                            lookfor = "&#039;";
                            while ((textPos = this.label.indexOf(lookfor)) != -1) {
                                this.label = this.label.substring(0, textPos) + "'" + this.label.substring(textPos + lookfor.length(), this.label.length());
                            }
                        }
                        // Resume after the closing tag so the anchor body is not scanned again.
                        pos = anchorEnd + this.endAnchor.length();
                        continue;
                    }
                    // pos already sits past the '<', so other tags are passed over.
                    if (html.indexOf(this.imgTag, pos) != pos) continue;
                    pos = html.indexOf(this.srcAttr, pos) + this.srcAttr.length();
                    String url = html.substring(pos, html.indexOf("\"", pos));
                    // If no quote and bracket follow, pos becomes -1 and the loop condition pos >=
                    // 0 ends the scan.
                    pos = html.indexOf(this.endQuote, pos);
                    byte[] imageData = HttpUtil.request(url, "GET", null, null, null);
                    icon = Image.createImage(imageData, 0, imageData.length);
                    continue;
                }
                ++pos;
            }
            this.label = this.label.trim();
            if (this.label != null && this.label.length() != 0) {
                // With an icon the image is width wide and the icon height plus one font line per
                // text line tall; e.g. a 50-pixel icon and two 15-pixel lines give 80.
                if (icon != null) {
                    Vector string = null;
                    int sw = LoungeScreen.bodyFont2.stringWidth(this.label);
                    int lines = 1;
                    if (sw > this.width) {
                        string = LoungeScreen.bodyFont2.wrapText(this.label, this.width);
                        lines = string.size();
                    }
                    this.height = icon.getHeight() + lines * LoungeScreen.bodyFont2.lineHeight;
                    this.image = Image.createImage(this.width, this.height);
                    Graphics g = this.image.getGraphics();
                    g.setClip(0, 0, this.width, this.height);
                    g.setColor(12303291);
                    g.fillRect(0, 0, this.width, this.height);
                    g.drawImage(icon, this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    if (string != null) {
                        LoungeScreen.bodyFont2.drawLines(g, string, this.width / 2, icon.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    } else {
                        LoungeScreen.bodyFont2.drawStringAligned(g, this.label, this.width / 2, icon.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Without an icon, text goes over the background resource at (30,12) and wraps
                    // at 190 pixels.
                    this.image = Image.createImage(this.width, this.height);
                    Graphics g = this.image.getGraphics();
                    g.setClip(0, 0, this.width, this.height);
                    g.drawImage(Image.createImage("/Lounge/adMobBG.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (LoungeScreen.bodyFont2.stringWidth(this.label) > 190) {
                        Vector strings = LoungeScreen.bodyFont2.wrapText(this.label, 190);
                        LoungeScreen.bodyFont2.drawLines(g, strings, 30, 12, Graphics.TOP | Graphics.LEFT);
                    } else {
                        LoungeScreen.bodyFont2.drawStringAligned(g, this.label, 30, 12, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // imageWidth sets how far isReady scrolls.
                this.imageWidth = this.image.getWidth();
            } else {
                // Empty text closes the banner even if an icon was fetched.
                this.closed = true;
            }
        }
        catch (Throwable t) {
            this.closed = true;
        }
    }

    /**
     * Resets the download state so the network manager can take another download, then closes and
     * deletes stored records through run.
     */
    private void fail() {
        this.network.resetDownloadState();
        this.closed = true;
        this.run();
    }

    /**
     * Polled repeatedly; returns true once closed, or when a mode 2 banner reaches its second
     * showing. While paused, with t = now - startTime and imageWidth 240: t = 1500 gives scrollX
     * 120, it holds 240 until 23000, t = 24500 gives 240 - 240 * 1500 / 3000 = 120, and after
     * 26000 the showing ends.
     */
    final boolean isReady() {
        if (this.closed) {
            return true;
        }
        long now = System.currentTimeMillis();
        // The first call starts the clock.
        if (this.startTime == 0L) {
            this.startTime = now;
        }
        if (this.paused) {
            if (this.startTime + this.cycleDelay + this.scrollDuration * 2L < now) {
                this.paused = false;
                this.debug = false;
                lastShownTime = now;
                // A mode 0 banner is removed once its showing count reaches its timer.
                if (this.mode == 0 && this.state >= this.timer) {
                    this.closed = true;
                    this.run();
                    return true;
                }
            }
            // Products are taken in long before dividing, so large widths times elapsed time
            // cannot overflow int.
            this.scrollX = now - this.startTime < this.scrollDuration ? (int)((long)this.imageWidth * (now - this.startTime) / this.scrollDuration) : (this.mode == 1 && !this.looping || now - this.startTime < this.cycleDelay + this.scrollDuration ? this.imageWidth : this.imageWidth - (int)((long)this.imageWidth * (now - this.startTime - (this.cycleDelay + this.scrollDuration)) / this.scrollDuration));
            if (this.scrollX < 0) {
                this.scrollX = 0;
            } else if (this.scrollX > this.imageWidth) {
                this.scrollX = this.imageWidth;
            }
        } else if (this.mode == 1 || lastShownTime + this.lastTime < now) {
            this.paused = true;
            this.debug = true;
            this.startTime = now;
            this.scrollX = 0;
            // Each showing is reported under name, which in mode 2 is the ad's link.
            this.app.reportBanner(this.name, false);
            ++this.state;
            if (this.mode == 0) {
                // Saved in the layout init reads; removing before putting replaces the record, and
                // a write error leaves the count unsaved.
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    dout.writeByte(1);
                    dout.writeByte(0);
                    dout.writeUTF(this.title);
                    dout.writeUTF(this.label);
                    dout.writeByte(this.state);
                    dout.writeByte(this.timer);
                    RecordStorage.removeRecord(this.name + "Data", false);
                    RecordStorage.putRecord(this.name + "Data", bout.toByteArray(), false);
                }
                catch (Throwable e) {}
            } else if (this.mode == 2 && this.state > 1) {
                this.paused = false;
                this.debug = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 2 keeps nothing in storage; mode 0 also removes its data record, and modes 0 and 1
     * delete the record named by name.
     */
    final void run() {
        if (this.mode != 2) {
            if (this.mode == 0) {
                RecordStorage.removeRecord(this.name + "Data", false);
            }
            NetworkManager.deleteRecord(this.name, false);
        }
    }

    /**
     * Skips null or empty values and joins pairs with '&', so the first pair has no separator; key
     * and value both pass through urlEncode.
     */
    private static void appendParam(StringBuffer buf, String key, String value) {
        if (value != null && value.length() > 0) {
            if (buf.length() > 0) {
                buf.append("&");
            }
            buf.append(NetworkManager.urlEncode(key));
            buf.append("=");
            buf.append(NetworkManager.urlEncode(value));
        }
    }
}
