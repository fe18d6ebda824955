/*
 * Stands in for cb2xml (net.sf.cb2xml), which no registry serves here. Own code written from the
 * project's callers: it parses the data description entries of a COBOL copybook and returns them
 * as a DOM <copybook> of nested <item> elements (88 levels as <condition>), with the storage
 * lengths and positions (1-based) that mainframe COBOL gives them.
 */
package net.sf.cb2xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.cb2xml.sablecc.lexer.LexerException;
import net.sf.cb2xml.sablecc.parser.ParserException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Cb2Xml2 {

    private static final String LEGAL_CHARS = "+-*/=$,;.()<>:&_ '\"";
    private static final Set<String> CLAUSES = Set.of("REDEFINES", "PIC", "PICTURE", "USAGE", "OCCURS", "VALUE", "VALUES",
            "SIGN", "LEADING", "TRAILING", "JUSTIFIED", "JUST", "SYNCHRONIZED", "SYNC", "BLANK", "GLOBAL", "EXTERNAL", "RENAMES");

    private static final class Token {
        final String text;
        final int line;
        final int column;

        Token(String text, int line, int column) {
            this.text = text;
            this.line = line;
            this.column = column;
        }

        String upper() {
            return text.toUpperCase(Locale.ROOT);
        }

        String where() {
            return "[" + line + "," + column + "] ";
        }
    }

    private static final class Entry {
        final int level;
        final String name;
        final Token at;
        String pictureString;
        Picture picture;
        String usage;
        String redefines;
        String dependingOn;
        Integer occurs;
        boolean signSeparate;
        final List<Entry> items = new ArrayList<>();
        final List<String[]> conditions = new ArrayList<>();
        int position;
        int storageLength;

        Entry(int level, String name, Token at) {
            this.level = level;
            this.name = name;
            this.at = at;
        }
    }

    /**
     * Parses a copybook. Columns 1-6 are dropped, a * or / in column 7 marks a comment line, a - a
     * continuation line, and code ends at column 72. The name becomes the copybook's filename
     * attribute; debug and format are accepted and ignored.
     */
    public static Document convertToXMLDOM(InputStream in, String name, boolean debug, int format) throws ParserException, LexerException, IOException {
        // Source lines are always cut at columns 7 to 72, whatever the format argument says; in
        // cb2xml the format argument selects the column layout of the copybook.
        List<Token> tokens = tokenize(new BufferedReader(new InputStreamReader(in, Charset.defaultCharset())));
        List<Entry> records = parse(tokens);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(null, "copybook");
            root.setAttribute("filename", name);
            doc.appendChild(root);
            for (Entry record : records) {
                layout(record, "display", 0);
                root.appendChild(toElement(doc, record));
            }
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Token> tokenize(BufferedReader reader) throws IOException, LexerException {
        List<Token> tokens = new ArrayList<>();
        Token open = null; // a literal that runs on to a continuation line
        StringBuilder openText = null;
        String raw;
        for (int lineNo = 1; (raw = reader.readLine()) != null; lineNo++) {
            String line = raw.replace('\t', ' ');
            if (line.length() <= 6 || line.charAt(6) == '*' || line.charAt(6) == '/') {
                continue;
            }
            String code = line.substring(6, Math.min(line.length(), 72));
            int i = 0;
            if (code.charAt(0) == '-') {
                i = 1;
                while (i < code.length() && code.charAt(i) == ' ') {
                    i++;
                }
                if (open != null) {
                    if (i == code.length() || code.charAt(i) != open.text.charAt(0)) {
                        throw new LexerException(open.where() + "continued literal must go on with a quote on line " + lineNo);
                    }
                    i = scanLiteral(code, i + 1, open.text.charAt(0), openText, lineNo);
                    if (i < 0) {
                        openText.append(" ".repeat(66 - code.length()));
                        continue;
                    }
                    tokens.add(new Token(openText.toString(), open.line, open.column));
                    open = null;
                }
            } else if (open != null) {
                throw new LexerException(open.where() + "unterminated literal " + openText.toString().trim());
            }
            while (i < code.length()) {
                char c = code.charAt(i);
                boolean separatorComma = (c == ',' || c == ';') && (i + 1 == code.length() || code.charAt(i + 1) == ' ');
                if (c == ' ' || separatorComma) {
                    i++;
                    continue;
                }
                int start = i;
                StringBuilder text = new StringBuilder();
                while (i < code.length() && code.charAt(i) != ' ') {
                    c = code.charAt(i);
                    if (c == '\'' || c == '"') {
                        text.append(c);
                        i = scanLiteral(code, i + 1, c, text, lineNo);
                        if (i < 0) {
                            open = new Token(String.valueOf(c), lineNo, start + 7);
                            openText = text;
                            break;
                        }
                    } else if (Character.isLetterOrDigit(c) || LEGAL_CHARS.indexOf(c) >= 0) {
                        text.append(c);
                        i++;
                    } else {
                        throw new LexerException("[" + lineNo + "," + (i + 7) + "] invalid character '" + c + "'");
                    }
                }
                if (open != null) {
                    break;
                }
                String t = text.toString();
                if (t.length() > 1 && (t.endsWith(",") || t.endsWith(";"))) {
                    t = t.substring(0, t.length() - 1);
                }
                if (t.length() > 1 && t.endsWith(".")) {
                    tokens.add(new Token(t.substring(0, t.length() - 1), lineNo, start + 7));
                    tokens.add(new Token(".", lineNo, start + 6 + t.length()));
                } else {
                    tokens.add(new Token(t, lineNo, start + 7));
                }
            }
            if (open != null && open.line == lineNo) {
                // the literal runs to column 72, blanks included
                openText.append(" ".repeat(66 - code.length()));
            }
        }
        if (open != null) {
            throw new LexerException(open.where() + "unterminated literal " + openText.toString().trim());
        }
        return tokens;
    }

    /** Appends the literal's rest up to and including its closing quote; -1 when the line ends first. */
    private static int scanLiteral(String code, int i, char quote, StringBuilder text, int lineNo) {
        while (i < code.length()) {
            char c = code.charAt(i++);
            text.append(c);
            if (c == quote) {
                if (i < code.length() && code.charAt(i) == quote) {
                    text.append(quote);
                    i++;
                } else {
                    return i;
                }
            }
        }
        return -1;
    }

    private static final class Tokens {
        final List<Token> list;
        int pos;

        Tokens(List<Token> list) {
            this.list = list;
        }

        boolean more() {
            return pos < list.size();
        }

        Token peek() {
            return more() ? list.get(pos) : null;
        }

        boolean peekIs(String... words) {
            Token t = peek();
            if (t != null) {
                for (String w : words) {
                    if (t.upper().equals(w)) {
                        return true;
                    }
                }
            }
            return false;
        }

        boolean skip(String... words) {
            if (peekIs(words)) {
                pos++;
                return true;
            }
            return false;
        }

        Token next(String expected) throws ParserException {
            if (!more()) {
                Token last = list.get(list.size() - 1);
                throw new ParserException(last.where() + "expecting " + expected + " but the copybook ends after '" + last.text + "'");
            }
            Token t = list.get(pos++);
            if (t.text.equals(".")) {
                throw new ParserException(t.where() + "expecting " + expected + " but found '.'");
            }
            return t;
        }

        String dataName() throws ParserException {
            Token t = next("a data name");
            if (!isDataName(t.text)) {
                throw new ParserException(t.where() + "expecting a data name but found '" + t.text + "'");
            }
            return t.upper();
        }

        int integer() throws ParserException {
            Token t = next("an integer");
            if (!t.text.matches("\\d{1,9}")) {
                throw new ParserException(t.where() + "expecting an integer but found '" + t.text + "'");
            }
            return Integer.parseInt(t.text);
        }
    }

    private static boolean isDataName(String s) {
        return s.matches("[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9_])?") && s.matches(".*[A-Za-z].*") && s.length() <= 30;
    }

    private static List<Entry> parse(List<Token> list) throws ParserException {
        Tokens in = new Tokens(list);
        List<Entry> records = new ArrayList<>();
        Deque<Entry> open = new ArrayDeque<>();
        Entry last = null;
        while (in.more()) {
            Token t = in.next("a level number");
            if (t.upper().matches("EJECT|SKIP[123]")) {
                in.skip(".");
                continue;
            }
            int level = t.text.matches("\\d{1,2}") ? Integer.parseInt(t.text) : -1;
            if (level < 1 || (level > 49 && level != 66 && level != 77 && level != 88)) {
                throw new ParserException(t.where() + "expecting a level number but found '" + t.text + "'");
            }
            String name = "FILLER";
            if (in.more() && !in.peekIs(".") && !CLAUSES.contains(in.peek().upper()) && usageOrNull(in.peek().upper()) == null) {
                name = in.dataName();
            }
            if (level == 66) {
                while (in.more() && !in.skip(".")) {
                    in.pos++;
                }
                continue;
            }
            if (level == 88) {
                if (last == null) {
                    throw new ParserException(t.where() + "condition " + name + " belongs to no item");
                }
                if (!in.skip("VALUE", "VALUES")) {
                    throw new ParserException(t.where() + "condition " + name + " has no VALUE clause");
                }
                in.skip("IS", "ARE");
                last.conditions.add(new String[] {name, values(in, name, true)});
                endEntry(in, name);
                continue;
            }
            Entry e = new Entry(level, name, t);
            clauses(in, e);
            endEntry(in, name);
            while (!open.isEmpty() && open.peek().level >= level) {
                open.pop();
            }
            if (level == 1 || level == 77) {
                open.clear();
            }
            Entry parent = open.peek();
            List<Entry> siblings = parent == null ? records : parent.items;
            if (parent != null && parent.pictureString != null) {
                throw new ParserException(t.where() + "item " + parent.name + " has a PICTURE and subordinate items");
            }
            if (e.redefines != null && siblings.stream().noneMatch(s -> s.name.equals(e.redefines))) {
                throw new ParserException(t.where() + e.name + " REDEFINES " + e.redefines + ", which is no earlier item at its level");
            }
            siblings.add(e);
            open.push(e);
            last = e;
        }
        if (records.isEmpty()) {
            throw new ParserException("[1,1] the copybook holds no data description entry");
        }
        return records;
    }

    private static void endEntry(Tokens in, String name) throws ParserException {
        if (!in.skip(".")) {
            Token t = in.peek();
            throw new ParserException(t == null ? in.list.get(in.list.size() - 1).where() + "the entry of " + name + " does not end with a period"
                    : t.where() + "unexpected '" + t.text + "' in the entry of " + name);
        }
    }

    /** The values of a VALUE clause: literals, figurative constants and THRU ranges. */
    private static String values(Tokens in, String name, boolean several) throws ParserException {
        StringBuilder sb = new StringBuilder();
        do {
            if (in.skip("ALL")) {
                sb.append("ALL ");
            }
            sb.append(in.next("a value of " + name).text);
            if (in.skip("THRU", "THROUGH")) {
                sb.append(" THRU ").append(in.next("a value of " + name).text);
            }
            if (several && !in.peekIs(".") && in.more()) {
                sb.append(' ');
            } else {
                break;
            }
        } while (true);
        return sb.toString();
    }

    private static void clauses(Tokens in, Entry e) throws ParserException {
        while (in.more() && !in.peekIs(".")) {
            Token t = in.next("a clause");
            String word = t.upper();
            switch (word) {
                case "REDEFINES":
                    e.redefines = in.dataName();
                    break;
                case "PIC":
                case "PICTURE":
                    in.skip("IS");
                    e.pictureString = in.next("a picture string").upper();
                    break;
                case "USAGE":
                    in.skip("IS");
                    e.usage = usage(in.next("a usage"));
                    break;
                case "OCCURS":
                    e.occurs = in.integer();
                    if (in.skip("TO")) {
                        e.occurs = in.integer();
                    }
                    in.skip("TIMES");
                    if (in.skip("DEPENDING")) {
                        in.skip("ON");
                        e.dependingOn = in.dataName();
                    }
                    while (in.skip("ASCENDING", "DESCENDING")) {
                        in.skip("KEY");
                        in.skip("IS");
                        do {
                            in.dataName();
                        } while (in.more() && isDataName(in.peek().text) && !in.peekIs("ASCENDING", "DESCENDING", "INDEXED") && !CLAUSES.contains(in.peek().upper()));
                    }
                    if (in.skip("INDEXED")) {
                        in.skip("BY");
                        do {
                            in.dataName();
                        } while (in.more() && isDataName(in.peek().text) && !CLAUSES.contains(in.peek().upper()));
                    }
                    break;
                case "VALUE":
                case "VALUES":
                    in.skip("IS", "ARE");
                    // The value of an item's VALUE clause is parsed only to move past it and is
                    // then dropped, so no value attribute appears on the item; cb2xml records it
                    // on the item's element.
                    values(in, e.name, false);
                    break;
                case "SIGN":
                    in.skip("IS");
                    if (!in.skip("LEADING", "TRAILING")) {
                        throw new ParserException(t.where() + "SIGN of " + e.name + " needs LEADING or TRAILING");
                    }
                    e.signSeparate = signSeparate(in);
                    break;
                case "LEADING":
                case "TRAILING":
                    e.signSeparate = signSeparate(in);
                    break;
                case "JUSTIFIED":
                case "JUST":
                    in.skip("RIGHT");
                    break;
                case "SYNCHRONIZED":
                case "SYNC":
                    in.skip("LEFT", "RIGHT");
                    break;
                case "BLANK":
                    in.skip("WHEN");
                    if (!in.skip("ZERO", "ZEROS", "ZEROES")) {
                        throw new ParserException(t.where() + "BLANK of " + e.name + " needs ZERO");
                    }
                    break;
                case "GLOBAL":
                case "EXTERNAL":
                    break;
                default:
                    String usage = usageOrNull(word);
                    if (usage == null) {
                        throw new ParserException(t.where() + "unexpected '" + t.text + "' in the entry of " + e.name);
                    }
                    e.usage = usage;
            }
        }
    }

    private static boolean signSeparate(Tokens in) {
        boolean separate = in.skip("SEPARATE");
        if (separate) {
            in.skip("CHARACTER");
        }
        return separate;
    }

    private static String usage(Token t) throws ParserException {
        String usage = usageOrNull(t.upper());
        if (usage == null) {
            throw new ParserException(t.where() + "unknown usage '" + t.text + "'");
        }
        return usage;
    }

    /** The long lower-case form of a usage, or null for any other word. */
    private static String usageOrNull(String word) {
        if (word.matches("COMP(UTATIONAL)?(-[1-5])?")) {
            return "computational" + (word.contains("-") ? word.substring(word.indexOf('-')) : "");
        }
        if (word.matches("BINARY|PACKED-DECIMAL|DISPLAY|DISPLAY-1|NATIONAL|INDEX|POINTER|PROCEDURE-POINTER|FUNCTION-POINTER")) {
            return word.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** Sets usage and storage length of the entry at the 0-based offset and of its subordinate items. */
    private static void layout(Entry e, String inheritedUsage, int offset) throws ParserException {
        e.position = offset;
        if (e.usage == null) {
            e.usage = inheritedUsage;
        }
        if (!e.items.isEmpty()) {
            int end = offset;
            for (Entry item : e.items) {
                int start = end;
                if (item.redefines != null) {
                    for (Entry sibling : e.items) {
                        if (sibling.name.equals(item.redefines)) {
                            start = sibling.position;
                            break;
                        }
                    }
                }
                layout(item, e.usage, start);
                end = Math.max(end, start + item.storageLength * (item.occurs == null ? 1 : item.occurs));
            }
            e.storageLength = end - offset;
            return;
        }
        e.picture = picture(e);
        e.storageLength = e.picture.storage;
    }

    private static final class Picture {
        int storage;
        int display;
        Boolean numeric;
        Boolean signed;
        Boolean impliedPoint;
        Integer scale;
    }

    private static Picture picture(Entry e) throws ParserException {
        Picture p = new Picture();
        String usage = e.usage;
        if (e.pictureString == null) {
            switch (usage) {
                case "computational-1":
                    p.storage = 4;
                    p.numeric = true;
                    break;
                case "computational-2":
                    p.storage = 8;
                    p.numeric = true;
                    break;
                case "index":
                case "pointer":
                case "procedure-pointer":
                case "function-pointer":
                    p.storage = usage.equals("procedure-pointer") ? 8 : 4;
                    break;
                default:
                    throw new ParserException(e.at.where() + "elementary item " + e.name + " has no PICTURE");
            }
            p.display = p.storage;
            return p;
        }
        if (usage.matches("computational-[12]|index|.*pointer")) {
            throw new ParserException(e.at.where() + "item " + e.name + " of usage " + usage + " must have no PICTURE");
        }
        String s = expand(e);
        if (s.matches("S?[9P]*V?[9P]*") && s.contains("9")) {
            int digits = s.replaceAll("[^9]", "").length();
            int v = s.indexOf('V');
            if (v >= 0) {
                p.scale = s.length() - v - 1;
            } else if (s.matches("S?P.*")) {
                // leading P positions: the point is left of them
                p.scale = s.replace("S", "").length();
            } else {
                // trailing P positions scale the digits up
                p.scale = -(s.length() - s.lastIndexOf('9') - 1);
            }
            p.numeric = true;
            p.signed = s.startsWith("S");
            p.impliedPoint = p.scale != 0;
            p.display = digits;
            switch (usage) {
                case "binary":
                case "computational":
                case "computational-4":
                case "computational-5":
                    if (digits > 18) {
                        throw new ParserException(e.at.where() + "binary item " + e.name + " has more than 18 digits");
                    }
                    p.storage = digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
                    break;
                case "computational-3":
                case "packed-decimal":
                    p.storage = digits / 2 + 1;
                    break;
                case "national":
                    p.storage = 2 * (digits + (e.signSeparate ? 1 : 0));
                    break;
                default:
                    p.storage = digits + (e.signSeparate ? 1 : 0);
            }
            if (digits > 31) {
                throw new ParserException(e.at.where() + "numeric item " + e.name + " has more than 31 digits");
            }
            return p;
        }
        if (s.matches("[+-][9.V]+E[+-]99") && usage.equals("display")) {
            // external floating point: the scale counts every position after the point
            int point = Math.max(s.indexOf('.'), s.indexOf('V'));
            p.numeric = true;
            p.signed = true;
            p.impliedPoint = s.indexOf('V') >= 0;
            p.scale = point >= 0 ? s.length() - point - 1 : 4;
            p.storage = s.replace("V", "").length();
            p.display = p.storage;
            return p;
        }
        if (s.contains("S")) {
            throw new ParserException(e.at.where() + "invalid picture " + e.pictureString + " of " + e.name);
        }
        if (!usage.matches("display|national|display-1")) {
            throw new ParserException(e.at.where() + "item " + e.name + " of usage " + usage + " needs a numeric picture");
        }
        p.display = s.replaceAll("[VP]", "").length();
        p.storage = usage.equals("display") && !s.matches("[NG]+") ? p.display : 2 * p.display;
        return p;
    }

    /** The picture with every repetition factor written out, e.g. S9(3)V99 as S999V99. */
    private static String expand(Entry e) throws ParserException {
        String pic = e.pictureString;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pic.length(); i++) {
            char c = pic.charAt(i);
            if (c == '(') {
                int close = pic.indexOf(')', i);
                String count = close < 0 ? "" : pic.substring(i + 1, close);
                if (sb.length() == 0 || !count.matches("0*[1-9]\\d{0,7}")) {
                    throw new ParserException(e.at.where() + "invalid picture " + pic + " of " + e.name);
                }
                sb.append(String.valueOf(sb.charAt(sb.length() - 1)).repeat(Integer.parseInt(count) - 1));
                i = close;
            } else if ("9XAVSPZB0/,.+-*$ECRDBNG".indexOf(c) < 0) {
                throw new ParserException(e.at.where() + "invalid character '" + c + "' in picture " + pic + " of " + e.name);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Element toElement(Document doc, Entry e) {
        Element el = doc.createElementNS(null, "item");
        el.setAttribute("level", String.format("%02d", e.level));
        el.setAttribute("name", e.name);
        el.setAttribute("position", String.valueOf(e.position + 1));
        el.setAttribute("storage-length", String.valueOf(e.storageLength));
        el.setAttribute("usage", e.usage);
        if (e.redefines != null) {
            el.setAttribute("redefines", e.redefines);
        }
        if (e.occurs != null) {
            el.setAttribute("occurs", String.valueOf(e.occurs));
        }
        if (e.dependingOn != null) {
            el.setAttribute("depending-on", e.dependingOn);
        }
        if (e.items.isEmpty()) {
            Picture p = e.picture;
            el.setAttribute("display-length", String.valueOf(p.display));
            if (e.pictureString != null) {
                el.setAttribute("picture", e.pictureString);
            }
            setIfKnown(el, "numeric", p.numeric);
            setIfKnown(el, "signed", p.signed);
            setIfKnown(el, "insert-decimal-point", p.impliedPoint);
            setIfKnown(el, "scale", p.scale);
        }
        for (String[] condition : e.conditions) {
            Element c = doc.createElementNS(null, "condition");
            c.setAttribute("name", condition[0]);
            c.setAttribute("value", condition[1]);
            el.appendChild(c);
        }
        for (Entry item : e.items) {
            el.appendChild(toElement(doc, item));
        }
        return el;
    }

    private static void setIfKnown(Element el, String attribute, Object value) {
        if (value != null) {
            el.setAttribute(attribute, String.valueOf(value));
        }
    }
}
