// Stand-in for StompProtocolAndroid (not served by the registries here), written from its callers.
package ua.naiksoftware.stomp.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A STOMP 1.2 frame: command, headers and body (values with ':', newlines or '\' aren't escaped).
 */
public class StompMessage {
    private final String command;
    private final List<StompHeader> headers;
    private final String payload;

    public StompMessage(String command, List<StompHeader> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getStompCommand() {
        return command;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * The first value of the header, or null.
     */
    public String findHeader(String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) return header.getValue();
        }
        return null;
    }

    public String compile() {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (StompHeader header : headers) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return frame.append('\n').append(payload != null ? payload : "").append('\0').toString();
    }

    /**
     * Parses a frame; null for a heart-beat (an end of line alone).
     */
    public static StompMessage from(String data) {
        String frame = data.replace("\r\n", "\n").replaceFirst("^\n+", "");
        // A heart-beat gives null here, while the library's parser returns a frame with command
        // UNKNOWN.
        if (frame.isEmpty()) return null;
        int end = frame.indexOf("\n\n");
        String[] lines = (end < 0 ? frame : frame.substring(0, end)).split("\n");
        List<StompHeader> headers = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.add(new StompHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1)));
        }
        String body = end < 0 ? "" : frame.substring(end + 2);
        int nul = body.indexOf('\0');
        return new StompMessage(lines[0], headers, nul < 0 ? body : body.substring(0, nul));
    }
}
