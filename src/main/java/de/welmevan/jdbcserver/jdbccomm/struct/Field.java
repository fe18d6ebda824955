/*
 * Leaf item of the layout tree that holds one typed value. It keeps a type string as given, a
 * storage length, a display length, a scale, a charset, an implied-decimal-point flag and
 * free-form string properties. The storage length is what getLength reports and what Section uses
 * to place the next item. It has no children, so getItem always returns null.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Field extends AbstractItem {

  private final String type;


  /**
   * The getter hands out this live map, so changes made through it show up in getProperty; a name
   * that was never set yields null.
   */
  private final Map<String, String> additionalProperties = new HashMap<>();

  public Field(Item parent, String name, String type, int storageLength, int displayLength, int scale) {
    super(parent, name);
    this.storageLength = storageLength;
    this.displayLength = displayLength;
    this.type = type;
    this.scale = scale;
  }

  public Charset getEncoding() {
    return encoding;
  }

  public void setEncoding(Charset encoding) {
    this.encoding = encoding;
  }

  public Map<String, String> getAdditionalProperties() {
    return additionalProperties;
  }


  public String getProperty(String name) {
    return additionalProperties.get(name);
  }

  public void setProperty(String name, String value) {
    additionalProperties.put(name, value);
  }

  private Charset encoding;


  public boolean isImpliedDecimalPoint() {
    return impliedDecimalPoint;
  }

  public void setImpliedDecimalPoint(boolean impliedDecimalPoint) {
    this.impliedDecimalPoint = impliedDecimalPoint;
  }

  private boolean impliedDecimalPoint = false;
  private final int storageLength;
  private final int displayLength;
  private int scale;

  @Override
  public Item getItem(String name) {
    return null;
  }

  public int getDisplayLength() {
    return displayLength;
  }


  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public String getType() {//TODO: Is this the type as string provided by the user or the type that maps to a JDBC datatype?
    return type;
  }

  @Override
  public int getLength() {
    return storageLength;
  }
}
