/*
 * Holds a permission for one grantee on a schema-qualified table as four independent flags. All
 * four start false and are switched by the matching grant and revoke methods. The Action enum also
 * lists GRANT and REVOKE, which have no flag in this class.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

public class TablePermission extends AbstractPermission {

  public enum Action {

    INSERT,
    DELETE,
    UPDATE,
    SELECT,
    GRANT,
    REVOKE

  }

  public TablePermission(String grantee, String grantor, String tableSchema, String tableName) {
    super(grantee, grantor);
    this.tableName = tableName;
    this.tableSchema = tableSchema;
  }

  private boolean insert = false;
  private boolean delete = false;
  private boolean update = false;
  private boolean select = false;

  public String getTableName() {
    return tableName;
  }

  public String getTableSchema() {
    return tableSchema;
  }
  private final String tableName;
  private final String tableSchema;

  public void grantInsert() {
    insert = true;
  }

  public void revokeInsert() {
    insert = false;
  }

  public void grantDelete() {
    delete = true;
  }

  public void revokeDelete() {
    delete = false;
  }

  public void grantUpdate() {
    update = true;
  }

  public void revokeUpdate() {
    update = false;
  }

  public void grantSelect() {
    select = true;
  }

  public void revokeSelect() {
    select = false;
  }

  public boolean isInsert() {
    return insert;
  }

  public boolean isDelete() {
    return delete;
  }

  public boolean isSelect() {
    return select;
  }

  public boolean isUpdate() {
    return update;
  }

}
