/*
 * Holds a data set name with a map of attributes, which RemoteFileSession.search fills from the
 * XML attributes of each result element.
 */
package de.welmevan.jdbcserver.jdbccommons;

import java.util.HashMap;
import java.util.Map;

public class FileInfo {

    /**
     * These are well-known attribute keys, and search stores their values as strings.
     */
    public static final String ATTR_VOLUME = "volume";
    public static final String ATTR_LRECL = "lrecl";
    public static final String ATTR_PDS = "pds";

    private final String dsn;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public FileInfo(String dsn) {
        this.dsn = dsn;
    }

    @Override
    public String toString() {
        return getDsn();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getDsn() {
        return dsn;
    }

}
