/*
 * Handles a client's statement request, held as an XML document, by reading its action attribute
 * and then closing a statement, replacing its queued parameter rows, or executing it. Execution
 * fetches the parsed statement from the scratch pad under the connection and statement UUID. It
 * then branches on the parse tree into tablespace and table DDL, GRANT/REVOKE, ALTER, SELECT, or
 * INSERT, UPDATE and DELETE. The scratch pad is the shared state: statement information, parameter
 * data, cursors and prepared DML contexts must already be stored there under the statement UUID,
 * while SELECT stores a new cursor and record transformer under a fresh result-set UUID that it
 * returns. DML handlers run one pass per queued parameter row and drop the head row after each
 * pass, and every handler answers with a small JDOM element describing the outcome.
 */
package de.welmevan.jdbcserver.command.sql;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import de.welmevan.jdbcserver.CatalogRepository;
import de.welmevan.jdbcserver.RecordTransformer;
import de.welmevan.jdbcserver.ScratchPadManager;
import de.welmevan.jdbcserver.command.AbstractServerCommand;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.cursor.AbstractCursor;
import de.welmevan.jdbcserver.cursor.Cursor;
import de.welmevan.jdbcserver.cursor.FileCursor;
import de.welmevan.jdbcserver.cursor.IndexFileCursor;
import de.welmevan.jdbcserver.cursor.SortedCursor;
import de.welmevan.jdbcserver.cursor.VirtualCursor;
import de.welmevan.jdbcserver.evaluation.ColumnDefinitionVisitor;
import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.file.FileManager;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.index.IndexUtils;
import de.welmevan.jdbcserver.jdbccomm.StatementAction;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.struct.UserPermission;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;
import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.FileType;
import de.welmevan.jdbcserver.jdbccommons.SQLTypes;
import de.welmevan.jdbcserver.jdbccommons.cobol.CobolParser;
import de.welmevan.jdbcserver.jdbccommons.pl1.PL1Utils;
import de.welmevan.jdbcserver.jdbccommons.pl1.PL1declException;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.DatabaseObjectFactory;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import net.sf.cb2xml.sablecc.lexer.LexerException;
import net.sf.cb2xml.sablecc.parser.ParserException;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Server-side counterpart to the 'statement' command. This command handles requests to execute and close statements
 * and to update parameter markers.
 *
 */
public class StatementCommand extends AbstractServerCommand {

    /**
     * Hands the connection identity and request document to the base class; the handlers below
     * read the request from doc, use connectionId as the scratch-pad key, and use the inherited
     * user field for permission checks and as grantor.
     */
    public StatementCommand(UniqueConnectionIdentifier connectionId, Document doc) {
        super(connectionId, doc);
    }

    /**
     * Returns the first character of the text produced by constantToString, so a longer literal is
     * cut to its first character and an empty text makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    private static char constantToChar(SQLParserParser.ConstantContext con) {
        return constantToString(con).charAt(0);
    }

    /**
     * Both accepted branches return the same parsed value's string form; the checks only decide
     * that the constant is a string literal or a number, and any other kind of constant ends in a
     * RuntimeException.
     */
    private static String constantToString(SQLParserParser.ConstantContext con) {
        if (con.StringLiteral() != null) {
            return con.value.toString();
        } else if (con.number() != null) {
            return con.value.toString();
        } else {
            throw new RuntimeException("Unsupported value for constant");
        }
    }

    /**
     * Enum.valueOf turns the action attribute into a StatementAction, so an unknown name throws
     * IllegalArgumentException and a missing attribute throws NullPointerException before any
     * handler runs. The default branch is reached only by enum constants that have no case here.
     */
    @Override
    public Element execute() throws Exception {
        Element root = doc.getRootElement();
        StatementAction action = StatementAction.valueOf(root.getAttributeValue("action"));
        switch (action) {
            case CLOSE:
                return closeStatement(root);
            case EXECUTE:
                return executeStatement(root);
            case UPDATE_PARAMETER:
                return updateParameter(root);
            default:
                throw new RuntimeException("Unsupported statement action: " + action);
        }
    }

    /**
     * Replaces the whole queue of parameter rows for a statement rather than appending to it. The
     * ParameterValueData must already sit in the scratch pad under the statement UUID
     * (processSelectStatement creates one when absent), otherwise a RuntimeException is thrown.
     * The payload in the element text is decoded by the Transportable stored under the connection
     * UUID, so that object must be registered for this connection first.
     */
    private Element updateParameter(Element root) throws IOException {
        UUID statementUUID = UUID.fromString(root.getAttributeValue("uuid"));
        UUID connectionUUID = UUID.fromString(root.getAttributeValue("connection-uuid"));
        ParameterValueData pvd = ScratchPadManager.getDefault().get(connectionId, statementUUID, ParameterValueData.class);
        if (pvd == null) {
            throw new RuntimeException("No parameter marker data provided");
        }
        Transportable t = ScratchPadManager.getDefault().get(connectionId, connectionUUID, Transportable.class);
        // Because of erasure only the List type is checked at runtime here; elements that are not
        // Object arrays fail later, where the rows are read.
        List<Object[]> values = (List<Object[]>) t.deserialize(root.getText());
        // The rows are copied into a new LinkedList before being stored, so the repeated remove(0)
        // of the DML loops works on this copy and not on the list returned by deserialize.
        pvd.setValues(new LinkedList<Object[]>(values));
        Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Updated parameter values {0} for statement {1}", new Object[]{values.size(), statementUUID.toString()});
        return new Element("statement");
    }

    /**
     * Frees a statement's resources: the cursor stored under the statement UUID is closed, then
     * every scratch-pad entry under that UUID is removed. When no cursor is stored the close is
     * skipped and only the removal happens. A SELECT's cursor is stored under its own result-set
     * UUID and is not reached by this lookup.
     */
    private Element closeStatement(Element root) throws IOException {
        UUID statementUUID = UUID.fromString(root.getAttributeValue("uuid"));

        // Be sure to delete (and close) the cursor created first
        Cursor cursor = ScratchPadManager.getDefault().get(connectionId, statementUUID, Cursor.class);
        if (cursor != null) {
            cursor.close();
            Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Closed cursor {0}", cursor.getName());
        }
        // Deletes all resources associated with the given statement
        int count = ScratchPadManager.getDefault().removeAll(connectionId, statementUUID);
        // The number of removed entries is only logged; the reply is the same empty statement
        // element in every case.
        Logger.getLogger(StatementCommand.class.getName()).log(Level.FINER, "Removed all ({0}) resources for statement {1}", new Object[]{count, statementUUID.toString()});
        return new Element("statement");
    }

    /**
     * Picks the handler by testing which child of the parsed statement is present: CREATE first,
     * then DROP, DELETE, INSERT, SELECT, UPDATE, GRANT and the two ALTER forms. The
     * StatementInformation must be in the scratch pad under the statement UUID, since it is used
     * without a null check. DML handlers receive only the UUID and load their prepared context and
     * cursor themselves, while SELECT, GRANT and ALTER work from the statement information.
     */
    private Element executeStatement(Element element) throws IOException, SQLException, JDOMException {
        UUID statementUUID = UUID.fromString(element.getAttributeValue("uuid"));
        StatementInformation statementInformation = ScratchPadManager.getDefault().get(connectionId, statementUUID, StatementInformation.class);
        SQLParserParser.StatementContext statementContext = statementInformation.getStatementContext();
        // CREATE and DROP each handle a table and a tablespace form; any other form ends in a
        // RuntimeException naming the statement kind.
        if (null != statementContext.createStatement()) {
            SQLParserParser.CreateStatementContext createStatement = statementContext.createStatement();
            if (null != createStatement.createTable()) {
                return createTableStatement(createStatement.createTable());
            } else if (null != createStatement.createTablespace()) {
                return createTablespaceStatement(createStatement.createTablespace());
            } else {
                throw new RuntimeException("Unsupported CREATE statement type");
            }
        } else if (null != statementContext.dropStatement()) {
            SQLParserParser.DropStatementContext dropStatement = statementContext.dropStatement();
            if (null != dropStatement.dropTable()) {
                return dropTableStatement(dropStatement.dropTable());
            } else if (null != dropStatement.dropTablespace()) {
                return dropTablespaceStatement(dropStatement.dropTablespace());
            } else {
                throw new RuntimeException("Unsupported DROP statement type");
            }
        } else if (null != statementContext.deleteStatement()) {
            return processDeleteStatement(statementUUID);
        } else if (null != statementContext.insertStatement()) {
            return processInsertStatement(statementUUID);
        } else if (null != statementContext.selectStatement()) {
            return processSelectStatement(statementInformation, statementUUID);
        } else if (null != statementContext.updateStatement()) {
            return processUpdateStatement(statementUUID);
        } else if (null != statementContext.grantStatement()) {
            return processGrantStatement(statementInformation);
        } else if (null != statementContext.alterTable()) {
            return processAlterTableStatement(statementInformation);
        } else if (null != statementContext.alterTablespace()) {
            return processAlterTablespaceStatement(statementInformation);
        } else {
            throw new RuntimeException("Unsupported statement " + statementContext.toString());
        }
    }

    /**
     * Builds a cursor for the query and registers it, with a RecordTransformer, under a new random
     * result-set UUID, so each execution of the same statement yields a separate result set while
     * the parameter data stays keyed by the statement. The reply carries that UUID and the column
     * metadata for the select list. Catalog tables in SYSUBS get a virtual cursor from
     * CatalogRepository; other tables open their tablespace's file and get an index, plain file,
     * virtual or sorted cursor.
     */
    private Element processSelectStatement(StatementInformation statementInformation, UUID statementUUID) throws SQLException, IOException {
        UUID resultSetUUID = UUID.randomUUID();
        Cursor cursor = null;
        String tableName = statementInformation.getTableName();
        String schema = statementInformation.getTableSchema();
        TableDefinition tableDefinition = statementInformation.getTable();

        // a re-run keeps the statement's parameter data, which UPDATE_PARAMETER fills
        ParameterValueData parameterValueData = ScratchPadManager.getDefault().get(connectionId, statementUUID, ParameterValueData.class);
        if (parameterValueData == null) {
            parameterValueData = new ParameterValueData();
            ScratchPadManager.getDefault().put(connectionId, statementUUID, parameterValueData);
        }
        // The WHERE evaluator is built over the table definition and the statement's
        // ParameterValueData; without a WHERE clause ee stays null and no filter is set on the
        // cursor.
        ExpressionEvaluator<Boolean> ee = null;
        if (null != statementInformation.getWhereCondition()) {
            ee = new ExpressionEvaluator<>(tableDefinition, parameterValueData, statementInformation.getWhereCondition());
        }

        // SYSUBS is compared case-insensitively, so any spelling of the catalog schema is served
        // by CatalogRepository and no tablespace file is opened.
        if (schema.equalsIgnoreCase("SYSUBS")) {
            cursor = CatalogRepository.createVirtualCursor(tableDefinition, tableName, ee);
        } else {
            // Other tables are read through the file named in the layout of the tablespace the
            // table belongs to.
            TablespaceDefinition tablespace = CatalogManager.getDefault().getTablespace(tableDefinition.getTablespaceName());
            SQLParserParser.SelectStatementContext selectStatement = statementInformation.getStatementContext().selectStatement();
            SQLParserParser.WhereClauseContext whereClauseCtx = selectStatement.whereClause();
            SQLParserParser.OrderByClauseContext orderByClauseCtx = selectStatement.orderByClause();
            String fileName = tablespace.getLayout().getFileName();
            Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Opening file {0}", fileName);
            ProcessableFile file;
            // VSAM tablespaces open as key-sequenced datasets and CSV ones as plain-text CSV, both
            // in read-only binary record mode; any other tablespace type is rejected with a
            // RuntimeException.
            switch (tablespace.getTablespaceType()) {
                case VSAM:
                    file = FileManager.getDefault().open(
                            fileName,
                            "rb,type=record",
                            FileType.VSAM_KSDS,
                            tablespace,
                            tableDefinition);
                    break;
                case CSV:
                    file = FileManager.getDefault().open(
                            fileName,
                            "rb,type=record",
                            FileType.PLAINTEXT_CSV,
                            tablespace,
                            tableDefinition);
                    break;
                default:
                    throw new RuntimeException("Invalid file type " + tablespace.getTablespaceType().toString());
            }

            // decide if access should be done via VSAM index, DFSORT access or directly
            if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
                IndexUtils indexUtils = new IndexUtils();
                Boolean indexUsagePossible = indexUtils.isIndexAccessPossible(tablespace.getLayout(),
                        statementInformation);
                Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Check for index usage for query was {0}",
                        ((indexUsagePossible == false) ? " not successful" : " successful"));

                // only in case the index cannot be used the record count needs to be compared against the threshold
                boolean thresholdExceeded = true;
                // recordCount stays 0 when the index is usable, because getRecordCount is only
                // called on the non-index path.
                int recordCount = 0;
                if (indexUsagePossible == false) {
                    recordCount = file.getRecordCount();
                    Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Record count of {0} is {1}", new Object[]{tablespace.getLayout().getFileName(), recordCount});

                    if (-1 != tablespace.getMinThreshold()) {
                        thresholdExceeded = recordCount > tablespace.getMinThreshold();
                    }
                }

                // A record count of -1 from the file makes the query run on a VirtualCursor built
                // only from the table definition, without the opened file; this test can only
                // match on the non-index path, as recordCount is otherwise 0.
                if (recordCount == -1) {
                    cursor = new VirtualCursor(tableDefinition);
                } else if (indexUsagePossible == true) {
                    cursor = new IndexFileCursor(tablespace, tableDefinition, file, statementInformation);
                } else if (orderByClauseCtx == null
                        && selectStatement.DISTINCT() == null
                        && (
                                whereClauseCtx == null
                                || !tablespace.isUseDfsortAccess()
                                || !thresholdExceeded
                           )) {
                    if (orderByClauseCtx != null) {
                        throw new SQLException("ORDER BY is only possible if DFSORT access is allowed", "42612", -84);
                    }
                    // A plain sequential FileCursor is used when the query has no ORDER BY and no
                    // DISTINCT and at least one of these holds: no WHERE clause, DFSORT access off
                    // for the tablespace, or a record count not above the threshold. Any ORDER BY
                    // or DISTINCT therefore leads to the SortedCursor, whatever the DFSORT
                    // setting.
                    cursor = new FileCursor(tablespace, tableDefinition, file);
                } else {
                    // the sorted cursor gets the file's record length information
                    cursor = new SortedCursor(tablespace.getLayout(), tableDefinition, statementInformation,
                            recordCount, file.getMaximumRecordLength(), file.isVariableLength());
                    // the opened file is no longer needed here
                    FileManager.getDefault().close(file.getUUID());
                }
            } else {
                // In this method CSV tablespaces are always read through a FileCursor, so the
                // index, threshold and DFSORT choices apply only to VSAM.
                cursor = new FileCursor(tablespace, tableDefinition, file);
            }
        }

        // The filter and row limit are set after the cursor is chosen, so they hold for every
        // cursor kind, including the catalog's virtual cursor, which also received ee when it was
        // built.
        if (ee != null) {
            cursor.updateFilter(ee);
        }
        // A negative maximum skips the call and leaves the cursor's own setting; zero and positive
        // values are passed on, so -1 sets nothing and 50 passes 50.
        if (statementInformation.getMaxRowsToFetch() >= 0) {
            cursor.setMaxRowsToFetch(statementInformation.getMaxRowsToFetch());
        }
        // Cursor and transformer share the result-set UUID; a later scratch-pad lookup tells them
        // apart by the class it asks for.
        ScratchPadManager.getDefault().put(connectionId, resultSetUUID, cursor);
        ScratchPadManager.getDefault().put(connectionId, resultSetUUID, new RecordTransformer(statementInformation, tableDefinition));
        Element result = new Element("statement");
        result.setAttribute("uuid", resultSetUUID.toString());
        // The column metadata sent back follows the select list, not the full table, unless the
        // query uses SELECT *.
        result.addContent(ClientSerializer.toXML(adaptTableDefinitionForSelect(tableDefinition, statementInformation)));
        return result;
    }

    /**
     * For SELECT * the table definition is returned as it is, the same object. Otherwise a new
     * definition with the same schema and name gets one column per select-list entry, in
     * select-list order. The i-th entry is paired with the i-th entry of the referenced column
     * list for its name, so both lists must line up index by index and the second must be at least
     * as long. An AS label, when present, becomes the column's label while its name stays the
     * referenced column's name.
     */
    private TableDefinition adaptTableDefinitionForSelect(TableDefinition td, StatementInformation statementInformation) throws SQLException {
        if (statementInformation.getStatementContext().selectStatement().STAR() != null) {
            return td;
        }
        TableDefinition tableDefinition = new TableDefinition(td.getSchema(), td.getName());
        List<SQLParserParser.ColRefContext> list = statementInformation.getStatementContext().selectStatement().colRef();
        for (int i = 0; i < list.size(); i++) {
            SQLParserParser.ColRefContext colRef = list.get(i);
            String columnName = statementInformation.getReferencedColumnList().get(i).getName();
            ColumnDefinitionVisitor cdv = new ColumnDefinitionVisitor(td, columnName);
            ColumnDefinition cd = cdv.getColumnDefinitionFor(colRef);
            cd.setName(columnName);
            if (colRef.label() != null) {
                cd.setLabel(colRef.label().identifier().value);
            }
            tableDefinition.getColumns().add(cd);
        }
        return tableDefinition;
    }

    /**
     * Creates and stores a new tablespace.
     *
     * @param ctx The parsed CREATE TABLESPACE statement
     * @return The result element carrying the name of the newly created tablespace
     */
    private Element createTablespaceStatement(SQLParserParser.CreateTablespaceContext ctx) throws IOException, SQLException {
        // The file name is taken as written in the statement; on z/OS a dataset name is uppercased
        // further down before it is stored.
        String fileName = ctx.fileName().fileNameStr;
        // The log reports the type VSAM whenever the CSV keyword is absent.
        Logger.getLogger(StatementCommand.class.getName()).log(Level.INFO, "Processing CREATE TABLESPACE statement, type {0}, tablespace name {1}, file name {2}",
                new Object[]{ctx.CSV() == null ? "VSAM" : "CSV",
                    ctx.identifier() == null ? null : ctx.identifier().value.toUpperCase(), // tablespaceName
                    fileName});

        // The CREATE_TABLESPACE permission is checked before the definition is built or any file
        // is probed.
        PermissionManager.getDefault().checkPermission(user, UserPermission.Action.CREATE_TABLESPACE);
        TablespaceDefinition tablespaceDefinition = DatabaseObjectFactory.create(ctx, this.user);

        if (null != ctx.tablespaceDescriptionClause()) {
            String descriptionFile = ctx.tablespaceDescriptionClause().fileName().fileNameStr;
            // first try dataset, then DD and then as file
            if (CommonUtils.isZos() && !ZFile.exists(String.format("//'%s'", descriptionFile)) && !ZFile.ddExists(descriptionFile) && !new File(descriptionFile).exists()) {
                throw new SQLException("Failed to open descriptor file " + descriptionFile, "57011", -904);
            }
        }
        // On z/OS a name without a leading separator is a dataset name and is uppercased, while
        // path names keep their case. Example: my.data becomes MY.DATA, and /u/data.csv stays as
        // it is.
        if (CommonUtils.isZos() && !fileName.startsWith(File.separator)) {
            fileName = fileName.toUpperCase();
        }
        // On z/OS a CSV tablespace on a path may point at a missing file, which is only logged,
        // while a CSV dataset and any non-CSV name must exist as a dataset. Off z/OS a missing CSV
        // file is likewise only logged and any other type needs an existing file. Each failure is
        // reported as SQLSTATE 57011 with code -904.
        if (CommonUtils.isZos()) {
            if (tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
                if (fileName.startsWith(File.separator)) {
                    if (!Files.exists(new File(fileName).toPath())) {
                        Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE,
                                "CSV file {0} associated with tablespace {1} does not exist, will be created", new Object[]{fileName, tablespaceDefinition.getName()});
                    }
                } else if (!ZFile.exists(String.format("//'%s'", fileName))) {
                    throw new SQLException("Failed to open CSV input dataset " + fileName, "57011", -904);
                }
            } else {
                if (!ZFile.exists(String.format("//'%s'", fileName))) {
                    throw new SQLException("Failed to open input dataset " + fileName, "57011", -904);
                }
            }
        } else if (tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
            if (!Files.exists(new File(fileName).toPath())) {
                Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE,
                        "CSV file {0} associated with tablespace {1} does not exist, will be created", new Object[]{fileName, tablespaceDefinition.getName()});
            }
        } else if (!new File(fileName).exists()) {
            throw new SQLException("Failed to open input file " + new File(fileName).getAbsolutePath(), "57011", -904);
        } else {
            if (!Files.exists(new File(fileName).toPath())) {
                Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE,
                        "CSV file {0} associated with tablespace {1} does not exist, will be created", new Object[]{fileName, tablespaceDefinition.getName()});
            }
        }
        // The layout comes from a COBOL copybook or a PL/I declaration when a description clause
        // is given, and otherwise from the layout the factory already built for the definition.
        TablespaceLayout descriptor = null;
        if (ctx.tablespaceDescriptionClause() != null) {
            if (ctx.tablespaceDescriptionClause().COBOL() != null) {
                descriptor = readCobolStructure(ctx.tablespaceDescriptionClause());
            } else if (ctx.tablespaceDescriptionClause().PL1() != null) {
                descriptor = readPl1Structure(ctx.tablespaceDescriptionClause());
            } else {
                throw new RuntimeException("Unsupported language for create tablespace");
            }
        } else {
            descriptor = tablespaceDefinition.getLayout();
        }

        SQLParserParser.EncodingSpecContext encodingSpecContext = ctx.fileName().encodingSpec();
        // The encoding name is the literal with surrounding single quotes stripped, and an
        // unsupported charset is reported as SQLSTATE 22522 with code -189. The STRICT flag is
        // only set when an encoding clause is present, so without one the definition keeps what
        // the factory set.
        if (encodingSpecContext != null) {
            String encodingName = StringUtils.strip(encodingSpecContext.StringLiteral().getText(), "'");
            try {
                descriptor.setDefaultStringEncoding(encodingName);
            } catch (UnsupportedCharsetException ex) {
                throw new SQLException(String.format("The encoding %s is invalid", encodingName), "22522", -189);
            }
            tablespaceDefinition.setStrictEncoding(encodingSpecContext.STRICT() != null);
        }

        // The layout is attached first and then given the file name from the statement, possibly
        // uppercased, which replaces any file name the parsed structure or factory layout carried.
        tablespaceDefinition.setLayout(descriptor);
        descriptor.setFileName(fileName);

        // The reply reports the name returned by the catalog rather than the identifier in the
        // statement, which may be absent, as the null case in the log above shows.
        String newName = CatalogManager.getDefault().createTablespace(tablespaceDefinition);
        Element result = new Element("create");
        result.setAttribute("type", "tablespace");
        result.setAttribute("name", newName);
        return result;
    }

    /**
     * Reads a PL/I declaration from the description file and parses it into the start section of a
     * new layout, leaving file name and encoding for the caller to set. On z/OS dataset names are
     * uppercased as in createTablespaceStatement. Parse errors are reported as SQL syntax errors
     * with SQLSTATE 42601 and code -104.
     */
    private TablespaceLayout readPl1Structure(SQLParserParser.TablespaceDescriptionClauseContext ctx) throws IOException, SQLException {
        String descriptionFile = CommonUtils.isZos() && !ctx.fileName().fileNameStr.startsWith(File.separator) ? ctx.fileName().fileNameStr.toUpperCase() : ctx.fileName().fileNameStr;
        List<String> lines = readMemberContent(ctx.fileName().encodingSpec(), descriptionFile);
        Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Read PL1 declaration: {0}", StringUtils.join(lines, "\n"));

        try {
            Section startSection = PL1Utils.getInstance().parseItems(lines);
            TablespaceLayout descriptor = new TablespaceLayout();
            descriptor.setStartSection(startSection);
            return descriptor;
        } catch (PL1declException e) {
            throw new SQLException("Failed to parse PL/1 structure: " + e.getMessage(), "42601", -104);
        }

    }

    /**
     * Reads a COBOL copybook, cleans each line and hands the text, with a newline after each line,
     * to CobolParser. Each line first loses a trailing eight-digit sequence number, then has every
     * REPLACING pair applied in clause order, so a later pair sees the output of an earlier one.
     * Parser, lexer and JAXB failures are logged and turned into SQLSTATE 42601 with code -104.
     */
    private TablespaceLayout readCobolStructure(SQLParserParser.TablespaceDescriptionClauseContext ctx) throws IOException, ZFileException, SQLException {
        String descriptionFile = CommonUtils.isZos() && !ctx.fileName().fileNameStr.startsWith(File.separator) ? ctx.fileName().fileNameStr.toUpperCase() : ctx.fileName().fileNameStr;
        List<String> lines = readMemberContent(ctx.fileName().encodingSpec(), descriptionFile);
        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            // strip trailing line numbering of copy books
            if (line.length() > 8) {
                boolean isLineNumbering = true;
                for (int i = line.length() - 8; i < line.length(); i++) {
                    if (!Character.isDigit(line.charAt(i))) {
                        isLineNumbering = false;
                    }
                }
                if (isLineNumbering) {
                    line = line.substring(0, line.length() - 8);
                }
            }
            // if any replacement modifiers are set, replace those tokens before parsing
            for (SQLParserParser.ReplacingClauseContext replacingClause : ctx.replacingClause()) {
                // StringUtils.strip removes every leading and trailing single quote. A search text
                // that starts or ends with a colon is matched bare, so ':TAG:' replaces :TAG: in
                // the source; any other search text is matched with its quotes, so 'ABC' replaces
                // only the five characters 'ABC'. The replacement text is used without its quotes.
                String unescaped = StringUtils.strip(replacingClause.StringLiteral(0).getText(), "'");
                String searchStr = unescaped;
                if (!unescaped.startsWith(":") && !unescaped.endsWith(":")) {
                    // search strings without colons are matched including their quotes
                    searchStr = replacingClause.StringLiteral(0).getText();
                }
                String replaceStr = StringUtils.strip(replacingClause.StringLiteral(1).getText(), "'");
                line = StringUtils.replace(line, searchStr, replaceStr);
            }
            // and append the line again
            content.append(line).append("\n");
        }
        // Logs each pair once, using the stripped search text even where the quoted form was
        // matched above.
        for (SQLParserParser.ReplacingClauseContext replacingClause : ctx.replacingClause()) {
            String searchStr = StringUtils.strip(replacingClause.StringLiteral(0).getText(), "'");
            String replaceStr = StringUtils.strip(replacingClause.StringLiteral(1).getText(), "'");
            Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Replaced {0} by {1}", new Object[]{searchStr, replaceStr});
        }
        try {
            TablespaceLayout descriptor = new CobolParser().parse(content.toString(), false);
            Logger.getLogger(DatabaseObjectFactory.class.getName()).log(Level.FINE, "Read and parsed cobol copybook {0}", descriptionFile);
            return descriptor;
        } catch (ParserException | JAXBException | LexerException ex) {
            // The parse failure is logged at FINE with its stack before it is mapped to the SQL
            // error.
            Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, null, ex);
            throw new SQLException("Failed to parse copy book: " + ex.getMessage(), "42601", -104);
        }
    }

    /**
     * Reads all lines of a description file in the charset named by the encoding spec, or the
     * platform default when none is given; an unknown charset name makes Charset.forName throw. On
     * z/OS the name is tried first as a quoted fully qualified dataset and then as a DD name, and
     * if neither exists a RuntimeException, not an SQLException, is thrown. Elsewhere the name is
     * read as a plain file.
     */
    private List<String> readMemberContent(SQLParserParser.EncodingSpecContext encoding, String descriptionFile) throws IOException {
        List<String> lines = null;
        Charset charset = encoding != null ? Charset.forName(StringUtils.strip(encoding.StringLiteral().getText(), "'")) : Charset.defaultCharset();
        Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Reading description file {0} with encoding {1}", new Object[]{descriptionFile, charset.toString()});
        if (CommonUtils.isZos()) {
            ZFile zfile = null;
            String fileName = String.format("//'%s'", descriptionFile);
            if (ZFile.exists(fileName)) {
                zfile = new ZFile(fileName, "r");
            } else if (ZFile.ddExists(descriptionFile)) {
                zfile = new ZFile("//DD:" + descriptionFile, "r");
            } else {
                throw new RuntimeException("File " + descriptionFile + " does not exist");
            }
            // try-with-resources closes the input stream after reading, also when reading fails.
            try (InputStream in = zfile.getInputStream()) {
                lines = IOUtils.readLines(in, charset);
            }
        } else {
            lines = FileUtils.readLines(new File(descriptionFile), charset);
        }
        return lines;
    }

    /**
     * Derives primary-key columns from the VSAM key's start offset and length against the layout's
     * fields and applies them to the table definition. The builder takes the start offset before
     * the length, the reverse of this method's parameter order.
     */
    private void addPrimaryKey(TablespaceLayout layout, TableDefinition tableDefinition, int keylength, int keystart) {
        ImplicitPrimaryKeyBuilder builder = new VSAMImplicitPrimaryKeyBuilder();
        List<Pair<ColumnDefinition, Field>> primaryKeyColumns = builder.buildImplicitPrimaryKey(tableDefinition, keystart, keylength, layout);
        builder.applyPrimaryKey(primaryKeyColumns, tableDefinition);
    }

    /**
     * Checks CREATE_TABLE and lets the factory build the table together with its tablespace
     * definition. For VSAM tablespaces it reads the dataset's key position to give the table an
     * implicit primary key before the catalog stores it. The reply names the new table's schema
     * and name.
     */
    private Element createTableStatement(SQLParserParser.CreateTableContext ctx) throws JDOMException, IOException, SQLException {
        PermissionManager.getDefault().checkPermission(user, UserPermission.Action.CREATE_TABLE);
        Pair<TablespaceDefinition, TableDefinition> pair = DatabaseObjectFactory.create(ctx, this.user);
        if (pair.first().getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
            String fileName = pair.first().getLayout().getFileName();
            ProcessableFile file = null;
            // The dataset is first opened read-only; if that fails with an IOException or
            // SQLException it is opened again with mode a+b, and a failure there propagates. The
            // file is closed as soon as key length and start offset are read.
            try {
                file = FileManager.getDefault().open(
                        fileName,
                        "rb,type=record",
                        FileType.VSAM_KSDS,
                        pair.first(),
                        pair.second());
            } catch (IOException | SQLException ex) {
                file = FileManager.getDefault().open(
                        fileName,
                        "a+b,type=record",
                        FileType.VSAM_KSDS,
                        pair.first(),
                        pair.second());
            }
            int keylength = file.getKeyLength();
            int keystart = file.getKeyStartOffset();
            FileManager.getDefault().close(file.getUUID());
            // If either value is -1 the implicit key is skipped and the table is stored without
            // it; CSV tablespaces never reach this step.
            if (keylength != -1 && keystart != -1) {
                addPrimaryKey(pair.first().getLayout(), pair.second(), keylength, keystart);
            }
        }

        CatalogManager.getDefault().createTable(pair.first(), pair.second());
        Element result = new Element("create");
        result.setAttribute("type", "table");
        result.setAttribute("schema", pair.second().getSchema());
        result.setAttribute("name", pair.second().getName());
        return result;
    }

    /**
     * Checks DROP_TABLE first, then refuses SYSUBS catalog tables in any letter case with SQLSTATE
     * 42832 and code -607; schema and name go to the catalog as written.
     */
    private Element dropTableStatement(SQLParserParser.DropTableContext ctx) throws SQLException, IOException {
        PermissionManager.getDefault().checkPermission(user, UserPermission.Action.DROP_TABLE);
        String schema = ctx.schema().identifier().value;
        String name = ctx.name().identifier().value;
        if (schema.equalsIgnoreCase("SYSUBS")) {
            throw new SQLException("Operation DROP TABLE is not defined for directory tables", "42832", -607);
        }

        CatalogManager.getDefault().dropTable(schema, name);
        Element result = new Element("drop");
        result.setAttribute("type", "table");
        return result;
    }

    /**
     * The tablespace is named either directly, then uppercased, or through its file name, which
     * the catalog maps to a tablespace name. The directory tablespace SYS cannot be dropped
     * (SQLSTATE 42832, code -607), and an unknown file gives SQLSTATE 42704 with code -204 after a
     * FINE log entry.
     */
    private Element dropTablespaceStatement(SQLParserParser.DropTablespaceContext ctx) throws SQLException, IOException {
        PermissionManager.getDefault().checkPermission(user, UserPermission.Action.DROP_TABLESPACE);
        String tablespaceName = null;
        if (null != ctx.identifier()) {
            tablespaceName = ctx.identifier().value.toUpperCase();
            if (tablespaceName.equalsIgnoreCase("SYS")) {
                throw new SQLException("Operation DROP TABLESPACE is not defined for directory tablespaces", "42832", -607);
            }
        } else if (null != ctx.fileName()) {
            tablespaceName = CatalogManager.getDefault().getTablespaceNameForFile(ctx.fileName().fileNameStr);
            if (tablespaceName == null) {
                SQLException e = new SQLException("The tablespace with file " + ctx.fileName().fileNameStr + " is not defined", "42704", -204);
                Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, e.getMessage(), e);
                throw e;
            }
        }
        String fileToDelete = null;
        // With PURGE only a CSV tablespace's file is marked for deletion, and its name is read
        // before dropTablespace runs; VSAM datasets are left in place.
        if (ctx.PURGE() != null) {
            TablespaceDefinition tablespace = CatalogManager.getDefault().getTablespace(tablespaceName);
            if (tablespace != null && tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
                fileToDelete = tablespace.getLayout().getFileName();
            }
        }
        CatalogManager.getDefault().dropTablespace(tablespaceName);

        // The file is deleted only after the catalog drop; a failed delete is logged as a warning
        // and the drop still gets its normal reply.
        if (fileToDelete != null) {
            try {
                FileManager.getDefault().deleteFile(fileToDelete);
            } catch (IOException ex) {
                Logger.getLogger(StatementCommand.class.getName()).log(Level.WARNING, "Tablespace {0} was dropped but associated file {1} could not be deleted",
                        new Object[]{tablespaceName, fileToDelete});
            }
        }
        Element e = new Element("drop");
        e.setAttribute("type", "tablespace");
        e.setAttribute("name", tablespaceName);
        return e;
    }

    /**
     * Runs a prepared INSERT once per queued parameter row, or once when no rows are queued.
     * Parameter data, target cursor and prepared context are all fetched under the statement UUID.
     * An SQLException in one pass is recorded in the context and the loop goes on, while an
     * IOException leaves the method. Example: three queued rows give three passes as the queue
     * shrinks from 3 to 2, 1 and 0, and an empty queue gives one pass.
     */
    private Element processInsertStatement(UUID statementUUID) throws SQLException, IOException {
        ParameterValueData pvd = ScratchPadManager.getDefault().get(connectionId, statementUUID, ParameterValueData.class);
        Cursor cursor = ScratchPadManager.getDefault().get(connectionId, statementUUID, Cursor.class);
        PreparedInsertContext ctx = ScratchPadManager.getDefault().get(connectionId, statementUUID, PreparedInsertContext.class);
        ctx.getVisitor().getVisitor().setParameterMarkerContents(pvd);
        ctx.resetStatus();
        // Columns written as a bare ? are marked once before the loop; they take their value from
        // the latest parameter values at their marker number, while every other column expression
        // is evaluated by the prepared visitor.
        boolean[] isPlainMarker = new boolean[ctx.getColumnCount()];
        for (int i = 0; i < ctx.getColumnCount(); i++) {
            isPlainMarker[i] = ctx.getInsertCtx().sum(i).getText().equals("?");
        }

        boolean process = true;
        do {
            try {
                for (int i = 0; i < ctx.getColumnCount(); i++) {
                    if (!isPlainMarker[i]) {
                        ctx.setColumn(i, ctx.getVisitor().evaluate(ctx.getInsertCtx().sum(i)));
                    } else {
                        // The marker number indexes the values array, so each row must hold at
                        // least the highest marker number plus one values.
                        ctx.setColumn(i, pvd.getLatestValues()[ctx.getInsertCtx().sum(i).product().atom().parameterMarker().no]);
                    }
                }
                cursor.insert(ctx.getData());
                // Each successful insert adds a row count of 1 to the context.
                ctx.getRcs().add(1);
            } catch (SQLException e) {
                ctx.addException(e);
            }
            // Removing index 0 advances to the next queued row, and the loop continues only while
            // rows remain after the removal.
            if (pvd != null && !pvd.getValues().isEmpty()) {
                pvd.getValues().remove(0);
                process = !pvd.getValues().isEmpty();
            } else {
                process = false;
            }
        } while (process);

        return ctx.buildReplyTag("insert");
    }

    /**
     * Runs a prepared DELETE by rescanning the cursor once per queued parameter row, or once when
     * none are queued. The context's evaluator and the cursor's condition evaluator both get the
     * parameter data, so markers in the cursor's filter read the same values. Each pass adds its
     * deleted-row count to the context; an SQLException is recorded and the next pass still runs.
     */
    private Element processDeleteStatement(UUID statementUUID) throws SQLException, IOException {
        ParameterValueData pvd = ScratchPadManager.getDefault().get(connectionId, statementUUID, ParameterValueData.class);
        AbstractCursor cursor = ScratchPadManager.getDefault().get(connectionId, statementUUID, AbstractCursor.class);
        PreparedDeleteContext ctx = ScratchPadManager.getDefault().get(connectionId, statementUUID, PreparedDeleteContext.class);
        ExpressionEvaluator<Object> visitor = ctx.getVisitor();
        visitor.getVisitor().setParameterMarkerContents(pvd);
        ctx.resetStatus();
        if (cursor.getConditionEvaluator() != null) {
            cursor.getConditionEvaluator().getVisitor().setParameterMarkerContents(pvd);
        }

        boolean process = true;
        do {
            // reset is called before each scan so every parameter row is matched against the whole
            // file.
            cursor.reset();
            int deletedRows = 0;
            try {
                Object[] data;
                try {
                    while ((data = cursor.next()) != null) {
                        // update the values of all referenced WHERE columns
                        for (Map.Entry<String, Integer> entry : visitor.getReferencedWhereColumns().entrySet()) {
                            // The map gives each referenced column's position in the row array, so
                            // the visitor holds the current row's values when delete runs.
                            visitor.setValue(entry.getKey(), (Comparable) data[entry.getValue()]);
                        }
                        
                        // Only deletions the cursor reports as done add to the count.
                        if (cursor.delete()) {
                            deletedRows++;
                        }
                    }
                } catch (IOException ex) {
                    // an empty dataset is treated as having no rows
                    if (!ex.getMessage().toLowerCase().contains("trying to update an empty dataset")) {
                        // The match is on the lower-cased exception message; rows counted before
                        // such an exception still go into the count, and any other IOException
                        // leaves the method.
                        throw ex;
                    }
                }
                ctx.getRcs().add(deletedRows);

            } catch (SQLException e) {
                ctx.addException(e);
            }
            if (pvd != null && !pvd.getValues().isEmpty()) {
                pvd.getValues().remove(0);
                process = !pvd.getValues().isEmpty();
            } else {
                process = false;
            }
        } while (process);
        return ctx.buildReplyTag("delete");
    }

    /**
     * Runs a prepared UPDATE the same way as DELETE, one rescan per queued parameter row or one
     * when none are queued. Every row the cursor returns is counted, with no result from update
     * checked, and an SQLException is recorded per pass while the loop goes on.
     */
    private Element processUpdateStatement(UUID statementUUID) throws SQLException, IOException {
        ParameterValueData pvd = ScratchPadManager.getDefault().get(connectionId, statementUUID, ParameterValueData.class);
        AbstractCursor cursor = ScratchPadManager.getDefault().get(connectionId, statementUUID, AbstractCursor.class);
        PreparedUpdateContext ctx = ScratchPadManager.getDefault().get(connectionId, statementUUID, PreparedUpdateContext.class);
        ExpressionEvaluator<Object> visitor = ctx.getVisitor();
        visitor.getVisitor().setParameterMarkerContents(pvd);
        ctx.resetStatus();
        if (cursor.getConditionEvaluator() != null) {
            cursor.getConditionEvaluator().getVisitor().setParameterMarkerContents(pvd);
        }

        boolean process = true;
        do {
            cursor.reset();
            int updatedRows = 0;
            try {
                Object[] data;
                try {
                    while ((data = cursor.next()) != null) {
                        // update the values of all referenced WHERE columns
                        for (Map.Entry<String, Integer> entry : visitor.getReferencedWhereColumns().entrySet()) {
                            visitor.setValue(entry.getKey(), (Comparable) data[entry.getValue()]);
                        }
                        // updateData is called before cursor.update with the same array, so what
                        // it changes in the row is what gets written.
                        ctx.updateData(data);
                        cursor.update(data);
                        updatedRows++;
                    }
                } catch (IOException ex) {
                    // an empty dataset is treated as having no rows
                    if (!ex.getMessage().toLowerCase().contains("trying to update an empty dataset")) {
                        throw ex;
                    }
                }
                ctx.getRcs().add(updatedRows);
            } catch (SQLException e) {
                ctx.addException(e);
            }
            if (pvd != null && !pvd.getValues().isEmpty()) {
                pvd.getValues().remove(0);
                process = !pvd.getValues().isEmpty();

            } else {
                process = false;
            }
        } while (process);

        return ctx.buildReplyTag("update");
    }

    /**
     * Applies GRANT or REVOKE for table permissions or user-level permissions, with the current
     * user, uppercased, as grantor and every listed user, uppercased, as grantee. ALL on a table
     * stands for DELETE, INSERT, UPDATE and SELECT; otherwise each listed permission is applied to
     * each grantee. The reply is a result element with text 1, whatever number of permissions
     * changed.
     */
    private Element processGrantStatement(StatementInformation si) throws SQLException {
        SQLParserParser.GrantStatementContext grantStatement = si.getStatementContext().grantStatement();
        String grantor = this.user.toUpperCase();
        if (grantStatement.grantTable() != null) {
            // The table definition is looked up once before the grantee loop; schema and table
            // name are passed as written.
            TableDefinition td = CatalogManager.getDefault().getTableDefinition(grantStatement.grantTable().schema().identifier().value,
                    grantStatement.grantTable().name().identifier().value);
            for (SQLParserParser.UserSpecContext userSpec : grantStatement.grantTable().userSpecs().userSpec()) {
                String grantee = userSpec.ID().getText().toUpperCase();
                if (grantStatement.grantTable().ALL() != null) {
                    PermissionManager.getDefault().grantDelete(td, grantor, grantee);
                    PermissionManager.getDefault().grantInsert(td, grantor, grantee);
                    PermissionManager.getDefault().grantUpdate(td, grantor, grantee);
                    PermissionManager.getDefault().grantSelect(td, grantor, grantee);
                } else {
                    for (SQLParserParser.TablePermissionContext tp : grantStatement.grantTable().tablePermission()) {
                        // Each permission entry is matched against one keyword; an entry that
                        // matches none is passed over without error.
                        if (tp.DELETE() != null) {
                            PermissionManager.getDefault().grantDelete(td, grantor, grantee);
                        } else if (tp.UPDATE() != null) {
                            PermissionManager.getDefault().grantUpdate(td, grantor, grantee);
                        } else if (tp.SELECT() != null) {
                            PermissionManager.getDefault().grantSelect(td, grantor, grantee);
                        } else if (tp.INSERT() != null) {
                            PermissionManager.getDefault().grantInsert(td, grantor, grantee);
                        }
                    }
                }
            }
        } else if (grantStatement.grantUser() != null) {
            // User-level permissions loop over permissions outside and users inside, so two
            // permissions for two users make four calls.
            for (SQLParserParser.UserPermissionContext userPermission : grantStatement.grantUser().userPermission()) {
                for (SQLParserParser.UserSpecContext userSpec : grantStatement.grantUser().userSpecs().userSpec()) {
                    String grantee = userSpec.ID().getText().toUpperCase();
                    if (null != userPermission.SYSADM()) {
                        PermissionManager.getDefault().grantSysadm(grantor, grantee);
                    } else if (userPermission.CREATETB() != null) {
                        PermissionManager.getDefault().grantCreateTable(grantor, grantee);
                    } else if (userPermission.CREATETS() != null) {
                        PermissionManager.getDefault().grantCreateTablespace(grantor, grantee);
                    } else if (userPermission.DROPTB() != null) {
                        PermissionManager.getDefault().grantDropTable(grantor, grantee);
                    } else if (userPermission.DROPTS() != null) {
                        PermissionManager.getDefault().grantDropTablespace(grantor, grantee);
                    }
                }
            }
        } else if (grantStatement.revokeTable() != null) {
            // REVOKE on a table mirrors GRANT: the same single table lookup, ALL expansion and
            // per-permission matching, calling the revoke counterparts.
            String tableName = grantStatement.revokeTable().name().identifier().value;
            String tableSchema = grantStatement.revokeTable().schema().identifier().value;
            TableDefinition td = CatalogManager.getDefault().getTableDefinition(tableSchema, tableName);
            for (SQLParserParser.UserSpecContext userSpec : grantStatement.revokeTable().userSpecs().userSpec()) {
                String grantee = userSpec.ID().getText().toUpperCase();
                if (grantStatement.revokeTable().ALL() != null) {
                    PermissionManager.getDefault().revokeDelete(td, grantor, grantee);
                    PermissionManager.getDefault().revokeInsert(td, grantor, grantee);
                    PermissionManager.getDefault().revokeUpdate(td, grantor, grantee);
                    PermissionManager.getDefault().revokeSelect(td, grantor, grantee);
                } else {
                    for (SQLParserParser.TablePermissionContext tp : grantStatement.revokeTable().tablePermission()) {
                        if (tp.DELETE() != null) {
                            PermissionManager.getDefault().revokeDelete(td, grantor, grantee);
                        } else if (tp.UPDATE() != null) {
                            PermissionManager.getDefault().revokeUpdate(td, grantor, grantee);
                        } else if (tp.SELECT() != null) {
                            PermissionManager.getDefault().revokeSelect(td, grantor, grantee);
                        } else if (tp.INSERT() != null) {
                            PermissionManager.getDefault().revokeInsert(td, grantor, grantee);
                        }
                    }
                }
            }
        } else if (grantStatement.revokeUser() != null) {
            // Same permission-outer, user-inner order as for GRANT, with the revoke counterparts.
            for (SQLParserParser.UserPermissionContext userPermission : grantStatement.revokeUser().userPermission()) {
                for (SQLParserParser.UserSpecContext userSpec : grantStatement.revokeUser().userSpecs().userSpec()) {
                    String grantee = userSpec.ID().getText().toUpperCase();
                    if (null != userPermission.SYSADM()) {
                        PermissionManager.getDefault().revokeSysadm(grantor, grantee);
                    } else if (userPermission.CREATETB() != null) {
                        PermissionManager.getDefault().revokeCreateTable(grantor, grantee);
                    } else if (userPermission.CREATETS() != null) {
                        PermissionManager.getDefault().revokeCreateTablespace(grantor, grantee);
                    } else if (userPermission.DROPTB() != null) {
                        PermissionManager.getDefault().revokeDropTable(grantor, grantee);
                    } else if (userPermission.DROPTS() != null) {
                        PermissionManager.getDefault().revokeDropTablespace(grantor, grantee);
                    }
                }
            }
        }
        return new Element("result").setText("1");
    }

    /**
     * ALTER TABLE changes either one column's type or the table's WHEN condition on the definition
     * object, then stores the whole definition through updateTable. SYSUBS catalog tables are
     * refused with SQLSTATE 42832 and code -607. If neither form is present the definition is
     * stored unchanged.
     */
    private Element processAlterTableStatement(StatementInformation statementInformation) throws SQLException, IOException {
        TableDefinition table = statementInformation.getTable();
        if (table.getSchema().equalsIgnoreCase("SYSUBS")) {
            throw new SQLException("Operation ALTER TABLE is not defined for directory tables", "42832", -607);
        }

        SQLParserParser.AlterTableContext alterTable = statementInformation.getStatementContext().alterTable();
        if (alterTable.identifier() != null) {
            // Alter column
            String columnName = alterTable.identifier().value;
            ColumnDefinition cd = table.getColumnDefinition(columnName);
            if (cd == null) {
                // A column name not found in the table gives SQLSTATE 42703 with code -205 before
                // anything is changed.
                throw new SQLException(String.format("%s is not a column of table %s.%s", columnName, table.getSchema(), table.getName()), "42703", -205);
            }
            // The type name is uppercased and checked against SQLTypes before it is set, so the
            // column keeps its old type when the check fails, which is reported as SQLSTATE 42815
            // with code -171.
            String typeName = alterTable.typeSpec().ID().getText().toUpperCase();
            try {
                SQLTypes.valueOf(typeName); // validates the type name
                cd.setTypeName(typeName);
            } catch (Exception e) {
                throw new SQLException("Invalid column data type specified: " + typeName, "42815", -171);
            }
            // Length and scale come from the first and second number in the type spec and default
            // to 0. Example: DECIMAL(9,2) gives length 9 and scale 2, CHAR(10) gives 10 and 0, and
            // DATE gives 0 and 0.
            cd.setLength(alterTable.typeSpec().number().size() > 0 ? Integer.parseInt(alterTable.typeSpec().number(0).getText()) : 0);
            cd.setScale(alterTable.typeSpec().number().size() > 1 ? Integer.parseInt(alterTable.typeSpec().number(1).getText()) : 0);
            if (typeName.equals("DATE") || typeName.equals("TIME") || typeName.equals("TIMESTAMP")) {
                // the CSV record splitter and builder need a pattern, given or the ISO one as CREATE TABLE sets it
                cd.setTimestampPattern(alterTable.typeSpec().PATTERN() != null ? StringUtils.strip(alterTable.typeSpec().StringLiteral().getText(), "'")
                        : typeName.equals("DATE") ? DatabaseObjectFactory.ISO_DATE_PATTERN
                        : typeName.equals("TIME") ? DatabaseObjectFactory.ISO_TIME_PATTERN : DatabaseObjectFactory.ISO_TIMESTAMP_PATTERN);
            }
        } else if (alterTable.whenCondition() != null) {
            // Alter WHEN condition
            table.setWhenCondition(DatabaseObjectFactory.getDisjunctionText(alterTable.whenCondition().disjunction()));
        }

        CatalogManager.getDefault().updateTable(table);
        Element result = new Element("alter");
        result.setAttribute("type", "table");
        result.setAttribute("schema", table.getSchema());
        result.setAttribute("name", table.getName());
        return result;
    }

    /**
     * ALTER TABLESPACE applies one of four changes to the stored definition and saves it:
     * switching DFSORT access on with an optional threshold and options, deactivating it,
     * replacing the record structure, or changing the file name and encoding. The directory
     * tablespace SYS is refused, and an unknown name gives SQLSTATE 42704 with code -204. CSV
     * tablespaces also get their CSV options applied, whichever change was made.
     */
    private Element processAlterTablespaceStatement(StatementInformation statementInformation) throws IOException, SQLException {
        SQLParserParser.AlterTablespaceContext ctx = statementInformation.getStatementContext().alterTablespace();
        String tablespaceName = ctx.identifier().value.toUpperCase();
        if (tablespaceName.equalsIgnoreCase("SYS")) {
            throw new SQLException("Operation DROP TABLESPACE is not defined for directory tablespaces", "42832", -607);
        }
        TablespaceDefinition ts = CatalogManager.getDefault().getTablespace(tablespaceName);
        if (ts == null) {
            throw new SQLException(String.format("%s is an undefined name", tablespaceName), "42704", -204);
        }

        if (ctx.dfsortClause() != null) {
            ts.setUseDfsortAccess(true);
            // Without THRESHOLD the previous minimum threshold stays. The option literals are
            // stripped of quotes and joined with commas, so 'A' and 'B' become A,B, and a
            // non-numeric threshold makes Integer.valueOf throw NumberFormatException.
            if (ctx.dfsortClause().THRESHOLD() != null) {
                ts.setMinThreshold(Integer.valueOf(ctx.dfsortClause().number().getText()));
            }
            List<String> options = new LinkedList<>();
            for (TerminalNode opt : ctx.dfsortClause().StringLiteral()) {
                options.add(StringUtils.strip(opt.getText(), "'"));
            }
            ts.setDfsortOptions(StringUtils.join(options, ","));
        } else if (ctx.DEACTIVATE() != null) {
            // Deactivation sets the threshold back to -1, which processSelectStatement reads as no
            // threshold.
            ts.setDfsortOptions(null);
            ts.setMinThreshold(-1);
            ts.setUseDfsortAccess(false);
        } else if (ctx.tablespaceDescriptionClause() != null) {
            // Only the start section of the new structure is taken over, so the existing layout
            // keeps its file name and encoding.
            TablespaceLayout layout = ctx.tablespaceDescriptionClause().PL1() != null ? readPl1Structure(ctx.tablespaceDescriptionClause()) : readCobolStructure(ctx.tablespaceDescriptionClause());
            ts.getLayout().setStartSection(layout.getStartSection());
        } else if (ctx.fileName() != null) {
            // The new file name is stored as written, without the z/OS uppercasing that CREATE
            // TABLESPACE applies; an encoding clause also sets the strict flag.
            ts.getLayout().setFileName(ctx.fileName().fileNameStr);
            if (ctx.fileName().encodingSpec() != null) {
                ts.getLayout().setDefaultStringEncoding(StringUtils.strip(ctx.fileName().encodingSpec().StringLiteral().getText(), "'"));
                ts.setStrictEncoding(ctx.fileName().encodingSpec().STRICT() != null);
            }
        }
        if (ts.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
            DatabaseObjectFactory.applyCsvTablespaceAttributes(ts, ctx.csvOptions());
        }
        CatalogManager.getDefault().updateTablespace(ts);
        Element result = new Element("alter");
        result.setAttribute("type", "tablespace");
        result.setAttribute("name", ts.getName());
        return result;
    }

}
