/*
 * Serves file requests from a client and picks the work from the root element's action attribute.
 * OPEN opens a file through FileManager and stores, under the connection and file UUID, the
 * transport chosen from the request and, when one is given, a record layout. READ, WRITE and CLOSE
 * find the file, transport and layout again by the file-id that the OPEN answer returned, so OPEN
 * must come first. READ returns records as raw bytes, or, given a layout and the OBJECTS format,
 * as split values filtered by the layout's script conditions. IDCAMS runs dynamic allocation or
 * IDCAMS commands and returns their return code and output.
 */
package de.welmevan.jdbcserver.command.file;

import com.ibm.jzos.AccessMethodServices;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;

import de.welmevan.jdbcserver.ScratchPadManager;
import de.welmevan.jdbcserver.command.AbstractServerCommand;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.file.FileManager;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.RecordFormat;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Item;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;
import de.welmevan.jdbcserver.jdbccomm.transport.TransportableFactory;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;
import de.welmevan.jdbcserver.jdbccommons.FileType;
import de.welmevan.jdbcserver.splitter.SimpleRecordSplitter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Processes file requests from client.
 */
public class FileCommand extends AbstractServerCommand
{
    /**
     * One script engine is shared by all requests; conditions are compiled against it and get a
     * fresh set of bindings on each call of toObjects.
     */
    private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("nashorn");

    public FileCommand(UniqueConnectionIdentifier connectionId, Document doc)
    {
        super(connectionId, doc);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<byte[]> readRecord(ProcessableFile file, int recordCount) throws IOException, SQLException
    {
        int maximumRecordLength = file.getMaximumRecordLength();

        if (maximumRecordLength != -1)
        {
            // One scratch buffer sized to the longest possible record is reused for every read;
            // each record is copied out so the list entries don't share it.
            byte[] data = new byte[maximumRecordLength];
            ArrayList<byte[]> readRecords = new ArrayList<>(recordCount);

            boolean eof = false;

            for (int i = 0; i < recordCount && !eof; i++)
            {
                boolean recordRead = false;

                while (!recordRead && !eof)
                {
                    int readByteCount = file.readRecord(data);

                    // The file's readRecord returns -1 at end of file, which ends both loops.
                    if (readByteCount == -1) // EOF
                    {
                        eof = true;
                    }
                    else
                    {
                        byte[] readData = new byte[readByteCount];
                        System.arraycopy(data, 0, readData, 0, readByteCount);
                        readRecords.add(readData);
                        recordRead = true;
                    }
                }
            }
            return readRecords;
        }
        else
        {
            // A maximum length of -1 marks a file without records, which this command rejects.
            throw new RuntimeException("Non record based files are not supported yet");
        }
    }

    @Override
    public Element execute() throws Exception
    {
        Element root = doc.getRootElement();
        String actionStr = root.getAttributeValue("action");
        // valueOf throws IllegalArgumentException for a name that is no FileAction constant, and
        // NullPointerException when the attribute is missing.
        Constants.FileAction action = Constants.FileAction.valueOf(actionStr);
        Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Process action {0}", action);

        switch (action)
        {
            case IDCAMS:
                return executeIdcams(root);
            case CLOSE:
                return closeFile(root);
            case OPEN:
                return openFile(root);
            case READ:
                return readRecord(root);
            case WRITE:
                return writeRecord(root);
        }
        // Reached only for an action that has no case above.
        return null;
    }

    /**
     * Splits the records into the values of the layout's fields and keeps those for which every
     * item condition returns true; a condition reads the values from valueOf by lower-case field path.
     */
    private static ArrayList<Object> toObjects(TablespaceLayout layout, List<byte[]> data) throws IOException, SQLException, ScriptException
    {
        List<Item> items = layout.getAllItems();
        TableDefinition table = new TableDefinition();
        for (Item item : items)
        {
            if (item instanceof Field)
            {
                String[] path = ((Field) item).getFieldPath().getPathElements();
                // The column name is the field path joined with dots in lower case, so the path
                // HDR, ID gives hdr.id; conditions use these names as keys of valueOf.
                table.getColumns().add(new ColumnDefinition(String.join(".", path).toLowerCase(), path));
            }
        }
        SimpleRecordSplitter splitter = new SimpleRecordSplitter(layout, table);
        Bindings bindings = ENGINE.createBindings();
        ArrayList<Object> records = new ArrayList<>(data.size());

        for (byte[] record : data)
        {
            Object[] values = splitter.split(records.size(), record);
            Map<String, Object> valueOf = new HashMap<>();
            for (int i = 0; i < values.length; i++)
            {
                valueOf.put(table.getColumns().get(i).getName(), values[i]);
            }
            // The same bindings are reused for each record, so the new map replaces the previous
            // record's values.
            bindings.put("valueOf", valueOf);
            boolean accepted = true;

            for (Item item : items)
            {
                // Conditions run in layout item order, and once one fails the rest are skipped for
                // that record.
                if (accepted && item.getCondition() != null)
                {
                    CompiledScript condition = item.getCompiledCondition(ENGINE);
                    if (condition == null)
                    {
                        throw new SQLException("The condition of " + item + " does not compile");
                    }
                    condition.eval(bindings);
                    // A condition passes only if it leaves rc set to Boolean true; any other
                    // value, or none, rejects the record.
                    accepted = Boolean.TRUE.equals(bindings.get("rc"));
                }
            }
            if (accepted)
            {
                records.add(values);
            }
        }
        return records;
    }

    private Element readRecord(Element root) throws RuntimeException, NumberFormatException, IOException, SQLException, ScriptException
    {
        UUID fileUUID = getUUID(root);
        ProcessableFile file = FileManager.getDefault().get(fileUUID);
        // record-count defaults to 1 when absent.
        int recordCount = Integer.parseInt(root.getAttributeValue("record-count", "1"));
        TablespaceLayout layout = ScratchPadManager.getDefault().get(connectionId, fileUUID, TablespaceLayout.class);
        // The OBJECTS format is used only when OPEN stored a layout; otherwise raw bytes are sent
        // even if OBJECTS was requested.
        boolean objects = layout != null && RecordFormat.OBJECTS.name().equals(root.getAttributeValue("record-format"));

        Element dataElement = new Element("data");
        ArrayList<byte[]> data;
        ArrayList records;

        // A batch the conditions drop completely is not answered empty without eof, since the
        // client can't take that; the next batch is read instead.
        do
        {
            data = readRecord(file, recordCount);
            records = objects ? toObjects(layout, data) : data;
        }
        while (records.isEmpty() && !data.isEmpty() && data.size() == recordCount);

        if (!records.isEmpty())
        {
            Transportable t = getTransportable(fileUUID);
            String packedData = t.serialize(records);
            dataElement.setText(packedData);
        }

        // eof is flagged when fewer records were read than asked for, judged on the raw read count
        // rather than on the records kept after filtering.
        if (data.size() < recordCount)
        {
            dataElement.setAttribute("eof", "true");
        }
        return dataElement;
    }

    @SuppressWarnings("unchecked")
    protected Element openFile(Element root) throws IOException, SQLException
    {
        final String path = root.getAttributeValue("path");
        final String mode = root.getAttributeValue("mode");
        final String typeStr = root.getAttributeValue("type");
        final FileType type = FileType.valueOf(typeStr);

        ProcessableFile file;

        // The two trailing arguments are passed as null.
        file = FileManager.getDefault().open(path, mode, type, null, null);

        // The transport is built from the OPEN element's attributes and stored so that READ and
        // WRITE can reuse it.
        Transportable  transportable = registerTransportable(file, root);
        if (root.getChild("record-descriptor") != null)
        {
            // Stored under the same connection and file UUID as the transport; readRecord fetches
            // it by its TablespaceLayout class.
            ScratchPadManager.getDefault().put(connectionId, file.getUUID(), ClientSerializer.fromXML(root.getChild("record-descriptor")));
        }

        Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Opened file {0} with mode {1}", new Object[]
        {
            path, mode
        });
        Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Use {0} transport mechanism", transportable.getClass().getSimpleName());
        return new Element("file").setAttribute("file-id", file.getUUID().toString());
    }

    protected Element closeFile(Element root)
    {
        UUID fileUUID = getUUID(root);
        // close returns null for a file-id that isn't open; the scratch pad entries are removed
        // either way.
        ProcessableFile file = FileManager.getDefault().close(fileUUID);
        int count = ScratchPadManager.getDefault().removeAll(connectionId, fileUUID);

        Logger.getLogger(FileCommand.class.getName()).log(Level.FINER, "Removed {0} open resources for file {1}", new Object[]
        {
            count, file != null ? file.getName() : fileUUID
        });

        if (file != null)
        {
            Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Closed file {0}", file.getName());
        }
        else
        {
            Logger.getLogger(FileCommand.class.getName()).log(Level.WARNING, "File with ID {0} not opened", fileUUID);
        }
        return new Element("file");
    }

    @SuppressWarnings("unchecked")
    private Transportable registerTransportable(ProcessableFile file, Element e)
    {
        // Records travel as an ArrayList, holding either byte arrays or value arrays.
        Transportable<ArrayList> t = TransportableFactory.createTransportable(e, ArrayList.class);
        ScratchPadManager.getDefault().put(connectionId, file.getUUID(), t);
        return t;
    }

    private Transportable getTransportable(UUID uuid)
    {
        return ScratchPadManager.getDefault().get(connectionId, uuid, Transportable.class);
    }

    private UUID getUUID(Element root)
    {
        String id = root.getAttributeValue("file-id");
        // fromString throws IllegalArgumentException for a malformed id, and NullPointerException
        // when file-id is missing.
        return UUID.fromString(id);
    }


    private Element executeIdcams(Element root) throws IOException
    {
        int rc = 0;
        String command = root.getText();
        String output = null;

        try
        {
            // Commands starting with ALLOC or FREE, in any case and after leading blanks, go to
            // BPXWDYN. They leave rc at 0 and output null, so the result then has no text.
            if (command.trim().toUpperCase().startsWith("ALLOC")
                || command.trim().toUpperCase().startsWith("FREE"))
            {
                Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Execute BPXWDYN command: {0}", command);
                ZFile.bpxwdyn(command);
            }
            else
            {
                Logger.getLogger(FileCommand.class.getName()).log(Level.FINE, "Execute IDCAMS command: {0}", command);
                AccessMethodServices ams = new AccessMethodServices();

                // IDCAMS receives the command one line per input line.
                for (String split : command.split("\n"))
                {
                    ams.addInputLine(split);
                }
                rc = ams.execute();
                output = ams.getOutputLines();
            }
        }
        catch (RcException ex)
        {
            Logger.getLogger(FileCommand.class.getName()).log(Level.INFO, "Unable to execute \"{0}\", RC = {1}, message = {2}", new Object[]
            {
                command, ex.getRc(), ex.getMessage()
            });
            // Only the message is carried over; the return code appears only in the log.
            throw new IOException(ex.getMessage());
        }
        Element result = new Element("result");
        result.setAttribute("rc", String.valueOf(rc));
        if (output != null)
        {
            List<String> lines = new LinkedList<>();
            for (String split : output.split("\n"))
            {
                // Output lines are trimmed and blank ones dropped, so " A \n\n B " becomes A and B
                // on two lines.
                split = split.trim();
                if(!split.isEmpty())
                {
                    lines.add(split);
                }
            }
            output = StringUtils.join(lines, "\n");
            result.setText(output);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Element writeRecord(Element root) throws IOException, SQLException
    {
        UUID fileUUID = getUUID(root);
        ProcessableFile file = FileManager.getDefault().get(fileUUID);
        Transportable t = getTransportable(fileUUID);
        // The text is deserialized with the transport stored at OPEN into a list of byte arrays.
        ArrayList<byte[]> data = (ArrayList<byte[]>)t.deserialize(root.getText());
        // Writes the first record of the list using its full array length.
        file.writeRecord(data.get(0), data.get(0).length);
        return new Element("result");
    }
}
