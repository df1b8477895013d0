/*
 * Stand-in for the OpenVPN library's log cache: the process-wide, in-memory log that the app's
 * screens show.
 */
package net.openvpn.openvpn;

import java.util.ArrayList;
import java.util.List;

public class LogCache {
    private static List<String> lines;

    public static synchronized void initLogCache() {
        if (lines == null) {
            lines = new ArrayList<>();
        }
    }

    public static synchronized void add(String line) {
        initLogCache();
        lines.add(line);
    }

    public static synchronized void clear() {
        initLogCache();
        lines.clear();
    }

    public static synchronized List<String> getLines() {
        initLogCache();
        return new ArrayList<>(lines);
    }
}
