/*
 * Holds the fixed strings, limits and enums that client and server share for their XML exchange.
 * RemoteSession uses the handshake token, the authenticate element with its user and password
 * attributes, the reply and exception elements and the product name and version names, and it
 * switches on Status. Both sides compare these names as exact, case-sensitive strings, so changing
 * a value changes the wire format and the peer must use the same value.
 */
package de.welmevan.jdbcserver.jdbccomm;

public class Constants {

    /**
     * RemoteSession sends this with writeBytes as the first bytes on a new connection. writeBytes
     * writes one byte per char with no length prefix or terminator, so this 23-character value
     * goes out as exactly 23 bytes. Editing it changes both the content and the length of what the
     * peer must read first.
     */
    public final static String COMMUNICATION_TOKEN = "FILEBRIDGE_COMM_V_1_0_0";

    /**
     * ATTRIBUTE_ constants serve as attribute names and ELEMENT_ constants as element names, as
     * RemoteSession shows with setAttribute, getAttribute and new Element. Several values repeat
     * across the two groups, which XML permits because element and attribute names do not collide.
     */
    public final static String ATTRIBUTE_SQL_CODE = "sqlcode";

    public final static String ATTRIBUTE_SQL_STATE = "sqlstate";

    public final static String ATTRIBUTE_DSN = "dsn";

    public final static String ATTRIBUTE_PDS = "pds";

    public final static String ATTRIBUTE_VOLUME = "volume";

    public final static String ATTRIBUTE_VALUE = "value";

    public final static String ATTRIBUTE_LRECL = "lrecl";

    public static final String ELEMENT_ENTRY = "entry";

    public static final String ELEMENT_RESULT = "result";

    public static final String ELEMENT_LIST_FILES = "list-files";

    public static final String ELEMENT_STRUCTURE = "structure";

    public static final String ELEMENT_PARAMETER_MARKER_DEFINITION = "parameter-markers";

    public static final String ELEMENT_META_INFO = "metainfo";

    public static final String ELEMENT_CONNECTION = "connection";

    public static final String ELEMENT_STATEMENT = "statement";

    public static final String ELEMENT_PERMISSIONS = "permissions";

    /**
     * Has the same value as ATTRIBUTE_USER but serves as an element name. The two constants are
     * independent, so renaming one leaves the other unchanged.
     */
    public static final String ELEMENT_USER_PERMISSION = "user";

    /**
     * Has the same value as ATTRIBUTE_TABLE, with the same independence.
     */
    public static final String ELEMENT_TABLE_PERMISSION = "table";

    public static final String ATTRIBUTE_GRANTOR = "grantor";

    public static final String ATTRIBUTE_GRANTEE = "grantee";

    public static final String ATTRIBUTE_SYSADM = "sysadm";

    public static final String ATTRIBUTE_CREATETS = "createts";

    public static final String ATTRIBUTE_CREATETB = "createtb";

    public static final String ATTRIBUTE_DROPTS = "dropts";

    public static final String ATTRIBUTE_DROPTB = "droptb";

    /**
     * ATTRIBUTE_DELETE, ATTRIBUTE_INSERT and ATTRIBUTE_UPDATE share their values with
     * ELEMENT_DELETE, ELEMENT_INSERT and ELEMENT_UPDATE further down.
     */
    public static final String ATTRIBUTE_DELETE = "delete";

    public static final String ATTRIBUTE_INSERT = "insert";

    public static final String ATTRIBUTE_UPDATE = "update";

    public static final String ATTRIBUTE_SELECT = "select";

    public static final String ATTRIBUTE_KEY_SEQ = "key-seq";

    public final static String ATTRIBUTE_RC = "rc";

    public final static String ATTRIBUTE_DFSORT = "dfsort";

    public final static String ATTRIBUTE_DFSORT_OPTIONS = "dfsort-options";

    public final static String ATTRIBUTE_MIN_THRESHOLD = "min-threshold";

    public final static String ATTRIBUTE_TABLESPACE_TYPE = "tablespace-type";

    public final static String ATTRIBUTE_DECPT = "decpt";

    public final static String ATTRIBUTE_COLDEL = "coldel";

    public final static String ATTRIBUTE_CHARDEL = "chardel";

    public final static String ATTRIBUTE_CACHESIZE = "cache-size";

    public final static String ATTRIBUTE_HEADER = "header";

    public final static String ATTRIBUTE_BOOL_TRUE = "bool-true";

    public final static String ATTRIBUTE_BOOL_FALSE = "bool-false";

    public final static String ATTRIBUTE_QUOTEMODE = "quote-mode";

    public final static String ATTRIBUTE_ENCODING_STRICT = "encoding-strict";

    public static final String ELEMENT_CREATE = "create";

    public static final String ELEMENT_ALTER = "alter";

    public static final String ATTRIBUTE_TABLESPACE = "tablespace";

    public static final String ATTRIBUTE_TABLE = "table";

    public static final String ELEMENT_INSERT = "insert";

    public static final String ELEMENT_UPDATE = "update";

    public static final String ELEMENT_DELETE = "delete";

    public static final String ELEMENT_DROP = "drop";

    public static final String ELEMENT_RESULT_SET = "result-set";

    public static final String ELEMENT_DUMMY = "dummy";

    public static final String ELEMENT_FILE = "file";

    /**
     * RemoteSession.send throws a RuntimeException for any reply whose root element has another
     * name, before it looks at the status.
     */
    public final static String ELEMENT_REPLY = "reply";

    public final static String ELEMENT_EVENT = "event";

    /**
     * When the reply status is EXCEPTION, send passes the child element of this name to
     * XmlUtils.createException and throws the result. The value equals STATUS_EXCEPTION.
     */
    public final static String ELEMENT_EXCEPTION = "exception";

    public final static String ELEMENT_STACK_TRACE = "stackTrace";

    public static final String ELEMENT_SECTION = "section";

    public final static String ELEMENT_CONDITION = "condition";

    public static final String ELEMENT_FIELD = "field";

    public final static String ELEMENT_STACK_TRACE_ELEMENT = "stackTraceElement";

    public final static String ELEMENT_RECORD_DESCRIPTOR = "record-descriptor";

    public final static String ELEMENT_TABLE_DEFINITION = "table-definition";

    public final static String ELEMENT_REFERENCES = "references";

    public final static String ELEMENT_COLUMN_DEFINITION = "column-definition";

    public final static String ELEMENT_SQL = "sql";

    public final static String ELEMENT_AUTHENTICATE = "authenticate";

    public final static String ELEMENT_PROPERTY = "property";

    /**
     * Despite the ELEMENT_ prefix, RemoteSession reads this name and the version name below as
     * attributes of the first child of the authentication reply. Either product field stays null
     * when its attribute is absent.
     */
    public final static String ELEMENT_DATABASE_PRODUCT_NAME = "database-product-name";

    public final static String ELEMENT_DATABASE_PRODUCT_VERSION = "database-product-version";

    /**
     * The lower-case strings here correspond to the Status members OK, INVALID and EXCEPTION.
     * Status also has UNKNOWN, which has no string here.
     */
    public static final String STATUS_OK = "ok";

    public static final String STATUS_EXCEPTION = "exception";

    public static final String STATUS_INVALID = "invalid";

    public static final String ATTRIBUTE_CREATEDTS = "createdts";

    public static final String ATTRIBUTE_ALTEREDTS = "alteredts";

    public static final String ATTRIBUTE_LANGUAGE = "language";

    public static final String ATTRIBUTE_CREATOR = "creator";

    public static final String ATTRIBUTE_AFFECTED_ROWS = "affected-rows";

    public static final String ATTRIBUTE_ENCODING = "encoding";

    public static final String ATTRIBUTE_FILE_NAME = "fileName";

    public static final String ATTRIBUTE_READ_ONLY = "read-only";

    public static final String ATTRIBUTE_CLASS = "class";

    public static final String ATTRIBUTE_MESSAGE = "message";

    public static final String ATTRIBUTE_METHOD_NAME = "methodName";

    public static final String ATTRIBUTE_LINE_NUMBER = "lineNumber";

    public static final String ATTRIBUTE_UUID = "uuid";

    public static final String ATTRIBUTE_CONNECTION_UUID = "connection-uuid";

    public static final String ATTRIBUTE_STATEMENT_UUID = "statement-uuid";

    public static final String ATTRIBUTE_HOST = "host";

    /**
     * The authenticate element carries the user and the password as plain attribute values in the
     * first document sent on a session.
     */
    public static final String ATTRIBUTE_USER = "user";

    public static final String ATTRIBUTE_PASSWORD = "password";

    public static final String ATTRIBUTE_STATUS = "status";

    public static final String ATTRIBUTE_TYPE = "type";

    public static final String ATTRIBUTE_SCHEMA = "schema";

    public static final String ATTRIBUTE_WHEN = "when";

    public static final String ATTRIBUTE_TIME = "time";

    public static final String ATTRIBUTE_DISPLAY_NAME = "displayName";

    public static final String ATTRIBUTE_SCHEDULE_TIME = "scheduleTime";

    public static final String ATTRIBUTE_START_TIME = "startTime";

    public static final String ATTRIBUTE_END_TIME = "endTime";

    public static final String ATTRIBUTE_NAME = "name";

    public static final String ATTRIBUTE_OCCURS_FIELD = "occurs-field";

    public static final String ATTRIBUTE_REDEFINE = "redefine";

    public static final String ATTRIBUTE_DECIMAL_IMPLIED = "decimal-implied";

    public static final String ATTRIBUTE_LENGTH = "length";

    public static final String ATTRIBUTE_NULLABLE = "nullable";

    public static final String ATTRIBUTE_LABEL = "label";

    public static final String ATTRIBUTE_EXISTENCE_EXPRESSION = "existence-expression";

    public static final String ATTRIBUTE_TIMESTAMP_PATTERN = "timestamp-pattern";

    public static final String ATTRIBUTE_STORAGE_LENGTH = "storage-length";

    public static final String ATTRIBUTE_DISPLAY_LENGTH = "display-length";

    public static final String ATTRIBUTE_SCALE = "scale";

    public static final String ATTRIBUTE_POSITION = "position";

    public static final String ATTRIBUTE_MAX_OCCUR = "max-occurrences";

    public static final String ATTRIBUTE_ACTION = "action";

    public static final String ATTRIBUTE_TRANSPORTABLE = "transportable";

    public static final String ATTRIBUTE_COBOL_FILE = "cobol-file";

    /**
     * The FILE_COMMAND_ keys drop the prefix in their values, so "type" and "action" here equal
     * ATTRIBUTE_TYPE and ATTRIBUTE_ACTION.
     */
    public static final String FILE_COMMAND_PATH = "path";

    public static final String FILE_COMMAND_MODE = "mode";

    public static final String FILE_COMMAND_FILE_TYPE = "type";

    public static final String FILE_COMMAND_ID = "file-id";

    public static final String FILE_COMMAND_EOF = "eof";

    public static final String ELEMENT_DATA = "data";

    public static final String ELEMENT_KEYS = "keys";

    public static final String FILE_COMMAND_RECORD_COUNT = "record-count";

    public static final String FILE_COMMAND_ACTION = "action";

    public static final String FILE_COMMAND_RECORD_FORMAT = "record-format";

    /**
     * All four identifier limits are 128. Each is a separate constant, so one limit can change
     * without affecting the others.
     */
    public static final int MAX_TABLE_SCHEMA_LENGTH = 128;

    public static final int MAX_TABLE_NAME_LENGTH = 128;

    public static final int MAX_TABLESPACE_NAME_LENGTH = 128;

    public static final int MAX_COLUMN_NAME_LENGTH = 128;

    /**
     * CATALOG_SCHEMA is 6 characters long and the two tablespace names are 3 and 7, all well
     * within the 128 limits above.
     */
    public static final String CATALOG_SCHEMA = "SYSUBS";

    public static final String CATALOG_TABLESSPACE_NAME = "SYS";

    public static final String CATALOG_AUTH_TABLESSPACE_NAME = "SYSAUTH";

    /**
     * RemoteSession.send has cases for OK, INVALID and EXCEPTION. UNKNOWN matches no case, so send
     * returns null for it, as it does for INVALID but without logging.
     */
    public static enum Status {

        OK,
        INVALID,
        EXCEPTION,
        UNKNOWN

    }

    /**
     * ConnectionAction, StatementAction and ResultSetAction also have a CLOSE member. Members of
     * different enums never compare equal, even when their names match.
     */
    public static enum FileAction {

        OPEN,
        CLOSE,
        READ,
        WRITE,
        IDCAMS;

    }

}
