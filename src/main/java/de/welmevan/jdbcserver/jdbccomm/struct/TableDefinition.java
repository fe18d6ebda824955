/*
 * Table metadata: schema, name, tablespace, creator, a when-condition, creation and alteration
 * timestamps, and an ordered column list. Columns are found by name through a name-to-index map
 * built on first use. Equality and hashing cover schema, name and the column list, and inside that
 * list columns compare by name only.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * So far the table definition is not necessarily part of the mapping definition
 */
public class TableDefinition {

  // TODO: Custom domain types that are identified by an id whitout beibg visually distinct
  private final List<ColumnDefinition> columnDefinitions = new ArrayList<>();

  private String tablespaceName;
  private String schema;
  private String name;
  private String creator;
  private String whenCondition;
  /**
   * Starts at time 0 until set, like the altered timestamp below.
   */
  private Timestamp createdTimestamp = new Timestamp(0);

  public TableDefinition() {
  }

  public TableDefinition(String schema, String name) {
    this.schema = schema;
    this.name = name;
  }

  public String getWhenCondition() {
    return whenCondition;
  }

  public void setWhenCondition(String whenCondition) {
    this.whenCondition = whenCondition;
  }

  public Timestamp getAlteredTimestamp() {
    return alteredTimestamp;
  }

  public void setAlteredTimestamp(Timestamp alteredTimestamp) {
    this.alteredTimestamp = alteredTimestamp;
  }

  public Timestamp getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(Timestamp createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }
  private Timestamp alteredTimestamp = new Timestamp(0);

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getTablespaceName() {
    return tablespaceName;
  }

  public void setTablespaceName(String tablespaceName) {
    this.tablespaceName = tablespaceName;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 83 * hash + Objects.hashCode(this.schema);
    hash = 83 * hash + Objects.hashCode(this.name);
    // Includes the column list, so adding columns after the table sits in a hash-based collection
    // changes its hash.
    hash = 83 * hash + Objects.hashCode(this.columnDefinitions);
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
    final TableDefinition other = (TableDefinition) obj;
    if (!Objects.equals(this.schema, other.schema)) {
      return false;
    }
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    if (!Objects.equals(this.columnDefinitions, other.columnDefinitions)) {
      return false;
    }
    return true;
  }

  public int indexOfColumn(String columnName) {
    // Built once from the columns present at the first lookup and never rebuilt, so columns added
    // later through getColumns are not found. With duplicate names the last index wins. Columns A,
    // B give 1 for B and -1 for an unknown name.
    if (columnMap == null) {
      columnMap = new HashMap<>();
      int idx = 0;
      for (ColumnDefinition cd : columnDefinitions) {
        columnMap.put(cd.getName(), idx++);
      }
    }
    final Integer no = columnMap.get(columnName);
    return (no != null ? no : -1);
  }
  private Map<String, Integer> columnMap;

  public ColumnDefinition getColumnDefinition(String columnName) {
    int index = indexOfColumn(columnName);
    // Returns null when the name is unknown.
    return index != -1 ? columnDefinitions.get(index) : null;
  }

  public List<ColumnDefinition> getColumns() {
    // The live list, through which columns are added; add them before the first lookup.
    return columnDefinitions;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


}
