package de.welmevan.jdbcserver.jdbccommons.cobol;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.struct.MainframeDataTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.sf.cb2xml.Cb2Xml2;
import net.sf.cb2xml.sablecc.lexer.LexerException;
import net.sf.cb2xml.sablecc.parser.ParserException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * This is a wrapper class for the cb2xml library
 */
public class CobolParser {

    /**
     * Drops blank lines and removes up to the first line's indent from every line, then indents
     * each line by 6 columns; for example, a first line with 2 leading blanks has up to 2 leading
     * blanks cut from every line. The line split is on \n only, so a trailing \r stays on each line.
     */
    private String preprocess(String copybookContent) {
        if (copybookContent == null || copybookContent.trim().isEmpty()) {
            return "";
        }
        String[] data = copybookContent.split("\n");
        List<String> outputList = new LinkedList<>();
        for (String line : data) {
            if (!line.trim().isEmpty()) {
                outputList.add(line);
            }
        }
        if (!outputList.isEmpty()) {
            int blankCount = 0;
            String str = outputList.get(0);
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == ' ') {
                    blankCount++;
                } else {
                    break;
                }
            }
            // A line indented less than the first one loses only its own leading blanks.
            for (int i = 0; i < outputList.size(); i++) {
                String line = outputList.get(i);
                outputList.set(i, StringUtils.repeat(" ", 6) + line.substring(Math.min(blankCount, line.length() - StringUtils.stripStart(line, " ").length())));
            }
        }
        return StringUtils.join(outputList, "\n");
    }

    /**
     * Parses the specified input stream with default charset.
     *
     * @param in The input stream containing the COBOL copybook.
     * @return A corresponding TablespaceLayout.
     * @throws ParserException If some parsing error occurs.
     * @throws JAXBException If some parsing error occurs.
     * @throws UnsupportedEncodingException If some parsing error occurs.
     * @throws LexerException If some parsing error occurs.
     * @throws IOException If some parsing error occurs.
     */
    public TablespaceLayout parse(InputStream in) throws ParserException, JAXBException, UnsupportedEncodingException, LexerException, IOException {
        // Reads with the platform default charset, so the same file can parse differently on other
        // hosts.
        return parse(in, Charset.defaultCharset().name(), true);
    }

    /**
     * Parses the specified input stream in given charset.
     *
     * @param in The input stream containing the COBOL copybook.
     * @param charset the charset
     * @param reformat the reformat
     * @return A corresponding TablespaceLayout.
     * @throws ParserException If some parsing error occurs.
     * @throws JAXBException If some parsing error occurs.
     * @throws UnsupportedEncodingException If some parsing error occurs.
     * @throws LexerException If some parsing error occurs.
     * @throws IOException If some parsing error occurs.
     */
    public TablespaceLayout parse(InputStream in, String charset, boolean reformat) throws ParserException, JAXBException, UnsupportedEncodingException, LexerException, IOException {
        return parse(StringUtils.join(IOUtils.readLines(in, charset), "\n"), reformat);
    }

    /**
     * Parses the specified input string.
     *
     * @param content The string containing the COBOL copybook.
     * @return A corresponding TablespaceLayout.
     * @throws ParserException If some parsing error occurs.
     * @throws JAXBException If some parsing error occurs.
     * @throws UnsupportedEncodingException If some parsing error occurs.
     * @throws LexerException If some parsing error occurs.
     * @throws IOException If some parsing error occurs.
     */
    public TablespaceLayout parse(String content) throws ParserException, JAXBException, UnsupportedEncodingException, LexerException, IOException {
        return parse(content, true);
    }

    /**
     * Parses the specified input string.
     *
     * @param content The string containing the COBOL copybook.
     * @param reformat the reformat
     * @return A corresponding TablespaceLayout.
     * @throws ParserException If some parsing error occurs.
     * @throws JAXBException If some parsing error occurs.
     * @throws UnsupportedEncodingException If some parsing error occurs.
     * @throws LexerException If some parsing error occurs.
     * @throws IOException If some parsing error occurs.
     */
    public TablespaceLayout parse(String content, boolean reformat) throws ParserException, JAXBException, UnsupportedEncodingException, LexerException, IOException {
        String reformatedCopyBook = reformat ? preprocess(content) : content;
        Logger.getLogger(CobolParser.class.getName()).log(Level.FINE, "Parse cobol copy book");
        Logger.getLogger(CobolParser.class.getName()).log(Level.FINEST, "{0}", reformatedCopyBook);
        JAXBContext jc = JAXBContext.newInstance(Condition.class, Copybook.class, Item.class);
        // The bytes are turned back into a stream, since cb2xml parses streams and not strings.
        ByteArrayInputStream in = new ByteArrayInputStream(reformatedCopyBook.getBytes(Charset.defaultCharset()));
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        Document doc = Cb2Xml2.convertToXMLDOM(in, "test", false,1);
        JAXBElement<Copybook> copybookElement = unmarshaller.unmarshal(doc, Copybook.class);
        return createRecordDescriptor(copybookElement.getValue());
    }

    /**
     * Maps usage and picture to a mainframe type; anything that is not numeric becomes STRING.
     */
    private MainframeDataTypes determineType(Item item) {
        if (item.isNumeric() != null && item.isNumeric()) {
            String usage = item.getUsage() != null ? item.getUsage() : "display";
            if (usage.equals("binary") || usage.equals("computational") || usage.equals("computational-4") || usage.equals("computational-5")) {
                boolean signed = item.isSigned() != null && item.isSigned();
                // Binary items of length 2, 4 or 8 map to a fixed-width type; any other length
                // falls through and is typed STRING.
                switch (item.getStorageLength()) {
                    case 2:
                        return signed ? MainframeDataTypes.SHORT : MainframeDataTypes.UNSIGNED_SHORT;
                    case 4:
                        return signed ? MainframeDataTypes.INTEGER : MainframeDataTypes.UNSIGNED_INTEGER;
                    case 8:
                        return signed ? MainframeDataTypes.LONG : MainframeDataTypes.UNSIGNED_LONG;
                    default:
                    //unknown binary length
                }
            } else if (usage.equals("computational-1")) {
                return MainframeDataTypes.FLOAT;
            } else if (usage.equals("computational-2")) {
                return MainframeDataTypes.DOUBLE;
            } else if (usage.equals("computational-3") || usage.equals("packed-decimal")) {
                return item.isSigned() != null && item.isSigned() ? MainframeDataTypes.PACKED_DECIMAL : MainframeDataTypes.UNSIGNED_PACKED_DECIMAL;
            } else if (usage.equals("display")) {
                // A display item whose picture contains E is an external float; otherwise it is
                // zoned decimal.
                if (item.getPicture().toUpperCase().contains("E")) {
                    return MainframeDataTypes.EXTERNAL_FLOAT;
                }
                return MainframeDataTypes.EXTERNAL_DECIMAL;
            } else {
                throw new RuntimeException("Unexpected type for field " + item.getName() + " type: " + item.getPicture());
            }
        }
        return MainframeDataTypes.STRING;
    }

    /**
     * Builds the layout tree depth-first and in copybook order, which sets the item order that
     * index-based callers depend on.
     */
    private void processItems(Section parent, List<Item> items) {
        Set<String> itemSetName = new HashSet<>();
        for (Item item : items) {
            //on one level item names must be unique, except for FILLER items
            if (!"FILLER".equalsIgnoreCase(item.getName()) && !itemSetName.add(item.getName())) {
                throw new RuntimeException("Item " + item.getName() + " is defined twice at the same level");
            }
            AbstractItem newItem = null;
            if (item.getItem().isEmpty()) {
                MainframeDataTypes rawType = determineType(item);
                String type = rawType.name();
                newItem = new Field(parent, item.getName().toUpperCase(), type, item.getStorageLength(),
                        item.getDisplayLength(), item.getScale() != null ? item.getScale().intValue() : 0);
                Field field = (Field) newItem;
                field.setImpliedDecimalPoint(item.isInsertDecimalPoint() != null && item.isInsertDecimalPoint());
                if (field.getType().equals(MainframeDataTypes.EXTERNAL_FLOAT.name())) {
                    //take the sign characters of mantissa and exponent from the picture
                    int indexOfE = item.getPicture().toUpperCase().indexOf("E");
                    char mantissaSign = item.getPicture().charAt(0);
                    char exponentSign = item.getPicture().charAt(indexOfE + 1);
                    field.setProperty(CobolConstants.MANTISSA_SIGN, String.valueOf(mantissaSign));
                    field.setProperty(CobolConstants.EXPONENT_SIGN, String.valueOf(exponentSign));
                    // The picture's scale counts 4 positions for the E, the exponent sign and the
                    // two exponent digits, so those are subtracted; for example, a scale of 6
                    // becomes 2.
                    if (field.getScale() < 4) {
                        throw new RuntimeException("Unexpected scale of " + field.getScale() + " for field " + field.getName());
                    }
                    field.setScale(field.getScale() - 4);
                }
            } else {
                newItem = new Section(parent, item.getName().toUpperCase());
                processItems((Section) newItem, item.getItem());
            }
            if (item.getOccurs() != null) {
                newItem.setMaximumOccurrences(item.getOccurs());
            }
            if (null != item.getDependingOn()) {
                newItem.setOccurrencesField(item.getDependingOn().toUpperCase());
            }
            // The item is added before the REDEFINES position is copied, so addItem's own
            // positioning is overridden afterwards.
            parent.addItem(newItem);
            if (null != item.getRedefines()) {
                // The redefined item must be an earlier sibling at the same level; otherwise
                // originalItem is null and this throws NullPointerException.
                AbstractItem originalItem = parent.getItem(item.getRedefines());
                newItem.setPosition(originalItem.getPosition());
                newItem.setRedefine(item.getRedefines());
            }
        }
    }

    private TablespaceLayout createRecordDescriptor(Copybook cb) {
        TablespaceLayout descriptor = new TablespaceLayout();
        processItems(descriptor.getStartSection(), cb.getItem());
        return descriptor;
    }
}
