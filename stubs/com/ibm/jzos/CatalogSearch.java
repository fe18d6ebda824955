package com.ibm.jzos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for JZOS {@code CatalogSearch}, a catalog search by generic data set name, over the data
 * sets of {@link LocalDataSets}. A filter uses {@code *} within a qualifier, {@code **} for any
 * number of qualifiers and {@code %} for one character; a name with a '/' is one local path. A
 * non-VSAM data set gives an entry of type 'A' on the volume {@value LocalDataSets#VOLUME} with an
 * unknown LRECL (-1); a VSAM cluster gives an entry of type 'C' and its components NAME.DATA ('D')
 * and, for a KSDS, NAME.INDEX ('I'), which carry the volume and, in AMDKEY, the key offset (high 16
 * bits) and length (low 16 bits). Components come when their names match or, with cluster name
 * match, when their cluster does. Fields: ENTNAME, ENTYPE, VOLSER, LRECL, AMDKEY.
 */
public class CatalogSearch implements Iterator<Object> {

    private final String filterKey;
    private final List<String> fieldNames = new ArrayList<>();
    private boolean clusterNameMatch;
    private Iterator<Entry> results;

    /**
     * workAreaSize is ignored here; in JZOS it sets the size of the work area the catalog search
     * fills.
     */
    public CatalogSearch(String filterKey, int workAreaSize) {
        this.filterKey = filterKey;
    }

    public void addFieldName(String fieldName) {
        fieldNames.add(fieldName.trim().toUpperCase());
    }

    public void setClusterNameMatch(boolean clusterNameMatch) {
        this.clusterNameMatch = clusterNameMatch;
    }

    /** Runs the search; the entries then come from {@link #next()}. */
    public void search() {
        String key = LocalDataSets.strip(filterKey);
        if (key.isEmpty() || key.startsWith(".") || key.endsWith(".") || key.contains("..")) {
            throw LocalDataSets.rcError("Invalid filter key \"" + filterKey + "\"", 8);
        }
        List<Entry> entries = new ArrayList<>();
        if (LocalDataSets.isPath(key)) {
            File f = new File(key);
            if (f.exists()) {
                addEntries(entries, f, key, null);
            }
        } else {
            Pattern pattern = Pattern.compile(LocalDataSets.genericToRegex(key.toUpperCase()));
            File[] files = LocalDataSets.root().listFiles();
            files = files == null ? new File[0] : files;
            Arrays.sort(files);
            for (File f : files) {
                if (LocalDataSets.isVisible(f)) {
                    addEntries(entries, f, f.getName(), pattern);
                }
            }
        }
        results = entries.iterator();
    }

    private void addEntries(List<Entry> entries, File f, String name, Pattern pattern) {
        LocalDataSets.Attributes a;
        try {
            a = LocalDataSets.attributes(new LocalDataSets.Name(f, name, false));
        } catch (ZFileException ex) {
            entries.add(new Entry(ex.getMessage()));
            return;
        }
        boolean matched = pattern == null || pattern.matcher(name).matches();
        if (!a.isVsam()) {
            if (matched) {
                entries.add(new Entry(name, 'A', LocalDataSets.VOLUME, -1, 0));
            }
            return;
        }
        int amdkey = a.isKsds() ? (a.keyOffset << 16) | a.keyLength : 0;
        if (matched) {
            entries.add(new Entry(name, 'C', null, a.lrecl, amdkey));
        }
        String[] components = a.isKsds() ? new String[]{"DATA", "INDEX"} : new String[]{"DATA"};
        for (String component : components) {
            String componentName = name + "." + component;
            if ((matched && clusterNameMatch) || (pattern != null && pattern.matcher(componentName).matches())) {
                entries.add(new Entry(componentName, component.charAt(0), LocalDataSets.VOLUME, a.lrecl, amdkey));
            }
        }
    }

    @Override
    public boolean hasNext() {
        return results != null && results.hasNext();
    }

    @Override
    public Object next() {
        if (results == null) {
            throw LocalDataSets.rcError("search() was not called", 8);
        }
        return results.next();
    }

    /** The catalog return code of the search: 0, the stand-in's catalog has no failures to report. */
    public int getRc() {
        return 0;
    }

    /** One catalog entry with its fields. */
    public class Entry {

        private final Map<String, CatalogSearchField> fields = new HashMap<>();
        private final String error;

        Entry(String name, char type, String volser, int lrecl, int amdkey) {
            this.error = null;
            fields.put("ENTNAME", new CatalogSearchField(String.format("%-44s", name)));
            fields.put("ENTYPE", new CatalogSearchField(type));
            fields.put("VOLSER", new CatalogSearchField(volser));
            fields.put("LRECL", new CatalogSearchField(lrecl));
            fields.put("AMDKEY", new CatalogSearchField(amdkey));
        }

        Entry(String error) {
            this.error = error;
        }

        public boolean isDatasetEntry() {
            return error == null;
        }

        public boolean hasError() {
            return error != null;
        }

        public int getRc() {
            return error == null ? 0 : 4;
        }

        public String getReason() {
            return error == null ? "" : error;
        }

        /** A requested field; one not requested or not known has no value. */
        public CatalogSearchField getField(String name) {
            String key = name.trim().toUpperCase();
            CatalogSearchField field = fieldNames.contains(key) ? fields.get(key) : null;
            return field != null ? field : new CatalogSearchField(null);
        }
    }
}
