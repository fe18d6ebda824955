package de.welmevan.jdbcserver.jdbccomm.struct;

import java.sql.Timestamp;

/**
 * Record of a grant: who granted it, to whom, and when.
 */
public interface Permission {

  public Timestamp getGrantedTs();

  public String getGrantee();//TODO: Change this to type User

  public String getGrantor();//TODO Change this to type User

}
