package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The z/OS catalog kept in the members of DD STRCTREP (a folder here) survives a restart. */
class MainframeDatabaseEngineTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("zos.dd.STRCTREP");
    }

    @Test
    void catalogIsReadBackFromStrctrepMembers() throws Exception {
        Files.createDirectory(dir.resolve("STRCTREP"));
        System.setProperty("zos.dd.STRCTREP", dir.resolve("STRCTREP").toString());
        TablespaceDefinition ts = new TablespaceDefinition();
        ts.setName("TSONE");
        ts.setCreator("ME");
        ts.setTablespaceType(TablespaceDefinition.TablespaceType.VSAM);
        ts.setCreatedTimestamp(new Timestamp(0));
        ts.setAlteredTimestamp(new Timestamp(0));
        ts.setLayout(new TablespaceLayout());
        ts.getLayout().setFileName("MY.KSDS");
        new MainframeDatabaseEngine().updateTablespace(ts);
        new MainframeDatabaseEngine().writePermissions(PermissionManager.getDefault());

        List<TablespaceDefinition> read = new MainframeDatabaseEngine().getTablespaces();
        assertEquals(1, read.size());
        assertEquals("TSONE", read.get(0).getName());
        assertEquals("MY.KSDS", read.get(0).getLayout().getFileName());
    }
}
