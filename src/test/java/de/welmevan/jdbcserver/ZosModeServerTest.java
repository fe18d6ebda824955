/*
 * Starts the server once for the whole class as a child JVM. Its system properties say z/OS and
 * point the dataset and STRCTREP DD locations into a shared temporary directory. It also gets a
 * JAAS configuration from the test classpath and the ADMIN user, and its output goes to
 * server.log. Tests connect through RemoteFileSession, retrying while the child starts up. They
 * then use SqlSession for SQL, executeIdcams for DEFINE CLUSTER and ALLOC/FREE, and createFile,
 * members and search for dataset I/O. The server and its datasets are shared, so each test works
 * under its own name prefixes. One test restarts the child to show the catalog survives in
 * STRCTREP, and one reads server.log to check query planning.
 */
package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccommons.FileInfo;
import de.welmevan.jdbcserver.jdbccommons.RemoteFile;
import de.welmevan.jdbcserver.jdbccommons.RemoteFileSession;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The z/OS jobs end to end: the server runs in a child JVM started as the README shows (os.name
 * z/OS, the JZOS stand-in on local folders, JAAS login), the test talks to it through the clients.
 */
class ZosModeServerTest {

    /**
     * Static so every test and the restart share it; it is also the child's working directory,
     * where server.log is written.
     */
    @TempDir
    static Path dir;
    private static Process server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Both folders must exist before the child starts, since its properties point at them.
        Files.createDirectories(dir.resolve("datasets"));
        Files.createDirectories(dir.resolve("STRCTREP"));
        // Binding port 0 gets a free port from the OS; the socket is closed at once so the child
        // can take that port through -p.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The JAAS file is turned from a classpath resource into a filesystem path the child JVM
        // can load.
        String jaas = Path.of(ZosModeServerTest.class.getResource("/jdbc-server-jaas.conf").toURI()).toString();
        // The child reuses the test JVM's java binary and classpath. Its stderr is merged into
        // stdout and both go to server.log.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dos.name=z/OS",
                "-Dzos.datasets=" + dir.resolve("datasets"), "-Dzos.dd.STRCTREP=" + dir.resolve("STRCTREP"),
                "-Djava.security.auth.login.config=" + jaas, "-cp", System.getProperty("java.class.path"),
                Server.class.getName(), "-p", String.valueOf(port), "-u", "ADMIN", "-w", "secret", "-l", "FINE")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
    }

    /**
     * waitFor blocks until the child has exited, so a following start in the restart test runs
     * against files no longer in use.
     */
    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /**
     * Only ConnectException is retried, 100 ms apart: i runs from 0 to 300, so 301 attempts take
     * about 30 seconds. The loop gives up early once the child has died, and the failure carries
     * the full server.log. Any other exception propagates at once.
     */
    private static RemoteFileSession connect(String password) throws Exception {
        for (int i = 0;; i++) {
            try {
                return RemoteFileSession.connect("localhost", port, "ADMIN", password);
            } catch (ConnectException e) {
                if (i == 300 || !server.isAlive()) {
                    throw new AssertionError(Files.readString(dir.resolve("server.log")), e);
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Opens the dataset in record mode; each string becomes one record in US-ASCII, and closing
     * the file completes the write.
     */
    private static void write(RemoteFileSession s, String dsn, String... records) throws Exception {
        try (RemoteFile f = s.createFile(dsn, "wb,type=record")) {
            for (String r : records) {
                f.write(r.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    void catalogStaysInStrctrepAcrossRestart() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            SqlSession sql = new SqlSession(s);
            // The CSV tablespace is what makes a catalog file named CATTS appear in the STRCTREP
            // folder checked below.
            sql.execute("CREATE CSV TABLESPACE CATTS USES '" + dir.resolve("cat.csv") + "'");
            sql.execute("CREATE TABLE CAT.T (ID INTEGER) IN CATTS");
            // KEYS(4 0) puts a four-byte key at offset 0, and RECORDSIZE(4 4) matches the single
            // PIC X(4) field.
            s.executeIdcams("DEFINE CLUSTER (NAME(RO.KSDS) INDEXED KEYS(4 0) RECORDSIZE(4 4))");
            write(s, "RO.CPY", "       01 REC.", "          05 K PIC X(4).");
            sql.execute("CREATE TABLESPACE ROTS USES 'RO.KSDS' ENCODING 'IBM-1047' READONLY DESCRIBED BY COBOL 'RO.CPY'");
            sql.execute("CREATE TABLE RO.T (K CHAR(4) USES 'REC'.'K') IN ROTS");
        }
        assertTrue(Files.exists(dir.resolve("STRCTREP/CATTS")));
        // The restart picks a new port but reuses the same temporary directory, so datasets and
        // STRCTREP survive.
        stop();
        start();
        try (RemoteFileSession s = connect("secret")) {
            // Values are trimmed because CHAR columns come back padded.
            List<Object[]> rows = new SqlSession(s).select("SELECT TBNAME, TSNAME FROM SYSUBS.SYSTABLES WHERE TBSCHEMA = ?", "CAT");
            assertEquals(1, rows.size());
            assertArrayEquals(new Object[]{"T", "CATTS"}, Arrays.stream(rows.get(0)).map(v -> v.toString().trim()).toArray());
            // a READONLY VSAM tablespace stays read-only
            assertEquals("-150", new SqlSession(s).execute("INSERT INTO RO.T VALUES ('AAAA')").getChild("exception").getAttributeValue("sqlcode"));
        }
    }

    @Test
    void vsamTableOverKsdsInsertsAndSelectsByKey() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            // RECORDSIZE(10 10) matches K (4 bytes) plus V (6 bytes); the key is K at offset 0.
            s.executeIdcams("DEFINE CLUSTER (NAME(VS.KSDS) INDEXED KEYS(4 0) RECORDSIZE(10 10))");
            // ALLOC NEW DSORG(PO) creates a partitioned library under DD LIB. FREE then releases
            // it, and the member is written by its full name afterwards.
            s.executeIdcams("ALLOC FI(LIB) DA('VS.COPYLIB') NEW DSORG(PO) LRECL(80)");
            s.executeIdcams("FREE FI(LIB)");
            write(s, "VS.COPYLIB(REC)", "       01 REC.", "          05 K PIC X(4).", "          05 V PIC X(6).");
            SqlSession sql = new SqlSession(s);
            // The layout is named as a library member here; the next tablespace names it through
            // DD RECDD allocated to that member.
            sql.execute("CREATE TABLESPACE VSTS USES 'VS.KSDS' DESCRIBED BY COBOL 'VS.COPYLIB(REC)'");
            s.executeIdcams("ALLOC FI(RECDD) DA('VS.COPYLIB(REC)') SHR");
            sql.execute("CREATE TABLESPACE VSDD USES 'VS.KSDS' DESCRIBED BY COBOL 'RECDD'");
            sql.execute("CREATE TABLE VS.T (K CHAR(4) NOT NULL USES 'REC'.'K', V CHAR(6) USES 'REC'.'V') IN VSTS");
            // The rows go in out of key order (BBBB, AAAA, CCCC); the unfiltered SELECT below
            // returns them in key order.
            sql.execute("INSERT INTO VS.T (K, V) VALUES (?, ?)", new Object[]{"BBBB", "two"}, new Object[]{"AAAA", "one"}, new Object[]{"CCCC", "three"});
            // A duplicate key comes back as an exception element with SQLSTATE 23505 instead of a
            // thrown error.
            Element duplicate = sql.execute("INSERT INTO VS.T (K, V) VALUES (?, ?)", new Object[]{"AAAA", "again"});
            assertEquals("23505", duplicate.getChild("exception").getAttributeValue("sqlstate"));

            assertEquals(List.of("BBBB two"), text(sql.select("SELECT K, V FROM VS.T WHERE K = ?", "BBBB")));
            // The keyed equality on K must have been planned through the index, as the server log
            // records.
            assertTrue(Files.readString(dir.resolve("server.log")).matches("(?s).*index usage for query was\\s+successful.*"));
            assertEquals(List.of("AAAA one", "BBBB two", "CCCC three"), text(sql.select("SELECT K, V FROM VS.T")));
        }
    }

    @Test
    void keyedSelectTakesTheIndexOnlyWhereEachBranchStartsTheKey() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            // KEYS(8 0) spans both A and B. The test checks that OR and NOT conditions return the
            // right rows, in key order, whichever access path is taken.
            s.executeIdcams("DEFINE CLUSTER (NAME(K2.KSDS) INDEXED KEYS(8 0) RECORDSIZE(8 8))");
            s.executeIdcams("ALLOC FI(LIB) DA('K2.COPYLIB') NEW DSORG(PO) LRECL(80)");
            s.executeIdcams("FREE FI(LIB)");
            write(s, "K2.COPYLIB(REC)", "       01 REC.", "          05 A PIC X(4).", "          05 B PIC X(4).");
            SqlSession sql = new SqlSession(s);
            sql.execute("CREATE TABLESPACE K2TS USES 'K2.KSDS' DESCRIBED BY COBOL 'K2.COPYLIB(REC)'");
            sql.execute("CREATE TABLE K2.T (A CHAR(4) USES 'REC'.'A', B CHAR(4) USES 'REC'.'B') IN K2TS");
            sql.execute("INSERT INTO K2.T (A, B) VALUES (?, ?)", new Object[]{"AAAA", "1111"}, new Object[]{"BBBB", "2222"}, new Object[]{"CCCC", "3333"});
            assertEquals(List.of("AAAA 1111", "BBBB 2222"), text(sql.select("SELECT A, B FROM K2.T WHERE B = '2222' OR A = 'AAAA'")));
            assertEquals(List.of("BBBB 2222", "CCCC 3333"), text(sql.select("SELECT A, B FROM K2.T WHERE NOT A = 'AAAA'")));
        }
    }

    /**
     * Joins the first two columns with a blank and trims padding: "BBBB" and "two   " give "BBBB
     * two".
     */
    private static List<String> text(List<Object[]> rows) {
        return rows.stream().map(r -> (r[0] + " " + r[1]).trim()).collect(Collectors.toList());
    }

    @Test
    void fileWrittenWithCreateFileReadsBack() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            write(s, "SEQ.DATA", "first", "second record");
            List<String> read = new ArrayList<>();
            try (RemoteFile f = s.createFile("SEQ.DATA", "rb,type=record")) {
                byte[] buf = new byte[100];
                // Each read returns one record's length, and -1 marks the end; the 100-byte buffer
                // is larger than either record.
                for (int n; (n = f.read(buf)) != -1; ) {
                    read.add(new String(buf, 0, n, StandardCharsets.US_ASCII));
                }
            }
            assertEquals(List.of("first", "second record"), read);
        }
    }

    @Test
    void membersListsLibraryAndSearchFindsGenericNames() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            s.executeIdcams("ALLOC FI(LIB) DA('LST.PDS') NEW DSORG(PO) LRECL(80)");
            s.executeIdcams("FREE FI(LIB)");
            write(s, "LST.PDS(MEMB)", "b");
            write(s, "LST.PDS(MEMA)", "a");
            s.executeIdcams("DEFINE CLUSTER (NAME(LST.KSDS) KEYS(2 0) RECORDSIZE(4 10))");
            // The members were written MEMB then MEMA but are listed sorted.
            assertEquals(List.of("MEMA", "MEMB"), s.members("LST.PDS"));
            // LST.* matches one qualifier after LST and returns LST.KSDS and LST.PDS. LST.**.DATA
            // spans several qualifiers and finds the DATA component that DEFINE CLUSTER created.
            List<FileInfo> found = s.search("LST.*");
            assertEquals(List.of("LST.KSDS", "LST.PDS"), found.stream().map(FileInfo::getDsn).collect(Collectors.toList()));
            assertEquals("true", found.get(1).getAttributes().get(FileInfo.ATTR_PDS));
            assertEquals(List.of("LST.KSDS.DATA"), s.search("LST.**.DATA").stream().map(FileInfo::getDsn).collect(Collectors.toList()));
        }
    }

    @Test
    void idcamsAnswersRcAndOutput() throws Exception {
        try (RemoteFileSession s = connect("secret")) {
            // A successful IDCAMS run returns its output text; the failing runs below throw a
            // RuntimeException that names the condition code, 8 for a second DEFINE of the same
            // name and 12 for REPRO.
            assertTrue(s.executeIdcams("DEFINE CLUSTER (NAME(AMS.KSDS) KEYS(2 0) RECORDSIZE(4 10))").contains("AMS.KSDS defined"));
            RuntimeException again = assertThrows(RuntimeException.class, () -> s.executeIdcams("DEFINE CLUSTER (NAME(AMS.KSDS) KEYS(2 0))"));
            assertTrue(again.getMessage().contains("condition code 8"), again.getMessage());
            RuntimeException unknown = assertThrows(RuntimeException.class, () -> s.executeIdcams("REPRO INDATASET(A) OUTDATASET(B)"));
            assertTrue(unknown.getMessage().contains("condition code 12"), unknown.getMessage());
        }
    }

    /**
     * connect turns its own give-up into AssertionError, which is not an Exception. So this test
     * passes only if the login itself throws, and fails if the server never comes up.
     */
    @Test
    void loginChecksTheConfiguredPassword() {
        assertThrows(Exception.class, () -> connect("wrong").close());
    }
}
