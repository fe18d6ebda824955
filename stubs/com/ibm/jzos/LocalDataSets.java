package com.ibm.jzos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the z/OS host behind the JZOS classes (data sets, DD allocations, catalog): not part
 * of the library's API, only the local storage the other stand-in classes share.
 * <p>
 * A data set name maps to a file under the folder named by the system property {@code zos.datasets}
 * (else the environment variable {@code ZOS_DATASETS}, else the working directory): {@code A.B} is
 * the file {@code A.B}, a partitioned data set is a folder and its members are the files in it. A
 * name that contains a '/' is taken as a local path. A DD name maps to what BPXWDYN allocated, else to
 * the system property {@code zos.dd.NAME}, else to the environment variable {@code DD_NAME}.
 * <p>
 * Records are framed as in the project's emulated VSAM files: a 4-byte big-endian length, then the
 * bytes. The attributes a definition gave (organisation, key position and length, record length and
 * format) are kept next to the file in the hidden properties file {@code .NAME.attr}.
 */
final class LocalDataSets {

    static final String VOLUME = "LOCAL";
    static final int OP_OPEN = 50;
    static final int OP_READ = 100;
    static final int OP_WRITE = 110;
    static final int OP_UPDATE = 115;
    static final int OP_DELETE = 120;
    static final int OP_LOCATE = 125;
    static final int OP_SEEK = 130;
    static final int OP_REMOVE = 140;
    static final int DSORG_PS = 0x4000;
    static final int DSORG_PO = 0x0200;
    static final int DSORG_VSAM = 0x0008;

    /** DD name to data set name or path, as BPXWDYN allocated them in this JVM. */
    static final Map<String, String> ALLOCATIONS = new ConcurrentHashMap<>();

    private LocalDataSets() {
    }

    /** A resolved name: the local file, the actual name (DSN, DSN(MEMBER) or path) and whether it is a member. */
    static final class Name {
        final File file;
        final String actual;
        final boolean member;

        Name(File file, String actual, boolean member) {
            this.file = file;
            this.actual = actual;
            this.member = member;
        }
    }

    /** The attributes of a data set. */
    static final class Attributes {
        String organisation = "PS"; // PS, PO, KSDS, ESDS, RRDS
        int keyOffset = 0;
        int keyLength = 0;
        int lrecl = 32756;
        String recfm = "VB";

        boolean isVsam() {
            return organisation.equals("KSDS") || organisation.equals("ESDS") || organisation.equals("RRDS");
        }

        boolean isKsds() {
            return organisation.equals("KSDS");
        }

        int dsorg() {
            return isVsam() ? DSORG_VSAM : organisation.equals("PO") ? DSORG_PO : DSORG_PS;
        }
    }

    static File root() {
        String root = System.getProperty("zos.datasets", System.getenv("ZOS_DATASETS"));
        return new File(root != null ? root : System.getProperty("user.dir"));
    }

    /** Strips the {@code //} prefix and quotes of a z/OS file name. */
    static String strip(String name) {
        String s = name.trim();
        if (s.startsWith("//")) {
            s = s.substring(2);
        }
        return s.replace("'", "").trim();
    }

    static boolean isPath(String stripped) {
        return stripped.contains("/");
    }

    /** Resolves a data set name, {@code DD:NAME}, either with a member in parentheses, or a path. */
    static Name resolve(String name) throws ZFileException {
        String s = strip(name);
        if (isPath(s)) {
            return new Name(new File(s), s, false);
        }
        s = s.toUpperCase();
        String member = null;
        int open = s.indexOf('(');
        if (open >= 0) {
            if (!s.endsWith(")") || open == s.length() - 2) {
                throw zfileError("Invalid member name in " + name, OP_OPEN, 0);
            }
            // The member name's length is not checked here; z/OS allows at most 8 characters.
            member = s.substring(open + 1, s.length() - 1).trim();
            s = s.substring(0, open).trim();
        }
        Name base;
        if (s.startsWith("DD:")) {
            String target = ddTarget(s.substring(3));
            if (target == null) {
                throw zfileError("DD " + s.substring(3) + " is not allocated", OP_OPEN, 0);
            }
            base = resolve(target);
        } else {
            // Only an empty name is rejected; z/OS also limits each qualifier to 8 characters and
            // the whole name to 44.
            if (s.isEmpty()) {
                throw zfileError("Empty data set name", OP_OPEN, 0);
            }
            base = new Name(new File(root(), s), s, false);
        }
        if (member == null) {
            return base;
        }
        return new Name(new File(base.file, member), base.actual + "(" + member + ")", true);
    }

    /** The data set name or path a DD names, or null if the DD is not allocated. */
    static String ddTarget(String ddName) {
        String dd = ddName.trim().toUpperCase();
        String target = ALLOCATIONS.get(dd);
        if (target == null) {
            target = System.getProperty("zos.dd." + dd, System.getenv("DD_" + dd));
        }
        return target;
    }

    private static File attributeFile(File file) {
        return new File(file.getAbsoluteFile().getParentFile(), "." + file.getName() + ".attr");
    }

    /** The attributes of a data set; a member has those of its library, a folder is partitioned. */
    static Attributes attributes(Name name) throws ZFileException {
        File holder = name.member ? name.file.getAbsoluteFile().getParentFile() : name.file;
        Attributes a = new Attributes();
        File af = attributeFile(holder);
        if (af.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(af)) {
                p.load(in);
            } catch (IOException ex) {
                throw zfileError("Cannot read the attributes of " + name.actual + ": " + ex.getMessage(), OP_OPEN, 0);
            }
            a.organisation = p.getProperty("organisation", a.organisation);
            a.keyOffset = Integer.parseInt(p.getProperty("keyOffset", "0"));
            a.keyLength = Integer.parseInt(p.getProperty("keyLength", "0"));
            a.lrecl = Integer.parseInt(p.getProperty("lrecl", String.valueOf(a.lrecl)));
            a.recfm = p.getProperty("recfm", a.recfm);
        }
        if (name.member) {
            a.organisation = "PS";
        } else if (name.file.isDirectory()) {
            a.organisation = "PO";
        }
        return a;
    }

    static void writeAttributes(File file, Attributes a) throws IOException {
        Properties p = new Properties();
        p.setProperty("organisation", a.organisation);
        p.setProperty("keyOffset", String.valueOf(a.keyOffset));
        p.setProperty("keyLength", String.valueOf(a.keyLength));
        p.setProperty("lrecl", String.valueOf(a.lrecl));
        p.setProperty("recfm", a.recfm);
        try (OutputStream out = new FileOutputStream(attributeFile(file))) {
            p.store(out, "data set attributes");
        }
    }

    /** Deletes a data set: its file or folder and its attributes. */
    static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] members = file.listFiles();
            for (File m : members == null ? new File[0] : members) {
                Files.delete(m.toPath());
            }
        }
        Files.delete(file.toPath());
        Files.deleteIfExists(attributeFile(file).toPath());
    }

    /** Whether a file in a folder is a data set or member and not a stand-in's own file. */
    static boolean isVisible(File f) {
        return !f.getName().startsWith(".");
    }

    static List<byte[]> readRecords(File file) throws IOException {
        List<byte[]> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(file)))) {
            for (;;) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException eof) {
                    return records;
                }
                byte[] record = new byte[length];
                in.readFully(record);
                records.add(record);
            }
        }
    }

    static void writeRecords(File file, List<byte[]> records, boolean append) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(file, append)))) {
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        }
    }

    /** Compares the first {@code length} bytes at the offsets as unsigned bytes. */
    static int compare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++) {
            int d = (a[aOffset + i] & 0xff) - (b[bOffset + i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Turns a generic data set name ({@code *} within a qualifier, {@code **} for any qualifiers, {@code %} one character) into a regex. */
    static String genericToRegex(String generic) {
        StringBuilder sb = new StringBuilder();
        String[] qualifiers = generic.split("\\.", -1);
        for (int i = 0; i < qualifiers.length; i++) {
            String q = qualifiers[i];
            if (q.equals("**")) {
                sb.append(i == 0 ? "([^.]+(\\.|$))*" : "(\\.[^.]+)*");
                continue;
            }
            if (i > 0 && !(qualifiers[i - 1].equals("**") && i == 1)) {
                sb.append("\\.");
            }
            for (char c : q.toCharArray()) {
                if (c == '*') {
                    sb.append("[^.]*");
                } else if (c == '%') {
                    sb.append("[^.]");
                } else {
                    sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
        }
        return sb.toString();
    }

    static ZFileException zfileError(String message, int lastOp, int feedbackFdbk) {
        return new ZFileException(message, lastOp, 0, feedbackFdbk == 8 ? 8 : 0, feedbackFdbk);
    }

    static RcException rcError(String message, int rc) {
        return new RcException(message, rc);
    }
}
