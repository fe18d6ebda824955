package de.welmevan.jdbcserver.command.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.ZFile;

import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.file.FileManager;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.jdbccomm.transport.SimpleTransportable;
import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The z/OS jobs of the file commands, run in z/OS mode on the local stand-in of the host. */
class ZosHostTest {

    @TempDir
    Path dir;
    private String osName;
    private final UniqueConnectionIdentifier connection = new UniqueConnectionIdentifier(4711);
    private final SimpleTransportable<ArrayList<byte[]>> transport = new SimpleTransportable<>();

    @BeforeEach
    void zos() {
        osName = System.getProperty("os.name");
        System.setProperty("os.name", "z/OS");
        System.setProperty("zos.datasets", dir.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.clearProperty("zos.datasets");
    }

    private Element file(String action, String text, String... attributes) throws Exception {
        Element e = new Element("file").setAttribute("action", action).setText(text);
        for (int i = 0; i < attributes.length; i += 2) {
            e.setAttribute(attributes[i], attributes[i + 1]);
        }
        return new FileCommand(connection, new Document(e)).execute();
    }

    private List<String> list(String dsn, boolean pds) throws Exception {
        Element e = new Element("list-files").setAttribute("dsn", dsn).setAttribute("pds", String.valueOf(pds));
        return new ListDatasetCommand(connection, new Document(e)).execute().getChildren().stream()
                .map(c -> c.getText() + c.getAttributes().stream().map(a -> " " + a.getName() + "=" + a.getValue()).sorted().collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void idcamsAnswersRcAndOutput() throws Exception {
        Element ok = file("IDCAMS", "DEFINE CLUSTER (NAME(T.KSDS) INDEXED -\n  KEYS(2 0) RECORDSIZE(4 10))");
        assertEquals("0", ok.getAttributeValue("rc"));
        assertTrue(ok.getText().contains("T.KSDS"));
        assertEquals("8", file("IDCAMS", "DEFINE CLUSTER (NAME(T.KSDS) KEYS(2 0))").getAttributeValue("rc"));
        assertEquals("12", file("IDCAMS", "REPRO INDATASET(A) OUTDATASET(B)").getAttributeValue("rc"));
        assertThrows(IOException.class, () -> file("IDCAMS", "FREE FI(NODD)"));
    }

    @Test
    void ksdsKeepsKeyOrderLocatesAndRejectsDuplicates() throws Exception {
        file("IDCAMS", "DEFINE CLUSTER (NAME(T.KSDS) KEYS(2 0) RECORDSIZE(4 10))");
        ProcessableFile f = FileManager.getDefault().open("T.KSDS", "a+b,type=record", FileType.VSAM_KSDS, null, null);
        assertEquals(2, f.getKeyLength());
        for (String r : new String[]{"BB2", "AA1", "CC3"}) {
            f.writeRecord(bytes(r), 3);
        }
        SQLException duplicate = assertThrows(SQLException.class, () -> f.writeRecord(bytes("AA9"), 3));
        assertEquals("23505", duplicate.getSQLState());
        assertEquals(3, f.getRecordCount());
        byte[] buf = new byte[f.getMaximumRecordLength()];
        f.begin();
        List<String> read = new ArrayList<>();
        for (int n; (n = f.readRecord(buf)) != -1; ) {
            read.add(new String(buf, 0, n, StandardCharsets.US_ASCII));
        }
        assertEquals(Arrays.asList("AA1", "BB2", "CC3"), read);
        assertTrue(f.locate(bytes("B")));
        assertEquals("BB2", new String(buf, 0, f.readRecord(buf), StandardCharsets.US_ASCII));
        FileManager.getDefault().close(f.getUUID());
    }

    @Test
    void fileWrittenThroughFileCommandsReadsBack() throws Exception {
        String id = file("OPEN", "", "path", "T.SEQ", "mode", "wb,type=record", "type", "VSAM_KSDS").getAttributeValue("file-id");
        for (String r : new String[]{"first", "second"}) {
            file("WRITE", transport.serialize(new ArrayList<>(List.of(bytes(r)))), "file-id", id);
        }
        file("CLOSE", "", "file-id", id);
        id = file("OPEN", "", "path", "T.SEQ", "mode", "rb,type=record", "type", "VSAM_KSDS").getAttributeValue("file-id");
        Element data = file("READ", "", "file-id", id, "record-count", "5");
        file("CLOSE", "", "file-id", id);
        List<String> read = transport.deserialize(data.getText()).stream().map(b -> new String(b, StandardCharsets.US_ASCII)).collect(Collectors.toList());
        assertEquals(Arrays.asList("first", "second"), read);
        assertEquals("true", data.getAttributeValue("eof"));
    }

    @Test
    void membersListsLibraryAndSearchFindsGenericNames() throws Exception {
        file("IDCAMS", "DEFINE CLUSTER (NAME(T.KSDS) KEYS(2 0) RECORDSIZE(4 10))");
        file("IDCAMS", "ALLOC FI(LIB) DA('T.PDS') NEW DSORG(PO) LRECL(80)");
        for (String member : new String[]{"MEMB", "MEMA"}) {
            ZFile z = new ZFile("//DD:LIB(" + member + ")", "wb,type=record");
            z.write(bytes("line"));
            z.close();
        }
        file("IDCAMS", "FREE FI(LIB)");
        assertEquals(Arrays.asList("MEMA", "MEMB"), list("T.PDS", true));
        assertEquals(Arrays.asList("T.KSDS lrecl=10", "T.PDS lrecl=80 pds=true volume=LOCAL"), list("T.*", false));
        assertEquals(Arrays.asList("T.KSDS.DATA lrecl=10 volume=LOCAL"), list("**.DATA", false));
    }
}
