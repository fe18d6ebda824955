/*
 * Writes a JDOM document as compact binary and reads it back, replacing each element and attribute
 * name with a short number. The numbers come from a dictionary of the static final String fields
 * of Constants, sorted, so both sides agree only when they share the same values. Each element is
 * written as its name number, its text, an attribute count with the attributes, and a child count
 * with each child written the same way; reading follows that order exactly. Only element names,
 * text, attributes and child elements are carried.
 */
package de.welmevan.jdbcserver.jdbccomm.transport;

import de.welmevan.jdbcserver.jdbccomm.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class OptimizedXmlSerializer {
    /**
     * Name to number and number back; filled by the constructor and only read afterwards.
     */
    Map<String,Short> dictionary=new HashMap<>();
    Map<Short,String> dictionaryReverse=new HashMap<>();

    public OptimizedXmlSerializer() {
        buildDictionary();
    }

    private void buildDictionary() {
        Class<Constants> wordsClass = Constants.class;
        Field[] declaredFields = wordsClass.getDeclaredFields();
        List<String> words=new LinkedList<>();
        for(Field field:declaredFields) {
            // Only static final String fields count; their values are read with field.get(null),
            // and a field that cannot be accessed stops construction with a RuntimeException.
            if (Modifier.isFinal(field.getModifiers()) &&
                    Modifier.isStatic(field.getModifiers()) &&
                    field.getType()==String.class) {
                try {
                    String value = (String) field.get(null);
                    words.add(value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Sorting makes the numbers independent of the order in which reflection returns the
        // fields. Example: values "row" and "col" give col=0 and row=1. If two fields hold the
        // same value, the name maps to the later number while both numbers map back to it.
        Collections.sort(words);
        short number=0;
        for(String word:words) {
            dictionary.put(word, number);
            dictionaryReverse.put(number,word);
            number++;
        }
    }

    /**
     * A name that is not a value in Constants cannot be encoded and is rejected before its number
     * is written.
     */
    private short getDictionary(String name) {
        Short shortNumber=dictionary.get(name);
        if (shortNumber==null) {
            throw new RuntimeException("Value "+name+" is not listed in "+Constants.class.getName()+" as final static variable");
        }
        return shortNumber;
    }

    public byte[] serializeXml(Document doc) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        serializeElement(dos,doc.getRootElement());
        return baos.toByteArray();
    }

    private void serializeElement(DataOutputStream dos,Element element) throws IOException {
        // Counts are written as two-byte values, matching the readShort calls in
        // deserializeElement.
        dos.writeShort(getDictionary(element.getName()));
        serializeString(dos,element.getText());
        dos.writeShort(element.getAttributes().size());
        for (Attribute attribute : element.getAttributes()) {
            serializeAttribute(dos,attribute);
        }
        dos.writeShort(element.getChildren().size());
        for (Element child : element.getChildren()) {
            serializeElement(dos,child);
        }
    }

    private void serializeAttribute(DataOutputStream dos,Attribute attribute) throws IOException {
        dos.writeShort(getDictionary(attribute.getName()));
        serializeString(dos,attribute.getValue());
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters: "ä" is written as length 2 followed by
     * two bytes.
     */
    private void serializeString(DataOutputStream dos,String string) throws IOException {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    public Document deserializeXml(byte[] content) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        Element element = deserializeElement(dataInputStream);
        return new Document(element);
    }

    private Element deserializeElement(DataInputStream dataInputStream) throws IOException {
        short elementNameShort = dataInputStream.readShort();
        Element element = new Element(getDictionaryName(elementNameShort));
        String text = deserializeString(dataInputStream);
        element.setText(text);
        short numberOfAttributes = dataInputStream.readShort();
        for (short i=0;i<numberOfAttributes;i++) {
            Attribute attribute=deserializeAttribute(dataInputStream);
            element.setAttribute(attribute);
        }
        short numberOfChildren = dataInputStream.readShort();
        for (short i=0;i<numberOfChildren;i++) {
            Element child = deserializeElement(dataInputStream);
            element.addContent(child);
        }
        return element;
    }

    private Attribute deserializeAttribute(DataInputStream dataInputStream) throws IOException {
        String name = getDictionaryName(dataInputStream.readShort());
        String value = deserializeString(dataInputStream);
        return new Attribute(name, value);
    }

    /**
     * An unknown number, as from a sender with different Constants values, fails with the whole
     * dictionary in the message for comparison.
     */
    private String getDictionaryName(short id) throws IOException {
        String lookupString = dictionaryReverse.get(id);
        if (lookupString==null) {
            throw new RuntimeException("Unable to locate id "+id+"\n Dictionary content:\n\t"+dictionaryReverse);
        } else {
            return lookupString;
        }
    }

    private String deserializeString(DataInputStream dataInputStream) throws IOException {
        int length = dataInputStream.readInt();
        byte[] bytes = new byte[length];
        dataInputStream.read(bytes);
        return new String(bytes,StandardCharsets.UTF_8);
    }
}
