/*
 * Converts a tablespace definition to and from an XML catalog document, leaving its storage to
 * subclasses through read and write, both keyed by tablespace name. readTablespace parses the
 * stored text into a TablespaceDefinition with timestamps, creator, type, layout, access flags,
 * CSV options for CSV tablespaces and the contained table definitions. updateTablespace builds the
 * matching document and writes it back. The attribute names on both sides must stay in step, or a
 * renamed attribute falls back to its default when read.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition.CsvQuoteMode;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition.TablespaceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class AbstractDatabaseEngine implements DatabaseEngine {

	/**
	 * One shared formatter serves both directions, so written timestamps parse back with the same
	 * pattern; FastDateFormat instances can be shared across threads.
	 */
	private final static FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd-HH:mm:ss.SSS");

	/**
	 * readTablespace expects the whole XML text that write stored under the same tablespace name.
	 */
	protected abstract String read(String tablespace) throws IOException;

	protected abstract void write(String tablespace, String data) throws IOException;

	/**
	 * Missing optional attributes keep the TablespaceDefinition defaults or the fallbacks given
	 * here; a malformed timestamp raises ParseException, and an unknown tablespace-type name
	 * raises IllegalArgumentException from valueOf because, unlike the quote mode, it is not
	 * caught.
	 */
	@SuppressWarnings("unchecked")
	protected TablespaceDefinition readTablespace(String tablespaceName) throws IOException, JDOMException, ParseException {
		String content = read(tablespaceName);
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities from the catalog content
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The text is turned back into UTF-8 bytes, the charset updateTablespace uses to decode
		// its output.
		Document doc = builder.build(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		FastDateFormat parser = DATE_FORMATTER;
		Element root = doc.getRootElement();
		TablespaceDefinition ts = new TablespaceDefinition();

		ts.setName(tablespaceName);
		ts.setAlteredTimestamp(new Timestamp(parser.parse(root.getAttributeValue("alteredts", "1980-01-01-00:00:00.000")).getTime()));
		ts.setCreatedTimestamp(new Timestamp(parser.parse(root.getAttributeValue("createdts", "1980-01-01-00:00:00.000")).getTime()));
		ts.setCreator(root.getAttributeValue("creator"));
		String tablespaceTypeString = root.getAttributeValue("tablespace-type");
		if (tablespaceTypeString != null) {
			ts.setTablespaceType(TablespaceType.valueOf(tablespaceTypeString));
		}
		ts.setLayout(ClientSerializer.fromXML(root.getChild("record-descriptor")));
		// Only the exact value Y enables dfsort access, so y or Yes read as false; min-threshold
		// falls back to -1, and a non-numeric value throws NumberFormatException.
		ts.setUseDfsortAccess("Y".equals(root.getAttributeValue("dfsort", "N")));
		ts.setMinThreshold(Integer.parseInt(root.getAttributeValue("min-threshold", "-1")));

		//read dfsort-options if existing
		if (root.getAttributeValue("dfsort-options") != null) {
			ts.setDfsortOptions(root.getAttributeValue("dfsort-options"));
		}

		if (root.getAttributeValue("read-only") != null) {
			// Boolean.valueOf gives true only for true in any letter case, so any other text turns
			// read-only off, while an absent attribute keeps the default.
			ts.setReadOnly(Boolean.valueOf(root.getAttributeValue("read-only")));
		}

		// CSV options are read only when the type set above is CSV, matching updateTablespace,
		// which writes them only for CSV.
		if (ts.getTablespaceType() == TablespaceType.CSV) {
			final String decpt = root.getAttributeValue("decpt");
			final String chardel = root.getAttributeValue("chardel");
			final String coldel = root.getAttributeValue("coldel");
			final String cacheSizeString = root.getAttributeValue("cache-size");
			final String headerString = root.getAttributeValue("header");
			final String booleanTrue = root.getAttributeValue("bool-true");
			final String booleanFalse = root.getAttributeValue("bool-false");
			final String quoteModeString = root.getAttributeValue("quote-mode");
			final String strictString = root.getAttributeValue("encoding-strict");

			// Only the first character of each delimiter is used, so a coldel of ;; becomes ';',
			// and an empty value keeps the default.
			if (decpt != null && !decpt.isEmpty())
				ts.setCSVDecimalDelimiter(decpt.charAt(0));
			if (coldel != null && !coldel.isEmpty())
				ts.setCSVColumnDelimiter(coldel.charAt(0));
			if (chardel != null && !chardel.isEmpty())
				ts.setCSVStringDelimiter(chardel.charAt(0));
			if (headerString != null)
				ts.setCSVHeader(Boolean.valueOf(headerString));
			if (booleanTrue != null) {
				ts.setCSVBoolean(true, booleanTrue);
			}
			if (booleanFalse != null) {
				ts.setCSVBoolean(false, booleanFalse);
			}
			if (strictString != null) {
				ts.setStrictEncoding(Boolean.valueOf(strictString));
			}

			try {
				// An absent cache-size reaches parseInt as null, which throws
				// NumberFormatException, so the default is kept just as for a value like abc.
				ts.setCSVCacheSize(Integer.parseInt(cacheSizeString));
			}
			catch (final NumberFormatException e) {
				// ignore silently
			}
			try {
				// An absent attribute or an unknown mode name keeps the default.
				if (quoteModeString != null)
					ts.setCSVQuoteMode(CsvQuoteMode.valueOf(quoteModeString));
			}
			catch (final IllegalArgumentException iae) {
				// The quote mode in the catalog is unknown
				// -> ignore silently
			}
		}

		for (final Element child : root.getChildren("table-definition")) {
			final TableDefinition td = ClientSerializer.tableDefinitionFromXML(child);
			// Each table is tagged with the name this tablespace was read under, so it points back
			// to its tablespace whatever the element itself holds.
			td.setTablespaceName(tablespaceName);
			ts.getTables().add(td);
		}
		return ts;
	}

	@Override
	public void updateTablespace(TablespaceDefinition ts) throws IOException {
		// create XML document
		TablespaceLayout layout = ts.getLayout();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Element element = ClientSerializer.toXML(layout);
		Element root = new Element("structure");
		// The root name structure is not checked on reading; only its attributes and children are
		// used.
		root.setAttribute("createdts", DATE_FORMATTER.format(ts.getCreatedTimestamp()));
		root.setAttribute("alteredts", DATE_FORMATTER.format(ts.getAlteredTimestamp()));
		root.setAttribute("creator", ts.getCreator());
		root.setAttribute("tablespace-type", ts.getTablespaceType().name());
		if (layout.getFileName() != null) {
			root.setAttribute("fileName", layout.getFileName());
		}
		root.setAttribute("min-threshold", String.valueOf(ts.getMinThreshold()));
		root.setAttribute("dfsort", ts.isUseDfsortAccess() ? "Y" : "N");
		if (ts.getDfsortOptions() != null) {
			root.setAttribute("dfsort-options", ts.getDfsortOptions());
		}
		// read-only is always written, so after one update the read side no longer falls back to
		// its default for it.
		root.setAttribute("read-only", Boolean.toString(ts.isReadOnly()));
		if (ts.getTablespaceType() == TablespaceType.CSV) {
			root.setAttribute("decpt", Character.toString(ts.getCSVDecimalDelimiter()));
			root.setAttribute("coldel", Character.toString(ts.getCSVColumnDelimiter()));
			root.setAttribute("chardel", Character.toString(ts.getCSVStringDelimiter()));
			root.setAttribute("cache-size", Integer.toString(ts.getCSVCacheSize()));
			root.setAttribute("header", Boolean.toString(ts.isCSVHeader()));
			root.setAttribute("bool-true", ts.getCSVBooleanRepresentation(true));
			root.setAttribute("bool-false", ts.getCSVBooleanRepresentation(false));
			root.setAttribute("quote-mode", ts.getCSVQuoteMode().name());
			root.setAttribute("encoding-strict", Boolean.toString(ts.isStrictEncoding()));
		}
		root.addContent(element);
		for (TableDefinition td : ts.getTables()) {
			root.addContent(ClientSerializer.toXML(td));
		}
		// The pretty format encodes as UTF-8 by default, which matches the decoding on the next
		// line and the re-encoding in readTablespace.
		new XMLOutputter(Format.getPrettyFormat()).output(root, out);
		write(ts.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
