/*
 * Checks the emulated data set layer off z/OS. Before each test, the zos.datasets property is
 * pointed at a fresh temporary folder and a key-sequenced cluster is defined there with
 * AccessMethodServices. The KSDS test opens that cluster through the shared FileManager, writes
 * three records, and checks two things: a partial-key locate finds the first matching record, and
 * a failed locate leaves nothing to read. The sequential test builds a file by hand, reads it
 * back, and checks that closing it through the manager removes it.
 */
package de.welmevan.jdbcserver.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.AccessMethodServices;

import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The emulated VSAM file off z/OS: a KSDS defined through IDCAMS, opened the way FileManager does; a sequential file. */
class EmulatedMainframeFileTest {

    @TempDir
    Path dir;
    private String path;

    @BeforeEach
    void defineKsds() {
        // Set before the DEFINE so that data set names resolve under the temporary folder, which
        // is also where the path below points; it is cleared after each test so no later test
        // inherits it.
        System.setProperty("zos.datasets", dir.toString());
        AccessMethodServices ams = new AccessMethodServices();
        // KEYS(3 2) is a key of length 3 at offset 2, so in "x-ABC-2" the key is "ABC"; RECORDSIZE
        // gives an average of 10 and a maximum of 20 bytes.
        ams.addInputLine("DEFINE CLUSTER (NAME(T.KSDS) INDEXED KEYS(3 2) RECORDSIZE(10 20))");
        // Condition code 0 means the cluster was created; 8 would mean it already existed.
        assertEquals(0, ams.execute());
        path = new File(dir.toFile(), "T.KSDS").getAbsolutePath();
    }

    @AfterEach
    void clear() {
        System.clearProperty("zos.datasets");
    }

    private ProcessableFile open() throws Exception {
        return FileManager.getDefault().open(path, "a+b,type=record", FileType.VSAM_KSDS, null, null);
    }

    private static void write(ProcessableFile f, String... records) throws Exception {
        for (String r : records) {
            // The records are plain ASCII, one byte per char, so the string length is the record
            // length.
            f.writeRecord(r.getBytes(StandardCharsets.US_ASCII), r.length());
        }
    }

    @Test
    void locatePositionsAtFirstKeyWithPrefix() throws Exception {
        ProcessableFile f = open();
        write(f, "x-AAA-1", "x-ABC-2", "x-ABD-3");
        // The buffer is sized from the file itself, so a read cannot overrun it.
        byte[] buf = new byte[f.getMaximumRecordLength()];
        // "AB" is shorter than the 3-byte key, so locate works as a prefix search; the keys AAA,
        // ABC and ABD are in order, and ABC is the first that starts with AB.
        assertTrue(f.locate("AB".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(7, f.readRecord(buf));
        assertArrayEquals("x-ABC-2".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(buf, 7));
        // No key starts with B, so locate returns false and the read after it gives -1 rather than
        // a record.
        assertFalse(f.locate("B".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(-1, f.readRecord(buf));
        f.close();
    }

    @Test
    void sequentialFileKeepsItsRecordsAndLeavesTheManagerWhenClosed() throws Exception {
        File seq = new File(dir.toFile(), "SEQ");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(seq))) {
            // A header of two big-endian shorts, length 3 and then 0, precedes the three data
            // bytes; readRecord must return only the data.
            out.writeShort(3);
            out.writeShort(0);
            out.write("abc".getBytes(StandardCharsets.US_ASCII));
        }
        ProcessableFile f = FileManager.getDefault().open(seq.getPath(), "rb,type=record", FileType.SEQUENTIAL, null, null);
        byte[] buf = new byte[f.getMaximumRecordLength()];
        assertEquals(3, f.readRecord(buf));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(buf, 3));
        assertEquals(-1, f.readRecord(buf));
        // The file is closed through the manager by UUID rather than with f.close(); afterwards
        // get must return null for that UUID.
        FileManager.getDefault().close(f.getUUID());
        assertNull(FileManager.getDefault().get(f.getUUID()));
    }
}
