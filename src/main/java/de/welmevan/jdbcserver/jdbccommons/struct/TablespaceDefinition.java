/*
 * Holds the configuration of one tablespace: its tables, storage type, catalog metadata such as
 * name, creator and timestamps, and the settings for CSV text, dates, encoding and sorted access.
 * Each setting is a plain field read and written through a getter and setter pair. Defaults are
 * set at declaration or in the constructor, so a fresh instance can be used before any setter
 * runs. Identity rests on the name alone: setName stores it upper-cased, and equals and hashCode
 * use only that stored value.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

public class TablespaceDefinition {
    
    public enum TablespaceType {
        VSAM,
        CSV
    }
    
    public enum CsvQuoteMode {
        ALL,
        STRINGS,
        MINIMAL,
        NONE
    }

    /**
     * Created once and handed out as the same object by getTables, so callers add or remove tables
     * on the definition itself rather than on a copy; the field is never null.
     */
    private final List<TableDefinition> tables = new LinkedList<>();

    /**
     * New definitions count as VSAM until setTablespaceType is called.
     */
    private TablespaceType tablespaceType = TablespaceType.VSAM;

    private String name;
    private String creator;
    private Timestamp createdTimestamp;
    private Timestamp alteredTimestamp;

    // The minimum threshold defaults to -1.
    private int minThreshold = -1;

    private boolean readOnly = false;
    
    private char csvStringDelimiter = '"';
    private char csvColumnDelimiter = ',';
    private char csvDecimalDelimiter = '.';
    /**
     * Booleans are written as these strings: getCSVBooleanRepresentation(true) gives "1" and
     * (false) gives "0" until setCSVBoolean replaces either one.
     */
    private String csvBooleanTrue = "1";
    private String csvBooleanFalse = "0";
    private boolean csvHeader = true;
    /**
     * Defaults to 1048576, which is 2 to the 20th; setCSVCacheSize accepts any int without a range
     * check.
     */
    private int csvCacheSize = 1048576;
    
    /**
     * All three formats stay null until their setter runs, so the getters return null for an
     * unconfigured tablespace and callers must handle that.
     */
    private FastDateFormat timestampFormat = null;
    private FastDateFormat dateFormat = null; 
    private FastDateFormat timeFormat = null;
    
    private boolean strictEncoding = false;

    /**
     * Starts as a fresh layout rather than null; setLayout replaces the reference as given.
     */
    private TablespaceLayout layout = new TablespaceLayout();

    /**
     * Sorted access is off by default, and its options string is null until set.
     */
    private boolean useDfsortAccess = false;
    private String dfsortOptions = null;
    
    private CsvQuoteMode csvQuoteMode = CsvQuoteMode.STRINGS;
    
    
    /**
     * Both timestamps start at epoch zero instead of null, so their getters return a non-null
     * value even for a definition whose times were never set.
     */
    public TablespaceDefinition() {
        createdTimestamp = new Timestamp(0);
        alteredTimestamp = new Timestamp(0);
    }
    
    public boolean isCSVHeader() {
        return csvHeader;
    }
    
    public void setCSVHeader(boolean csvHeader) {
        this.csvHeader = csvHeader;
    }
    
    public char getCSVStringDelimiter() {
        return csvStringDelimiter;
    }
    
    public void setCSVStringDelimiter(char delimiter) {
        csvStringDelimiter = delimiter;
    }
    
    public char getCSVColumnDelimiter() {
        return csvColumnDelimiter;
    }
    
    public void setCSVColumnDelimiter(char delimiter) {
        csvColumnDelimiter = delimiter;
    }
    
    public FastDateFormat getTimestampFormat() {
        return timestampFormat;
    }
    
    /**
     * Takes a pattern string but keeps the FastDateFormat built from it, which is what the getter
     * returns; setTimeFormat and setDateFormat work the same way.
     */
    public void setTimestampFormat(String timestampFormatString) {
        timestampFormat = FastDateFormat.getInstance(timestampFormatString);
    }
    
    public FastDateFormat getTimeFormat() {
        return timeFormat;
    }
    
    public void setTimeFormat(String timeFormatString) {
        timeFormat = FastDateFormat.getInstance(timeFormatString);
    }
    
    public FastDateFormat getDateFormat() {
        return dateFormat;
    }
    
    public void setDateFormat(String dateFormatString) {
        dateFormat = FastDateFormat.getInstance(dateFormatString);
    }
    
    public char getCSVDecimalDelimiter() {
        return csvDecimalDelimiter;
    }
    
    public void setCSVDecimalDelimiter(char delimiter) {
        csvDecimalDelimiter = delimiter;
    }
    
    /**
     * The flag picks the stored text: true returns csvBooleanTrue and false returns
     * csvBooleanFalse.
     */
    public String getCSVBooleanRepresentation(boolean which) {
        return which ? csvBooleanTrue : csvBooleanFalse;
    }
    
    /**
     * Sets the text for true or false in the same way as getCSVBooleanRepresentation reads it.
     */
    public void setCSVBoolean(boolean which, String representation) {
        if (which)
            csvBooleanTrue = representation;
        else
            csvBooleanFalse = representation;
    }
    
    public CsvQuoteMode getCSVQuoteMode() {
        return csvQuoteMode;
    }
    
    public void setCSVQuoteMode(CsvQuoteMode q) {
        csvQuoteMode = q;
    }

    public List<TableDefinition> getTables() {
        return tables;
    }

    public TablespaceLayout getLayout() {
        return layout;
    }

    public void setLayout(TablespaceLayout layout) {
        this.layout = layout;
    }

    public boolean isUseDfsortAccess() {
        return useDfsortAccess;
    }

    public void setUseDfsortAccess(boolean useDfsortAccess) {
        this.useDfsortAccess = useDfsortAccess;
    }

    public String getDfsortOptions() {
        return dfsortOptions;
    }

    public void setDfsortOptions(String dfsortOptions) {
        this.dfsortOptions = dfsortOptions;
    }

    public int getMinThreshold() {
        return minThreshold;
    }

    public void setMinThreshold(int minThreshold) {
        this.minThreshold = minThreshold;
    }

    /**
     * Hashes only the name, to match equals. Because the name is stored upper-cased, "ts1" and
     * "TS1" hash alike. With a null name the result is 97 * 7 + 0 = 679.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a plain
        // TablespaceDefinition, even with the same name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TablespaceDefinition other = (TablespaceDefinition) obj;
        // Two definitions whose names are both null compare equal, since Objects.equals treats two
        // nulls as equal.
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }

    public String getName() {
        // Null while the name is unset, as for CREATE TABLESPACE without a name until the catalog names it.
        return name == null ? null : name.toUpperCase();
    }

    public void setName(String name) {
        // Upper-casing on entry makes equals, hashCode and getName ignore the case of the input;
        // null stays null.
        this.name = (name != null) ? name.toUpperCase() : null;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Timestamp getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Timestamp createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Timestamp getAlteredTimestamp() {
        return alteredTimestamp;
    }

    public void setAlteredTimestamp(Timestamp alteredTimestamp) {
        this.alteredTimestamp = alteredTimestamp;
    }

    public TablespaceType getTablespaceType() {
        return tablespaceType;
    }

    public void setTablespaceType(TablespaceType nt) {
        tablespaceType = nt;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean ro) {
        this.readOnly = ro;
    }
    
    public int getCSVCacheSize() {
        return csvCacheSize;
    }
    
    public void setCSVCacheSize(int cacheSize) {
        csvCacheSize = cacheSize;
    }
    
    public boolean isStrictEncoding() {
        return strictEncoding;
    }
    
    public void setStrictEncoding(boolean se) {
        strictEncoding = se;
    }


}
