/*
 * Keeps five independent permission flags for one grantee and grantor, all false at creation. Each
 * grant method sets one flag, the matching revoke method clears it, and the is-methods read it.
 * Repeating a grant or revoke leaves the flag unchanged, and no flag touches another, so granting
 * sysadm sets none of the others.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

public class UserPermission extends AbstractPermission {
    public UserPermission(String grantee, String grantor) {
		super(grantee, grantor);
	}
	private boolean createTs=false;
    private boolean createTb=false;
    private boolean dropTs = false;
    private boolean dropTb = false;
    private boolean sysadm=false;
	public static enum Action {
		GRANT, REVOKE, CREATE_TABLE, 
		CREATE_TABLESPACE, DROP_TABLE, 
		DROP_TABLESPACE, SYSADM
	}
	public void grantCreateTable() {
		createTb = true;
	}
	public void grantCreateTablespace() {
		createTs = true;
	}
	public void grantDropTable() {
		dropTb = true;
	}
	public void grantDropTablespace() {
		dropTs = true;
	}
	public void grantSysadm() {
		sysadm = true;
	} 
	public void revokeSysadm() {
		sysadm = false;
	}
	public void revokeCreateTable() {
		createTb = false;
	}
	public void revokeCreateTablespace() {
		createTs = false;
	}
	public void revokeDropTable() {
		dropTb = false;
	}
	public void revokeDropTablespace() {
		dropTs = false;
	}
	public boolean isCreateTablespace() {
		return createTs;
	}
	public boolean isCreateTable() {
		return createTb;
	}
	public boolean isSysadm() {
		return sysadm;
	}
	public boolean isDropTablespace() {
		return dropTs;
	}
	public boolean isDropTable() {
		return dropTb;
	}

}
