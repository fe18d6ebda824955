package com.ibm.jzos;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the z/OS dynamic allocation service BPXWDYN behind {@code ZFile.bpxwdyn}: not part of
 * the library's API. It does what the stand-in's files need:
 * <ul>
 * <li>{@code ALLOC FI(dd) DA('dsn') NEW|SHR|OLD|MOD [DSORG(PO|PS)] [DIR(n)] [RECFM(..)] [LRECL(n)]}:
 * NEW creates the data set (a folder when partitioned), the others need it to exist; the DD then
 * names it;</li>
 * <li>{@code ALLOC FI(dd) PATH('/local/path')}: the DD names a local file or folder;</li>
 * <li>{@code FREE FI(dd)}: ends the DD.</li>
 * </ul>
 * Other keywords (space, unit, volume, messages…) are accepted and have no effect here. Anything
 * else fails with an {@link RcException}.
 */
final class DynamicAllocation {

    private DynamicAllocation() {
    }

    static void run(String request) {
        String text = request.trim();
        int blank = text.indexOf(' ');
        String verb = (blank < 0 ? text : text.substring(0, blank)).toUpperCase();
        Map<String, String> keys = parse(blank < 0 ? "" : text.substring(blank + 1));
        String dd = keys.containsKey("FI") ? keys.get("FI") : keys.get("DD");
        if (verb.equals("FREE")) {
            if (dd == null || LocalDataSets.ALLOCATIONS.remove(dd.toUpperCase()) == null) {
                throw LocalDataSets.rcError("FREE: DD " + dd + " is not allocated", 1056);
            }
        } else if (verb.equals("ALLOC")) {
            alloc(dd, keys);
        } else {
            throw LocalDataSets.rcError("Request " + verb + " is not supported", 20);
        }
    }

    private static void alloc(String dd, Map<String, String> keys) {
        String target = keys.containsKey("PATH") ? keys.get("PATH") : keys.get("DA") != null ? keys.get("DA") : keys.get("DSN");
        if (target == null) {
            throw LocalDataSets.rcError("ALLOC needs DA or PATH", 20);
        }
        if (dd == null) {
            throw LocalDataSets.rcError("ALLOC needs FI", 20);
        }
        if (!keys.containsKey("PATH")) {
            target = "//'" + LocalDataSets.strip(target).toUpperCase() + "'";
            try {
                LocalDataSets.Name n = LocalDataSets.resolve(target);
                if (keys.containsKey("NEW")) {
                    create(n, keys);
                } else if (!n.file.exists()) {
                    throw LocalDataSets.rcError("Data set " + n.actual + " not found", 1708);
                }
            } catch (ZFileException ex) {
                throw LocalDataSets.rcError(ex.getMessage(), 20);
            }
        }
        if (LocalDataSets.ALLOCATIONS.containsKey(dd.toUpperCase()) && !keys.containsKey("REUSE")) {
            throw LocalDataSets.rcError("DD " + dd + " is already allocated", 1040);
        }
        LocalDataSets.ALLOCATIONS.put(dd.toUpperCase(), target);
    }

    private static void create(LocalDataSets.Name n, Map<String, String> keys) {
        if (n.file.exists()) {
            throw LocalDataSets.rcError("Data set " + n.actual + " already exists", 4872);
        }
        try {
            if (n.member) {
                LocalDataSets.writeRecords(n.file, Collections.emptyList(), false);
                return;
            }
            LocalDataSets.Attributes a = new LocalDataSets.Attributes();
            // DIR(n) only marks the data set as partitioned; no count of directory blocks is kept,
            // while z/OS allocates n of them.
            if ("PO".equalsIgnoreCase(keys.get("DSORG")) || keys.containsKey("DIR")) {
                a.organisation = "PO";
                if (!n.file.mkdir()) {
                    throw new IOException("cannot create folder " + n.file);
                }
            } else {
                LocalDataSets.writeRecords(n.file, Collections.emptyList(), false);
            }
            if (keys.get("RECFM") != null) {
                a.recfm = keys.get("RECFM").replace(",", "").toUpperCase();
            }
            if (keys.get("LRECL") != null) {
                a.lrecl = Integer.parseInt(keys.get("LRECL").trim());
            }
            LocalDataSets.writeAttributes(n.file, a);
        } catch (IOException | NumberFormatException ex) {
            throw LocalDataSets.rcError("Create of " + n.actual + " failed: " + ex.getMessage(), 20);
        }
    }

    /** Splits {@code KEY(value) KEY …} into upper-case keys and values (null without parentheses); IDCAMS uses it too. */
    static Map<String, String> parse(String text) {
        Map<String, String> keys = new LinkedHashMap<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '-')) {
                i++;
            }
            if (i == start) {
                throw LocalDataSets.rcError("Unexpected '" + c + "' in \"" + text + "\"", 20);
            }
            String key = text.substring(start, i).toUpperCase();
            String value = null;
            int afterKey = i;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= text.length() || text.charAt(i) != '(') {
                i = afterKey;
            } else {
                int depth = 0;
                boolean quoted = false;
                int valueStart = i + 1;
                for (; i < text.length(); i++) {
                    char v = text.charAt(i);
                    if (v == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && v == '(') {
                        depth++;
                    } else if (!quoted && v == ')' && --depth == 0) {
                        break;
                    }
                }
                if (i >= text.length()) {
                    throw LocalDataSets.rcError("Unbalanced parentheses in \"" + text + "\"", 20);
                }
                value = text.substring(valueStart, i++).trim();
            }
            keys.put(key, value);
        }
        return keys;
    }
}
