/*
 * Describes one table column: its name, a java.sql.Types code, length, scale, nullability, key
 * sequence, read-only flag and the ItemPath of the record field it maps to. Type names and codes
 * convert both ways through getTypeName and setTypeName, and REAL is folded into FLOAT. getLength
 * reports fixed sizes for numeric and date/time types and uses the stored length only for the
 * other types. Equality and hashing use the name alone.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.sql.Types;
import java.util.Objects;

public class ColumnDefinition {

  public ColumnDefinition(String name) {
    this.name = name;
  }

  /**
   * The type is assigned directly, not through setType, so REAL stays REAL here. The path array is
   * handed to ItemPath as it is.
   */
  public ColumnDefinition(String name, int type, int length, int scale, boolean nullable, String[] referencedFieldPath) {
    this.name = name;
    this.fieldPath = new ItemPath(referencedFieldPath);
    this.type = type;
    this.length = length;
    this.scale = scale;
    this.nullable = nullable;
  }

  /**
   * The type stays 0, which getTypeName rejects with an exception until a type is set.
   */
  public ColumnDefinition(String name, String[] referencedFieldPath) {
    this.name = name;
    this.fieldPath = new ItemPath(referencedFieldPath);
  }

  /**
   * Returns the same spellings that setTypeName accepts, so a name round-trips, except REAL, which
   * comes back as "FLOAT".
   */
  public static String getTypeName(int type) {
    switch (type) {
      case Types.BIGINT:
        return "BIGINT";
      case Types.BINARY:
        return "BINARY";
      case Types.INTEGER:
        return "INTEGER";
      case Types.SMALLINT:
        return "SMALLINT";
      case Types.DECIMAL:
        return "DECIMAL";
      case Types.DOUBLE:
        return "DOUBLE";
      case Types.FLOAT:
        return "FLOAT";
      case Types.REAL:
        return "FLOAT";
      case Types.NCHAR:
        return "NCHAR";
      case Types.CHAR:
        return "CHAR";
      case Types.VARCHAR:
        return "VARCHAR";
      case Types.NVARCHAR:
        return "NVARCHAR";
      case Types.LONGNVARCHAR:
        return "LONGNVARCHAR";
      case Types.LONGVARCHAR:
        return "LONGVARCHAR";
      case Types.DATE:
        return "DATE";
      case Types.TIME:
        return "TIME";
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      case Types.BOOLEAN:
        return "BOOLEAN";
      case Types.SQLXML:
        return "XML";

      // TODO: Evaluate of other types as only cobol will be a target here will suffice
    }
    // Reached for any code the switch does not list.
    throw new RuntimeException("Unknown data type: " + type);
  }

  private String name;

  public String getTimestampPattern() {
    return timestampPattern;
  }

  public void setTimestampPattern(String timestampPattern) {
    this.timestampPattern = timestampPattern;
  }

  public int getKeySequence() {
    return keySequence;
  }

  public void setKeySequence(int keySequence) {
    this.keySequence = keySequence;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public String getExistenceExpression() {
    return existenceExpression;
  }

  public void setExistenceExpression(String existenceExpression) {
    this.existenceExpression = existenceExpression;
  }
  private String existenceExpression;

  private boolean readOnly = false;

  private int keySequence = -1;
  private String timestampPattern;

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * The name of the column acc to the incoming jdbc connection. Use LABEL if you want somethign different
   */
  private String label;

  /**
   * Copies name, raw length, nullability, type, scale and a new ItemPath. The new path still
   * shares the old element array. Label, timestamp pattern, key sequence, read-only flag and
   * existence expression keep their defaults in the copy.
   */
  public ColumnDefinition deepCopy() {
    ColumnDefinition cd = new ColumnDefinition(this.name);
    cd.setLength(this.length);
    cd.setNullable(this.nullable);
    cd.setType(this.type);
    cd.setScale(this.scale);
    if (this.fieldPath != null) {
      cd.setFieldPath(new ItemPath(this.fieldPath.getPathElements()));
    }
    return cd;
  }

  public String getTypeName() {
    return getTypeName(getType());
  }

  /**
   * Matches exact uppercase names only. Both "FLOAT" and "REAL" store Types.FLOAT. Any other name
   * throws a RuntimeException, and a null name throws a NullPointerException from the string
   * switch.
   */
  public void setTypeName(String typeName) {
    switch (typeName) {
      case "XML":
        type = Types.SQLXML;
        break;
      case "CHAR":
        type = Types.CHAR;
        break;
      case "NCHAR":
        type = Types.NCHAR;
        break;
      case "VARCHAR":
        type = Types.VARCHAR;
        break;
      case "NVARCHAR":
        type = Types.NVARCHAR;
        break;
      case "LONGNVARCHAR":
        type = Types.LONGNVARCHAR;
        break;
      case "LONGVARCHAR":
        type = Types.LONGVARCHAR;
        break;
      case "DECIMAL":
        type = Types.DECIMAL;
        break;
      case "SMALLINT":
        type = Types.SMALLINT;
        break;
      case "INTEGER":
        type = Types.INTEGER;
        break;
      case "BIGINT":
        type = Types.BIGINT;
        break;
      case "FLOAT":
      case "REAL":
        type = Types.FLOAT;
        break;
      case "DOUBLE":
        type = Types.DOUBLE;
        break;
      case "DATE":
        type = Types.DATE;
        break;
      case "TIMESTAMP":
        type = Types.TIMESTAMP;
        break;
      case "TIME":
        type = Types.TIME;
        break;
      case "BINARY":
        type = Types.BINARY;
        break;
      case "BOOLEAN":
        type = Types.BOOLEAN;
        break;
      default:
        throw new RuntimeException("Unsupported data type conversion " + typeName);
    }
  }

  private int type;

  public int getType() {
    return type;
  }

  /**
   * Normalising REAL to FLOAT means one code is stored for both, so comparisons on getType need to
   * check only FLOAT.
   */
  public void setType(int type) {
    switch (type) {
      case Types.REAL:
        this.type = Types.FLOAT;
        break;
      default:
        this.type = type;
    }
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  private boolean nullable = true;

  /**
   * TODO: This should not be part of the column definition, but for now it will be taken from the data description.
   */
  private int length = 0;
  private int scale = 0;

  /**
   * Fixed sizes override the stored length for these types. TIMESTAMP gives 19 at scale 0 and 20 +
   * scale otherwise, so scale 3 gives 23. Any other type, for example CHAR set to 12, returns the
   * stored 12.
   */
  public int getLength() {
    switch (type) {
      case Types.DATE:
        return 10;
      case Types.TIME:
        return 8;
      case Types.TIMESTAMP:
        return scale == 0 ? 19 : 20 + scale;
      case Types.BIGINT:
        return 8;
      case Types.DOUBLE:
        return 8;
      case Types.FLOAT:
      case Types.REAL:
        return 4;
      case Types.INTEGER:
        return 4;
      case Types.SMALLINT:
        return 2;
    }
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  private ItemPath fieldPath;

  @Override
  public int hashCode() {
    // Uses only the name, in line with equals.
    int hash = 7;
    hash = 17 * hash + Objects.hashCode(this.name);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ColumnDefinition other = (ColumnDefinition) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    return true;
  }


  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ItemPath getFieldPath() {
    return fieldPath;
  }

  public void setFieldPath(ItemPath referencedFieldPath) {
    this.fieldPath = referencedFieldPath;
  }

}
