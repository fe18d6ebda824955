/*
 * execute splits the queued SYSIN lines into commands and passes each to run by its verb. define
 * and delete work on local data sets and report failure by throwing the exception from
 * LocalDataSets.rcError. run turns that exception into an output line and a condition code.
 */
package com.ibm.jzos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for JZOS {@code AccessMethodServices}, which runs IDCAMS on the given SYSIN lines, over
 * the data sets of {@link LocalDataSets}. It does the two commands the stand-in's files need:
 * <ul>
 * <li>{@code DEFINE CLUSTER (NAME(dsn) [INDEXED|NONINDEXED|NUMBERED] [KEYS(length offset)]
 * [RECORDSIZE(average maximum)] …) [DATA(…)] [INDEX(…)]}: creates an empty VSAM cluster; KEYS and
 * RECORDSIZE may also stand in DATA and default to (64 0) and (4089 4089);</li>
 * <li>{@code DELETE dsn [CLUSTER|NONVSAM] …}: deletes a data set (a member with {@code dsn(member)}).</li>
 * </ul>
 * Other parameters (space, volumes, share options…) are accepted and have no effect. Lines ending in
 * '-' or '+' continue on the next, comments are dropped. Each command is echoed with its condition
 * code: 8 when the data set is missing or already there, 12 for a command or parameter it cannot do.
 * The return code is the highest condition code.
 */
public class AccessMethodServices {

    private final List<String> input = new ArrayList<>();
    private final List<String> output = new ArrayList<>();

    public void addInputLine(String line) {
        input.add(line);
    }

    /** Runs the commands; returns the highest condition code. */
    public int execute() {
        int maxcc = 0;
        StringBuilder command = new StringBuilder();
        for (String line : input) {
            String text = line.replaceAll("/\\*.*?\\*/", " ").replaceAll("\\s+$", "");
            output.add(line);
            boolean continued = text.endsWith("-") || text.endsWith("+");
            command.append(continued ? text.substring(0, text.length() - 1) : text).append(' ');
            if (!continued && !command.toString().trim().isEmpty()) {
                maxcc = Math.max(maxcc, run(command.toString().trim()));
                command.setLength(0);
            }
        }
        if (!command.toString().trim().isEmpty()) {
            maxcc = Math.max(maxcc, run(command.toString().trim()));
        }
        output.add("IDCAMS stand-in: highest condition code " + maxcc);
        return maxcc;
    }

    public String getOutputLines() {
        return String.join("\n", output);
    }

    private int run(String command) {
        int blank = command.indexOf(' ');
        String verb = (blank < 0 ? command : command.substring(0, blank)).toUpperCase();
        String rest = blank < 0 ? "" : command.substring(blank + 1).trim();
        try {
            String done;
            if (verb.equals("DEFINE") || verb.equals("DEF")) {
                done = define(DynamicAllocation.parse(rest));
            } else if (verb.equals("DELETE") || verb.equals("DEL")) {
                done = delete(rest);
            } else {
                // Any verb other than DEFINE or DELETE gives condition code 12 in this stub,
                // unlike IDCAMS, which also runs commands such as REPRO, LISTCAT and ALTER.
                return fail(12, verb + " is not supported by the stand-in");
            }
            output.add("  " + done + ", condition code 0");
            return 0;
        } catch (RcException ex) {
            return fail(ex.getRc(), ex.getMessage());
        }
    }

    private int fail(int cc, String message) {
        output.add("  " + message + ", condition code " + cc);
        return cc;
    }

    private String define(Map<String, String> parameters) {
        String cluster = parameters.containsKey("CLUSTER") ? parameters.get("CLUSTER") : parameters.get("CL");
        if (cluster == null || parameters.size() > 3) {
            throw LocalDataSets.rcError("Only DEFINE CLUSTER (…) DATA (…) INDEX (…) is supported", 12);
        }
        Map<String, String> c = DynamicAllocation.parse(cluster);
        String data = parameters.get("DATA");
        Map<String, String> d = DynamicAllocation.parse(data == null ? "" : data);
        String name = c.get("NAME");
        if (name == null) {
            throw LocalDataSets.rcError("DEFINE CLUSTER needs NAME", 12);
        }
        LocalDataSets.Attributes a = new LocalDataSets.Attributes();
        a.organisation = c.containsKey("NONINDEXED") || c.containsKey("NIXD") ? "ESDS"
                : c.containsKey("NUMBERED") || c.containsKey("NUMD") ? "RRDS" : "KSDS";
        if (c.containsKey("LINEAR") || c.containsKey("LIN")) {
            // LINEAR clusters give code 12 in this stub, although IDCAMS can define them.
            throw LocalDataSets.rcError("LINEAR clusters are not supported", 12);
        }
        int[] keys = numbers(value(c, d, "KEYS", null), 64, 0);
        int[] sizes = numbers(value(c, d, "RECORDSIZE", "RECSZ"), 4089, 4089);
        a.keyLength = a.isKsds() ? keys[0] : 0;
        a.keyOffset = a.isKsds() ? keys[1] : 0;
        a.lrecl = sizes[1];
        a.recfm = "V";
        if (a.isKsds() && (a.keyLength < 1 || a.keyLength > 255 || a.keyOffset + a.keyLength > a.lrecl) || sizes[0] > sizes[1]) {
            throw LocalDataSets.rcError("KEYS or RECORDSIZE of " + name + " are invalid", 12);
        }
        LocalDataSets.Name n = name(name);
        if (n.file.exists()) {
            throw LocalDataSets.rcError("Data set " + n.actual + " already exists", 8);
        }
        try {
            LocalDataSets.writeRecords(n.file, Collections.emptyList(), false);
            LocalDataSets.writeAttributes(n.file, a);
        } catch (IOException ex) {
            throw LocalDataSets.rcError("Define of " + n.actual + " failed: " + ex.getMessage(), 12);
        }
        return "Cluster " + n.actual + " defined (" + a.organisation + ")";
    }

    private String delete(String rest) {
        String[] words = rest.replace("(", " ").replace(")", " ").trim().split("\\s+");
        String first = rest.trim();
        int end = first.indexOf(' ');
        String dsn = end < 0 ? first : first.substring(0, end);
        if (dsn.isEmpty() || dsn.contains("*")) {
            throw LocalDataSets.rcError("DELETE needs one data set name", 12);
        }
        LocalDataSets.Name n = name(dsn);
        if (!n.file.exists()) {
            throw LocalDataSets.rcError("Entry " + n.actual + " not found", 8);
        }
        boolean vsam;
        try {
            vsam = LocalDataSets.attributes(n).isVsam();
        } catch (ZFileException ex) {
            throw LocalDataSets.rcError(ex.getMessage(), 12);
        }
        for (String w : words) {
            String word = w.toUpperCase();
            if ((word.equals("CLUSTER") || word.equals("CL")) && !vsam || (word.equals("NONVSAM") || word.equals("NVSAM")) && vsam) {
                throw LocalDataSets.rcError("Entry " + n.actual + " is not of type " + word, 8);
            }
        }
        try {
            LocalDataSets.delete(n.file);
        } catch (IOException ex) {
            throw LocalDataSets.rcError("Delete of " + n.actual + " failed: " + ex.getMessage(), 12);
        }
        return "Entry " + n.actual + " deleted";
    }

    private static LocalDataSets.Name name(String dsn) {
        try {
            return LocalDataSets.resolve("//'" + LocalDataSets.strip(dsn).toUpperCase() + "'");
        } catch (ZFileException ex) {
            throw LocalDataSets.rcError(ex.getMessage(), 12);
        }
    }

    private static String value(Map<String, String> cluster, Map<String, String> data, String key, String abbreviation) {
        for (Map<String, String> m : List.of(cluster, data)) {
            if (m.get(key) != null) {
                return m.get(key);
            }
            if (abbreviation != null && m.get(abbreviation) != null) {
                return m.get(abbreviation);
            }
        }
        return null;
    }

    private static int[] numbers(String value, int first, int second) {
        if (value == null) {
            return new int[]{first, second};
        }
        String[] parts = value.trim().split("[\\s,]+");
        try {
            return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : second};
        } catch (NumberFormatException ex) {
            throw LocalDataSets.rcError("Invalid numbers (" + value + ")", 12);
        }
    }
}
