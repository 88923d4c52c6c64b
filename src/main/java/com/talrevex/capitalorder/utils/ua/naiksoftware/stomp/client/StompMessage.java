package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StompMessage {

    private final String command;
    private final List<StompHeader> headers;
    private final String payload;

    public StompMessage(String command, List<StompHeader> headers, String body) {
        this.command = command;
        this.headers = headers;
        this.payload = body;
    }

    /** Returns the frame body. */
    public String getPayload() {
        return payload;
    }

    /** Returns the frame command. */
    public String getStompCommand() {
        return command;
    }

    private static final Pattern HEADER_PATTERN = Pattern.compile("([^:\\s]+)\\s*:\\s*([^:\\s]+)");

    public static StompMessage from(@Nullable String data) {
        if (data == null || data.trim().isEmpty()) {
            return new StompMessage("UNKNOWN", null, data);
        }

        Scanner scanner = new Scanner(new StringReader(data));
        scanner.useDelimiter("\\n");

        String command = scanner.next();
        List<StompHeader> headers = new ArrayList<>();
        while (scanner.hasNext(HEADER_PATTERN)) {
            Matcher matcher = HEADER_PATTERN.matcher(scanner.next());
            matcher.find();
            headers.add(new StompHeader(matcher.group(1), matcher.group(2)));
        }
        scanner.skip("\\s"); // skip \n separating headers and body

        scanner.useDelimiter("\u0000");
        String body = scanner.hasNext() ? scanner.next() : null;
        return new StompMessage(command, headers, body);
    }

    @Nullable
    public String findHeader(String key) {
        if (headers == null) {
            return null;
        }
        for (StompHeader h : headers) {
            if (h.getKey().equals(key)) {
                return h.getValue();
            }
        }
        return null;
    }

    @NonNull
    public String compile(boolean legacyWhitespace) {
        StringBuilder builder = new StringBuilder();
        builder.append(command);
        builder.append('\n');
        for (StompHeader header : headers) {
            builder.append(header.getKey());
            builder.append(':');
            builder.append(header.getValue());
            builder.append('\n');
        }
        builder.append('\n');
        if (payload != null) {
            builder.append(payload);
            if (legacyWhitespace)
                builder.append("\n\n");
        }
        builder.append("\u0000");
        return builder.toString();
    }

}
