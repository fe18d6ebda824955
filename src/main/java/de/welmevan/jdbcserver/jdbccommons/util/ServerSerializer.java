/*
 * Converts server state to and from JDOM XML elements: permission sets, table definitions with
 * their columns, and nested record sections with their fields. Permissions go both ways. toXML
 * writes one "user" element per user permission and one "table" element per table permission under
 * a "permissions" root, and loadPermissionManager reads those same element names back into the
 * manager's maps. Table definitions, columns, sections and fields are only written here. Every
 * time value passes through one shared date pattern, and flags are written as "Y" or "N", except
 * the field decimal-implied flag.
 */
package de.welmevan.jdbcserver.jdbccommons.util;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablePermission;
import de.welmevan.jdbcserver.jdbccomm.struct.UserPermission;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom2.Element;

/**
 * Serializes server data objects to and from XML.
 *
 */
public class ServerSerializer {

    /**
     * The loaders compare against this with equalsIgnoreCase, so "y" also counts as granted, while
     * any other value or a missing attribute counts as not granted.
     */
    private static final String YES = "Y";

    private static final String NO = "N";
    
    /**
     * One shared formatter, which is thread-safe, writes and parses every time attribute; the
     * pattern stops at milliseconds, so finer Timestamp nanos are lost on a round trip.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd-HH:mm:ss.SSS");

    /**
     * Convert given {@link PermissionManager} into an XML block.
     *
     * @param pm The input
     * @return The XML block
     */
    public static Element toXML(PermissionManager pm) {
        Element root = new Element("permissions");

        // User permissions are written before table permissions. The loader accepts the two kinds
        // in any order because it dispatches on each child's element name.
        Iterator<UserPermission> upIterator = pm.getUserPermissions().values().iterator();
        while (upIterator.hasNext()) {
            UserPermission userPermission = upIterator.next();
            root.addContent(toXML(userPermission));
        }

        Iterator<Map.Entry<Pair<String, TableDefinition>, TablePermission>> tpIterator = pm.getTablePermissions().entrySet().iterator();
        while (tpIterator.hasNext()) {
            Map.Entry<Pair<String, TableDefinition>, TablePermission> entry = tpIterator.next();
            // Only the TableDefinition half of the key is passed on; the string half is not
            // written. The grantee attribute comes from the TablePermission, and the loader
            // rebuilds the key from it.
            root.addContent(toXML(entry.getKey().second(), entry.getValue()));
        }

        return root;
    }

    private static Element toXML(UserPermission up) {
        Element root = new Element("user");

        root.setAttribute("grantor", up.getGrantor());
        root.setAttribute("grantee", up.getGrantee());

        root.setAttribute("createtb", up.isCreateTable() ? YES : NO);
        root.setAttribute("createts", up.isCreateTablespace() ? YES : NO);
        root.setAttribute("droptb", up.isDropTable() ? YES : NO);
        root.setAttribute("dropts", up.isDropTablespace() ? YES : NO);
        root.setAttribute("sysadm", up.isSysadm() ? YES : NO);
        
        root.setAttribute("time", DATE_FORMATTER.format(up.getGrantedTs()));

        return root;
    }
    
    private static Element toXML(TableDefinition td, TablePermission tp) {
        Element root = new Element("table");

        root.setAttribute("grantor", tp.getGrantor());
        root.setAttribute("grantee", tp.getGrantee());
        // Only schema and name identify the table here; on load they are looked up again in the
        // catalog.
        root.setAttribute("schema", td.getSchema());
        root.setAttribute("name", td.getName());

        root.setAttribute("delete", tp.isDelete() ? YES : NO);
        root.setAttribute("insert", tp.isInsert() ? YES : NO);
        root.setAttribute("select", tp.isSelect() ? YES : NO);
        root.setAttribute("update", tp.isUpdate() ? YES : NO);
        
        root.setAttribute("time", DATE_FORMATTER.format(tp.getGrantedTs()));

        return root;
    }

    /**
     * Serialize a {@link ColumnDefinition}
     */
    private static Element toXML(ColumnDefinition cd) {
        final Element element = new Element("column-definition");

        element.setAttribute("name", cd.getName());
        element.setAttribute("type", cd.getTypeName());
        element.setAttribute("length", String.valueOf(cd.getLength()));
        element.setAttribute("scale", String.valueOf(cd.getScale()));
        element.setAttribute("nullable", cd.isNullable() ? YES : NO);
        element.setAttribute("read-only", cd.isReadOnly() ? YES : NO);
        element.setAttribute("key-seq", String.valueOf(cd.getKeySequence()));

        // Optional properties are written only when set, so an absent attribute stands for null.
        if (cd.getTimestampPattern() != null) {
            element.setAttribute("timestamp-pattern", cd.getTimestampPattern());
        }
        if (cd.getExistenceExpression() != null) {
            element.setAttribute("existence-expression", cd.getExistenceExpression());
        }
        if (cd.getLabel() != null) {
            element.setAttribute("label", cd.getLabel());
        }
        // Each path element becomes its own "references" child, in the order getPathElements
        // returns them; a null path or element list yields no children.
        if (cd.getFieldPath() != null && cd.getFieldPath().getPathElements() != null) {
            for (String referencedFieldPath : cd.getFieldPath().getPathElements()) {
                element.addContent(new Element("references").setText(referencedFieldPath));
            }
        }

        return element;
    }

    private static Pair<TableDefinition, TablePermission> loadTablePermission(Element e) throws SQLException, ParseException {
        String schema = e.getAttributeValue("schema");
        String tableName = e.getAttributeValue("name");
        String grantor = e.getAttributeValue("grantor");
        String grantee = e.getAttributeValue("grantee");
        // A malformed time attribute makes parse throw ParseException, which propagates out of
        // loadPermissionManager.
        Timestamp timestamp = new Timestamp(DATE_FORMATTER.parse(e.getAttributeValue("time")).getTime());

        // The table is resolved through the default catalog, so the key built from this pair uses
        // whatever definition the catalog returns at load time.
        TableDefinition td = CatalogManager.getDefault().getTableDefinition(schema, tableName);

        // The constructor takes grantee before grantor. Each privilege is then granted only when
        // its attribute reads Y in any case.
        TablePermission tp = new TablePermission(grantee, grantor, schema, tableName);
        tp.setGrantedTs(timestamp);
        if (YES.equalsIgnoreCase(e.getAttributeValue("insert"))) {
            tp.grantInsert();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("update"))) {
            tp.grantUpdate();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("delete"))) {
            tp.grantDelete();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("select"))) {
            tp.grantSelect();
        }

        return new Pair<>(td, tp);
    }

    private static UserPermission loadUserPermission(Element e) throws ParseException {
        String grantor = e.getAttributeValue("grantor");
        String grantee = e.getAttributeValue("grantee");
        Timestamp timestamp = new Timestamp(DATE_FORMATTER.parse(e.getAttributeValue("time")).getTime());

        UserPermission up = new UserPermission(grantee, grantor);
        up.setGrantedTs(timestamp);
        if (YES.equalsIgnoreCase(e.getAttributeValue("sysadm"))) {
            up.grantSysadm();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("createts"))) {
            up.grantCreateTablespace();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("createtb"))) {
            up.grantCreateTable();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("droptb"))) {
            up.grantDropTable();
        }
        if (YES.equalsIgnoreCase(e.getAttributeValue("dropts"))) {
            up.grantDropTablespace();
        }
        return up;
    }

    /*
     * Load permissions into "PermissionManager"
     */
    public static void loadPermissionManager(PermissionManager pm, Element e) throws SQLException, ParseException {
        List<Element> children = e.getChildren();
        Iterator<Element> iterator = children.iterator();

        while (iterator.hasNext()) {
            final Element child = iterator.next();
            // Children with any other name are skipped. Table permissions are keyed by grantee and
            // table definition. Map.put replaces an entry with an equal key, so a later duplicate
            // in document order wins.
            if (child.getName().equals("table")) {
                Pair<TableDefinition, TablePermission> pair = loadTablePermission(child);
                pm.getTablePermissions().put(new Pair<>(pair.second().getGrantee(), pair.first()), pair.second());
            } else if (child.getName().equals("user")) {
                UserPermission up = loadUserPermission(child);
                // Keyed by grantee, so a later user element for the same grantee replaces an
                // earlier one.
                pm.getUserPermissions().put(up.getGrantee(), up);
            }
        }
    }

    /**
     * Serialize a {@link TableDefinition}
     */
    public static Element toXML(TableDefinition td) {
        final Element element = new Element("table-definition");

        element.setAttribute("name", td.getName());
        element.setAttribute("schema", td.getSchema());

        // The condition goes into a child element's text rather than an attribute, and is omitted
        // when null.
        if (td.getWhenCondition() != null) {
            element.addContent(new Element("when").setText(td.getWhenCondition()));
        }
        if (td.getCreator() != null) {
            element.setAttribute("creator", td.getCreator());
        }
        if (null != td.getCreatedTimestamp()) {
            element.setAttribute("createdts", DATE_FORMATTER.format(td.getCreatedTimestamp()));
        }
        if (null != td.getAlteredTimestamp()) {
            element.setAttribute("alteredts", DATE_FORMATTER.format(td.getAlteredTimestamp()));
        }

        // Columns follow the when element, in getColumns order.
        for (ColumnDefinition columnDefinition : td.getColumns()) {
            element.addContent(toXML(columnDefinition));
        }
        return element;
    }

    /**
     * Serialize a {@link Section}
     */
    private static Element toXML(Section section) {
        // Common attributes come from createForAbstractItem. Items are then written in list order,
        // recursing into subsections so the XML nesting mirrors the section nesting.
        Element element = createForAbstractItem(section, "section");

        if (section.getCondition() != null) {
            element.addContent(new Element("condition").setText(section.getCondition()));
        }

        for (AbstractItem item : section.getItems()) {
            if (item instanceof Section) {
                Section subsection = (Section) item;
                element.addContent(toXML(subsection));
            } else {
                // Any item that is not a Section is cast to Field, so every item must be one of
                // these two types or the cast throws ClassCastException.
                Field f = (Field) item;
                Element field = createForAbstractItem(f, "field");
                field.setAttribute("type", f.getType());
                field.setAttribute("storage-length", String.valueOf(f.getLength()));
                field.setAttribute("display-length", String.valueOf(f.getDisplayLength()));
                field.setAttribute("scale", String.valueOf(f.getScale()));
                // String.valueOf writes "true" or "false" here, not the Y and N used by the other
                // flags.
                field.setAttribute("decimal-implied", String.valueOf(f.isImpliedDecimalPoint()));
                if (f.getEncoding() != null) {
                    field.setAttribute("encoding", f.getEncoding().name());
                }
                // Each additional property becomes a "property" child holding name and value
                // attributes.
                for (Map.Entry<String, String> entry : f.getAdditionalProperties().entrySet()) {
                    Element prop = new Element("property");
                    prop.setAttribute("name", entry.getKey());
                    prop.setAttribute("value", entry.getValue());
                    field.addContent(prop);
                }
                element.addContent(field);

                // The field is already attached to the section, but JDOM elements are live
                // objects, so this condition still appears in the output, after the property
                // children.
                if (f.getCondition() != null) {
                    field.addContent(new Element("condition").setText(f.getCondition()));
                }
            }
        }

        return element;
    }

    /**
     * Builds the element with the attributes that sections and fields share. Position and
     * max-occurrences are always written; occurs-field and redefine are written only when
     * non-null.
     */
    private static Element createForAbstractItem(AbstractItem ai, String elementName) {
        Element element = new Element(elementName);

        element.setAttribute("name", ai.getName());
        element.setAttribute("position", String.valueOf(ai.getPosition()));
        element.setAttribute("max-occurrences", String.valueOf(ai.getMaximumOccurrences()));
        if (ai.getOccurrenceCounterField() != null) {
            element.setAttribute("occurs-field", ai.getOccurrenceCounterField());
        }
        if (ai.getRedefine() != null) {
            element.setAttribute("redefine", ai.getRedefine());
        }
        return element;
    }
}
