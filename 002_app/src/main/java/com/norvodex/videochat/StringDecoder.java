package com.norvodex.videochat;

/**
 * Placeholder, not the program's decoder: the program hides its own strings behind these calls,
 * and this class decodes none of them. Each call returns the stored text undecoded, its first and
 * last argument joined (blank arguments give ""), so a hidden key, query or command name stays
 * hidden and matches nothing readable.
 */
public class StringDecoder {

    public static String decode(String head, String key, String tail) {
        return (head == null ? "" : head) + (tail == null ? "" : tail);
    }

    public static String lookup(String head, String key, String tail) {
        return decode(head, key, tail);
    }

    public static String a(String head, String key, String tail) {
        return decode(head, key, tail);
    }
}
