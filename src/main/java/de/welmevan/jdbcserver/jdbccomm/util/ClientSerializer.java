/*
 * Converts record layouts and table metadata to and from JDOM elements for exchange with the
 * client. A layout is a tree: the root element holds a start section, and each section holds
 * nested sections and fields in document order. fromXML and toXML(Section) walk this tree
 * recursively using the same element and attribute names, so a written layout reads back with the
 * same structure. Table definitions are written with their columns as child elements and are read
 * back by tableDefinitionFromXML. All methods are static, and the only shared state is the date
 * formatter and the Y/N constants.
 */
package de.welmevan.jdbcserver.jdbccomm.util;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom2.Element;

public class ClientSerializer {

    /**
     * Nullable and read-only flags are written as these strings; on reading, only an exact "Y"
     * counts as true.
     */
    private static final String YES = "Y";
    private static final String NO = "N";

    /**
     * Writing and parsing both use this formatter for the created and altered timestamps, so the
     * two directions agree. FastDateFormat instances can be shared between threads, and both
     * directions use the JVM's default time zone. The pattern stops at milliseconds, so any finer
     * part of a Timestamp is lost on a round trip.
     */
    private static final FastDateFormat DATE_FORMATTER =
            FastDateFormat.getInstance( "yyyy-MM-dd-HH:mm:ss.SSS" );

    /**
     * Reads the layout written by toXML(TablespaceLayout). The fileName attribute may be absent,
     * and the encoding falls back to "UTF-8" when missing. Only the first section child becomes
     * the start section, which has no parent.
     */
    public static TablespaceLayout fromXML(Element root)  {

        TablespaceLayout descriptor = new TablespaceLayout();

        descriptor.setFileName(root.getAttributeValue("fileName"));
        descriptor.setDefaultStringEncoding(root.getAttributeValue("encoding", "UTF-8"));

        descriptor.setStartSection(sectionFromXML(null, root.getChild("section")));

        return descriptor;
    }

    /**
     * Builds one section and, recursively, its subsections, passing each new section as the parent
     * of its children. Every section and field needs position and max-occurrences, because
     * Integer.parseInt throws NumberFormatException on a missing value. A field also needs
     * storage-length, display-length and scale.
     */
    private static Section sectionFromXML(Section parent, Element root) {
        Section section = new Section(parent, root.getAttributeValue("name"));
        section.setPosition(Integer.parseInt(root.getAttributeValue("position")));
        section.setMaximumOccurrences(
                Integer.parseInt(root.getAttributeValue("max-occurrences")));
        section.setOccurrencesField(root.getAttributeValue("occurs-field"));
        section.setRedefine(
                root.getAttributeValue("redefine", (String)null));
        addCondition(root, section);

        List<AbstractItem> items = new LinkedList<>();

        // Children other than section and field, such as condition or property, are skipped here;
        // addCondition reads conditions separately. Items keep their document order, with sections
        // and fields interleaved.
        for (Element child : root.getChildren()) {
            if (child.getName().equals("section")) {
                items.add(sectionFromXML(section, child));
            } else if (child.getName().equals("field")) {

                Field field = new Field(section, child.getAttributeValue("name"),
                        child.getAttributeValue("type"),
                        Integer.parseInt(child.getAttributeValue("storage-length")),
                        Integer.parseInt(child.getAttributeValue("display-length")),
                        Integer.parseInt(child.getAttributeValue("scale")));
                field.setPosition(Integer.parseInt(child.getAttributeValue("position")));
                field.setMaximumOccurrences(
                        Integer.parseInt(child.getAttributeValue("max-occurrences")));
                field.setOccurrencesField(child.getAttributeValue("occurs-field"));
                field.setRedefine(
                        child.getAttributeValue("redefine", (String)null));
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                // missing or different value means no implied decimal point.
                field.setImpliedDecimalPoint(
                        Boolean.parseBoolean(child.getAttributeValue("decimal-implied", "false")));

                String fieldEncoding = child.getAttributeValue("encoding");
                // Without an encoding attribute the field keeps the encoding it starts with; an
                // unknown charset name makes Charset.forName throw.
                if (fieldEncoding != null) {
                    field.setEncoding(Charset.forName(fieldEncoding));
                }

                // Each property child is passed to setProperty as one name/value pair, in document
                // order.
                for (Element prop : child.getChildren("property")) {
                    field.setProperty(prop.getAttributeValue("name"), prop.getAttributeValue("value"));
                }

                addCondition(child, field);

                items.add(field);

            }
        }
        section.setFields(items);
        return section;
    }

    private static void addCondition(Element root, AbstractItem item) {
        Element conditionElement = root.getChild("condition");
        if (conditionElement != null) {
            item.setCondition(conditionElement.getText());
        }
    }

    /**
     * The default encoding is always written, but fileName only when set, which matches the
     * optional read in fromXML.
     */
    public static Element toXML(TablespaceLayout rd) {
        Element element = new Element("record-descriptor");
        element.setAttribute("encoding", rd.getDefaultStringEncoding().name());
        if ( rd.getFileName() != null ) {
            element.setAttribute("fileName", rd.getFileName());
        }

        element.addContent(toXML(rd.getStartSection()));

        return element;
    }

    /**
     * Writes one column: booleans as Y or N, numbers in decimal, optional attributes only when
     * non-null, and each field path element as a references child in iteration order.
     */
    public static Element toXML( ColumnDefinition cd ) {
        Element element = new Element("column-definition");
        element.setAttribute("name", cd.getName());
        element.setAttribute("type", cd.getTypeName());
        element.setAttribute("length", String.valueOf(cd.getLength()));
        element.setAttribute("scale", String.valueOf(cd.getScale()));
        element.setAttribute("nullable", cd.isNullable() ? YES : NO);
        element.setAttribute("read-only", cd.isReadOnly() ? YES : NO);
        element.setAttribute("key-seq", String.valueOf(cd.getKeySequence()));
        if ( cd.getTimestampPattern() != null ) {
            element.setAttribute("timestamp-pattern", cd.getTimestampPattern());
        }
        if ( cd.getExistenceExpression() != null ) {
            element.setAttribute("existence-expression", cd.getExistenceExpression());
        }
        if ( cd.getLabel() != null ) {
            element.setAttribute("label", cd.getLabel());
        }
        if ( cd.getFieldPath() != null && cd.getFieldPath().getPathElements() != null ) {
            for ( String referencedFieldPath : cd.getFieldPath().getPathElements() ) {
                element.addContent(new Element("references").setText(referencedFieldPath));
            }
        }
        return element;
    }

    /**
     * The when condition is written as a child element rather than an attribute, and the column
     * children follow in getColumns order.
     */
    public static Element toXML( TableDefinition td ) {
        Element element = new Element("table-definition");
        element.setAttribute("name", td.getName());
        element.setAttribute("schema", td.getSchema());
        if ( null != td.getWhenCondition() ) {
            element.addContent(new Element("when").setText(td.getWhenCondition()));
        }
        if ( null != td.getCreator() ) {
            element.setAttribute("creator", td.getCreator());
        }
        if ( null != td.getCreatedTimestamp() ) {
            element.setAttribute("createdts", DATE_FORMATTER.format(td.getCreatedTimestamp()));
        }
        if(null != td.getAlteredTimestamp()) {
            element.setAttribute("alteredts", DATE_FORMATTER.format(td.getAlteredTimestamp()));
        }

        for ( ColumnDefinition columnDefinition : td.getColumns() ) {
            element.addContent(toXML(columnDefinition));
        }

        return element;
    }

    /**
     * Writes a section and recurses into its subsections. Every item that is not a Section is cast
     * to Field, so a section may hold only those two kinds. The attributes written are the ones
     * sectionFromXML requires.
     */
    public static Element toXML(Section section) {
        Element element = createForAbstractItem(section, "section");

        if (section.getCondition() != null) {
            element.addContent(new Element("condition").setText(section.getCondition()));
        }

        for (AbstractItem item : section.getItems()) {
            if (item instanceof Section) {
                Section subsection = (Section) item;

                element.addContent(toXML(subsection));
            } else {
                Field f = (Field) item;

                Element fieldElement = createForAbstractItem(f, "field");
                fieldElement.setAttribute("type", f.getType());
                fieldElement.setAttribute("storage-length", String.valueOf(f.getLength()));
                fieldElement.setAttribute("display-length", String.valueOf(f.getDisplayLength()));
                fieldElement.setAttribute("scale", String.valueOf(f.getScale()));
                // Written as "true" or "false", which Boolean.parseBoolean reads back unchanged.
                fieldElement.setAttribute("decimal-implied", String.valueOf(f.isImpliedDecimalPoint()));

                if (f.getEncoding() != null) {
                    fieldElement.setAttribute("encoding", f.getEncoding().name());
                }

                for (Map.Entry<String, String> entry : f.getAdditionalProperties().entrySet()) {
                    Element prop = new Element("property");
                    prop.setAttribute("name", entry.getKey());
                    prop.setAttribute("value", entry.getValue());
                    fieldElement.addContent(prop);
                }


                element.addContent(fieldElement);

                // The field element is already attached to its section, so adding the condition
                // afterwards still puts it in the output tree. The reader looks the condition up
                // by name, so its position after the properties does not matter.
                if (f.getCondition() != null) {
                    fieldElement.addContent(new Element("condition").setText(f.getCondition()));
                }
            }
        }

        return element;
    }

    /**
     * Writes the attributes shared by sections and fields. occurs-field and redefine are left out
     * when null, and the reader turns a missing attribute back into null.
     */
    private static Element createForAbstractItem(AbstractItem ai, String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("name",ai.getName());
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

    /**
     * Rebuilds a table definition written by toXML(TableDefinition); a malformed createdts or
     * alteredts value makes the formatter throw ParseException.
     */
    public static TableDefinition tableDefinitionFromXML(final Element e) throws ParseException {
        TableDefinition td = new TableDefinition(e.getAttributeValue("schema"), e.getAttributeValue("name"));
        Element when = e.getChild("when");
        if (when != null) {
            td.setWhenCondition(when.getText());
        }
        // For schema SYSUBS, the creator is copied from the schema, and any creator or timestamp
        // attributes in the element are ignored.
        if (td.getSchema().equals("SYSUBS")) {
            td.setCreator(td.getSchema());
        } else {
            // toXML leaves out a null timestamp, so a missing attribute reads back as null
            String createdts = e.getAttributeValue("createdts");
            String alteredts = e.getAttributeValue("alteredts");
            td.setCreatedTimestamp(createdts == null ? null : new Timestamp(DATE_FORMATTER.parse(createdts).getTime()));
            td.setAlteredTimestamp(alteredts == null ? null : new Timestamp(DATE_FORMATTER.parse(alteredts).getTime()));
            td.setCreator(e.getAttributeValue("creator"));
        }

        for (Element column : e.getChildren("column-definition")) {
            td.getColumns().add(columnDefinitionFromXML(column));
        }

        return td;
    }

    private static ColumnDefinition columnDefinitionFromXML(final Element e) {
        List<Element> referenceChildren = e.getChildren("references");
        int idx = 0;
        String[] references = new String[referenceChildren.size()];
        for (Element reference : referenceChildren) {
            references[idx] = reference.getText();
            idx++;
        }
        ColumnDefinition cd = new ColumnDefinition(e.getAttributeValue("name"), references);


        cd.setTypeName(e.getAttributeValue("type"));
        // Missing numeric attributes default to 0. A missing label becomes an empty string, while
        // a missing existence expression or timestamp pattern stays null.
        cd.setLength(Integer.parseInt(e.getAttributeValue("length", "0")));
        cd.setScale(Integer.parseInt(e.getAttributeValue("scale", "0")));
        cd.setKeySequence(Integer.parseInt(e.getAttributeValue("key-seq", "0")));
        // Nullable defaults to Y and read-only to N. Because only an exact "Y" is true, a
        // lowercase "y" reads as false.
        cd.setNullable(e.getAttributeValue("nullable", YES).equals(YES));
        cd.setReadOnly(e.getAttributeValue("read-only", NO).equals(YES));
        cd.setLabel(e.getAttributeValue("label", ""));
        cd.setExistenceExpression(e.getAttributeValue("existence-expression", (String)null));
        cd.setTimestampPattern(e.getAttributeValue("timestamp-pattern", (String)null));
        return cd;
    }
}
