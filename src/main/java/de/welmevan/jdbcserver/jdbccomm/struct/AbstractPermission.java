package de.welmevan.jdbcserver.jdbccomm.struct;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Holds grantee, grantor and grant time, shared by all permission kinds.
 */
public abstract class AbstractPermission implements Permission {

  /**
   * For now: The grantor/grantee only refers to user permissions. It should also refer to role permissions.
   */
  private String grantee;
  private String grantor;

  public AbstractPermission(String grantee, String grantor) {
    this.grantee = grantee;
    this.grantor = grantor;
    // Grant time defaults to construction time. setGrantedTs may overwrite it.
    this.grantedTs = new Timestamp(new Date().getTime());
  }

  private Timestamp grantedTs;

  @Override
  public Timestamp getGrantedTs() {
    return grantedTs;
  }

  public void setGrantedTs(Timestamp grantedTs) {
    this.grantedTs = grantedTs;
  }

  @Override
  public String getGrantor() {
    return grantor;
  }

  @Override
  public String getGrantee() {
    return grantee;
  }


}
