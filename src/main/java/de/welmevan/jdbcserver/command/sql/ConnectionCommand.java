/*
 * Handles the "connection" requests a client sends, picking the work from the root element's
 * "action" attribute. OPEN stores a serializer under a new connection UUID. PREPARE parses SQL,
 * checks permissions and stores per-statement state under a new statement UUID: the parsed
 * statement, a prepared context, parameter data and a file cursor. CLOSE removes whatever was
 * stored under a given UUID. All of this state sits in ScratchPadManager, keyed by connectionId
 * plus the UUID returned to the client, so later requests, such as result-set fetches, must send
 * those UUIDs back.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.ScratchPadManager;
import de.welmevan.jdbcserver.command.AbstractServerCommand;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.command.file.FileCommand;
import de.welmevan.jdbcserver.cursor.FileCursor;
import de.welmevan.jdbcserver.cursor.IndexFileCursor;
import de.welmevan.jdbcserver.evaluation.AbstractParameterMarkerVisitor;
import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.evaluation.InsertParameterMarkerVisitor;
import de.welmevan.jdbcserver.evaluation.SelectParameterMarkerVisitor;
import de.welmevan.jdbcserver.evaluation.UpdateParameterMarkerVisitor;
import de.welmevan.jdbcserver.file.FileManager;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.index.IndexUtils;
import de.welmevan.jdbcserver.jdbccomm.ConnectionAction;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablePermission;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;
import de.welmevan.jdbcserver.jdbccomm.transport.TransportableFactory;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;
import de.welmevan.jdbcserver.jdbccommons.FileType;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

public class ConnectionCommand extends AbstractServerCommand {

    public ConnectionCommand(UniqueConnectionIdentifier connectionId, Document doc) {
        super(connectionId, doc);
    }

    @Override
    public Element execute() throws Exception {
        Element root = doc.getRootElement();
        // An unknown or absent action name fails inside valueOf before the switch runs, so the
        // default branch only catches enum constants that have no handler here.
        ConnectionAction action = ConnectionAction.valueOf(root.getAttributeValue("action"));
        switch (action) {
            case OPEN:
                return open(root);
            case CLOSE:
                return close(root);
            case PREPARE:
                return prepareStatement(root);
            default:
                throw new RuntimeException("Unsupported connection action: " + action);
        }
    }

    /**
     * Builds a serializer from the request and files it under a random connection UUID.
     * ResultSetCommand later looks it up with that UUID as a Transportable to pack fetched rows.
     */
    @SuppressWarnings("unchecked")
    protected Element open(Element root) throws IOException, UnsupportedEncodingException {
        UUID connectionUUID = UUID.randomUUID();
        Transportable<ArrayList> transportable = TransportableFactory.createTransportable(root, ArrayList.class);
        ScratchPadManager.getDefault().put(connectionId, connectionUUID, transportable);
        return new Element("connection").setAttribute("uuid", connectionUUID.toString());
    }

    /**
     * The statement UUID is the key for every object stored during preparation, and the client
     * uses it to reach them. Several objects go under the same UUID, and readers pick one by
     * class. Only INSERT, DELETE and UPDATE open a file and a cursor here. A SELECT gets only
     * parsing, a permission check and the parameter-marker reply.
     */
    private Element prepareStatement(Element root) throws IOException, SQLException {
        UUID statementUUID = UUID.randomUUID();
        String sql = root.getChild("sql").getText();

        StatementInformation si = new ParserUtils().parseSQL(sql);
        Logger.getLogger(ConnectionCommand.class.getName()).log(Level.FINER, "parse SQL: {0}", new Object[]{sql});
        // The parsed statement is stored first, so it is already under the UUID when any later
        // check throws.
        ScratchPadManager.getDefault().put(connectionId, statementUUID, si);


        SQLParserParser.DeleteStatementContext deleteStatement = si.getStatementContext().deleteStatement();
        SQLParserParser.UpdateStatementContext updateStatement = si.getStatementContext().updateStatement();
        SQLParserParser.InsertStatementContext insertStatement = si.getStatementContext().insertStatement();
        SQLParserParser.SelectStatementContext selectStatement = si.getStatementContext().selectStatement();
        // Marks the statements that need the table file opened for writing. SELECT is left out.
        boolean isApplicableStatement = deleteStatement != null || updateStatement != null || insertStatement != null;
        TableDefinition tableDefinition = null;
        // The catalog is consulted only when the parser found both a schema and a table name;
        // otherwise tableDefinition stays null.
        if (si.getTableName() != null && si.getTableSchema() != null) {
            tableDefinition = CatalogManager.getDefault().getTableDefinition(si.getTableSchema(), si.getTableName());
        }
        // Each statement kind gets its matching permission check before its prepared context is
        // built and stored.
        if (insertStatement != null) {
            PermissionManager.getDefault().checkPermission(tableDefinition, user, TablePermission.Action.INSERT);
            ScratchPadManager.getDefault().put(connectionId, statementUUID, new PreparedInsertContext(si));
        } else if (deleteStatement != null) {
            PermissionManager.getDefault().checkPermission(tableDefinition, user, TablePermission.Action.DELETE);
            ScratchPadManager.getDefault().put(connectionId, statementUUID, new PreparedDeleteContext(si));
        } else if (updateStatement != null) {
            PermissionManager.getDefault().checkPermission(tableDefinition, user, TablePermission.Action.UPDATE);
            ScratchPadManager.getDefault().put(connectionId, statementUUID, new PreparedUpdateContext(si));
        } else if (selectStatement != null) {
            PermissionManager.getDefault().checkPermission(tableDefinition, user, TablePermission.Action.SELECT);
        }

        // The schema name is compared case-insensitively. Any INSERT, DELETE or UPDATE on it fails
        // with SQLState 42832 and vendor code -607, while SELECT passes.
        if (tableDefinition != null && tableDefinition.getSchema().equalsIgnoreCase("SYSUBS")) {
            if (insertStatement != null) {
                throw new SQLException("Operation INSERT is not defined for directory tables", "42832", -607);
            }
            if (deleteStatement != null) {
                throw new SQLException("Operation DELETE is not defined for directory tables", "42832", -607);
            }
            if (updateStatement != null) {
                throw new SQLException("Operation UPDATE is not defined for directory tables", "42832", -607);
            }
        }

        if (isApplicableStatement) {
            if (insertStatement != null && tableDefinition != null) {
                // With an explicit column list, the value count must equal the list length, and
                // every named column must exist. For example, INSERT INTO T (A,B) VALUES (1)
                // reports 1 value against 2 columns (SQLState 42802, code -117).
                if (!insertStatement.identifier().isEmpty()) {
                    if (insertStatement.identifier().size() != insertStatement.sum().size()) {
                        throw new SQLException(String.format("The number of values in the INSERT statement (%d) does not match the number of columns (%d).", insertStatement.sum().size(), insertStatement.identifier().size()), "42802", -117);
                    }
                    for (SQLParserParser.IdentifierContext column : insertStatement.identifier()) {
                        if (tableDefinition.indexOfColumn(column.value) == -1) {
                            throw new SQLException(String.format("%s is not a column of table %s.%s", column.value, tableDefinition.getSchema(), tableDefinition.getName()), "42703", -205);
                        }
                    }
                } else {
                    // Without a column list, the values must cover every table column in order. A
                    // table with 3 columns therefore needs exactly 3 values.
                    if (tableDefinition.getColumns().size() != insertStatement.sum().size()) {
                        throw new SQLException(String.format("The number of values in the INSERT statement (%d) does not match the number of columns (%d).", insertStatement.sum().size(), tableDefinition.getColumns().size()), "42802", -117);
                    }
                }
            }
            /* Open the underlying file */
            TablespaceDefinition tablespace = CatalogManager.getDefault().getTablespace(tableDefinition.getTablespaceName());
            TablespaceLayout layout = tablespace.getLayout();
            String fileName = layout.getFileName();
            ProcessableFile file;
            // The tablespace type alone chooses between a VSAM KSDS file and a CSV file, and both
            // are opened with the same mode string.
            if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
                file = FileManager.getDefault().open(fileName, "a+b,type=record", FileType.VSAM_KSDS, tablespace, tableDefinition);
            } else {
                file = FileManager.getDefault().open(fileName, "a+b,type=record", FileType.PLAINTEXT_CSV, tablespace, tableDefinition);
            }
            // Holds the parameter values for this statement, found again by the statement UUID and
            // its class.
            ParameterValueData parameterValueData = new ParameterValueData();
            ScratchPadManager.getDefault().put(connectionId, statementUUID, parameterValueData);


            /* create the reading data structure */
            FileCursor cursor = null;


            // An IndexFileCursor is used when the layout and statement allow index access;
            // otherwise a FileCursor walks the whole file.
            Boolean indexAccessPossible = new IndexUtils().isIndexAccessPossible(layout, si);
            if (indexAccessPossible) {
                cursor = new IndexFileCursor(tablespace, tableDefinition, file, si);
            } else {
                cursor = new FileCursor(tablespace, tableDefinition, file);
            }
            // The cursor is stored before the read-only check, so it is already registered under
            // the statement UUID when that check throws.
            ScratchPadManager.getDefault().put(connectionId, statementUUID, cursor);
            if (cursor.isReadOnly()) {
                throw new SQLException(String.format("Operation is not defined on table %s.%s", si.getTableSchema(), si.getTableName()), "42832", -607);
            }

            // An UPDATE's WHERE filter gets a new evaluator built on the parsed disjunction. A
            // DELETE reuses the evaluator held by its PreparedDeleteContext, fetched back by
            // class. Without a WHERE clause no filter is set.
            if (updateStatement != null && updateStatement.whereClause() != null) {
                cursor.updateFilter(new ExpressionEvaluator<>(tableDefinition, null, updateStatement.whereClause().disjunction()));
            } else if (deleteStatement != null && deleteStatement.whereClause() != null) {
                PreparedDeleteContext ctx = ScratchPadManager.getDefault().get(connectionId, statementUUID, PreparedDeleteContext.class);
                cursor.updateFilter(ctx.getVisitor());
            }
        }

        Logger.getLogger(ConnectionCommand.class.getName()).log(Level.FINER, "Statement has been parsed: {0}", new Object[]{sql});
        Element result = new Element("statement").setAttribute("uuid", statementUUID.toString());
        // Parameter-marker metadata is only produced when the table is known, and it is omitted
        // when the statement has no markers.
        if (tableDefinition != null) {
            TableDefinition parameterMarkerDefinition  = createParameterMarkerDefinition(si.getStatementContext(), tableDefinition);
            if (parameterMarkerDefinition != null) {
                Element parameterMarkerElement = new Element("parameter-markers");
                parameterMarkerElement.addContent(ClientSerializer.toXML(parameterMarkerDefinition));
                result.addContent(parameterMarkerElement);
            }
        }
        return result;
    }

    /**
     * Picks a visitor by statement kind, with DELETE sharing the SELECT visitor. It returns null
     * for any other statement or when no markers are found. Otherwise it returns a table with the
     * referenced schema and name whose columns are the marker columns, in the order the visitor
     * lists them.
     */
    private TableDefinition createParameterMarkerDefinition(SQLParserParser.StatementContext ctx, TableDefinition referencedTable) {
        AbstractParameterMarkerVisitor visitor = null;
        if (ctx.selectStatement() != null || ctx.deleteStatement() != null) {
            visitor = new SelectParameterMarkerVisitor(referencedTable);
        } else if (ctx.insertStatement() != null) {
            visitor = new InsertParameterMarkerVisitor(referencedTable);
        } else if (ctx.updateStatement() != null) {
            visitor = new UpdateParameterMarkerVisitor(referencedTable);
        }
        if (visitor == null) {
            return null;
        }
        visitor.visitStatement(ctx);
        List<ColumnDefinition> columns = visitor.getParameterMarkerColumns();
        if (columns.isEmpty()) {
            return null;
        }
        TableDefinition tableDefinition = new TableDefinition(referencedTable.getSchema(), referencedTable.getName());
        for (ColumnDefinition columnDefinition : columns) {
            tableDefinition.getColumns().add(columnDefinition);
        }
        return tableDefinition;
    }

    /**
     * Removes every object stored for this connectionId under the given UUID. The reply is an
     * empty "connection" element whatever the count.
     */
    private Element close(Element root) {
        /*
         * Close a connection by cleaning up its resources
         */
        UUID connectionUUID = UUID.fromString(root.getAttributeValue("uuid"));
        int count = ScratchPadManager.getDefault().removeAll(connectionId, connectionUUID);
        Logger.getLogger(FileCommand.class.getName()).log(Level.FINER, "Closed connection {0} and removed {1} open resources", new Object[]{connectionUUID.toString(), count});
        return new Element("connection");
    }
}
