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

    private final String a;
    private final List<StompHeader> b;
    private final String c;

    public StompMessage(String command, List<StompHeader> headers, String body) {
        this.a = command;
        this.b = headers;
        this.c = body;
    }

    /** Returns the frame body. */
    public String a() {
        return c;
    }

    /** Returns the frame command. */
    public String b() {
        return a;
    }

    private static final Pattern d = Pattern.compile("([^:\\s]+)\\s*:\\s*([^:\\s]+)");

    public static StompMessage b(@Nullable String data) {
        if (data == null || data.trim().isEmpty()) {
            return new StompMessage("UNKNOWN", null, data);
        }

        Scanner scanner = new Scanner(new StringReader(data));
        scanner.useDelimiter("\\n");

        String command = scanner.next();
        List<StompHeader> headers = new ArrayList<>();
        while (scanner.hasNext(d)) {
            Matcher matcher = d.matcher(scanner.next());
            matcher.find();
            headers.add(new StompHeader(matcher.group(1), matcher.group(2)));
        }
        scanner.skip("\\s"); // skip \n separating headers and body

        scanner.useDelimiter("\u0000");
        String body = scanner.hasNext() ? scanner.next() : null;
        return new StompMessage(command, headers, body);
    }

    @Nullable
    public String a(String key) {
        if (b == null) {
            return null;
        }
        for (StompHeader h : b) {
            if (h.a().equals(key)) {
                return h.b();
            }
        }
        return null;
    }

    @NonNull
    public String a(boolean includeBody) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append('\n');
        for (StompHeader header : b) {
            builder.append(header.a());
            builder.append(':');
            builder.append(header.b());
            builder.append('\n');
        }
        builder.append('\n');
        if (c != null) {
            builder.append(c);
            if (includeBody)
                builder.append("\n\n");
        }
        builder.append("\u0000");
        return builder.toString();
    }

}
