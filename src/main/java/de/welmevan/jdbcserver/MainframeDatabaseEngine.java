/*
 * Keeps tablespace definitions as members of the partitioned data set allocated to DD STRCTREP,
 * and applies only on z/OS. Permissions are also stored, as a pretty-printed XML member named
 * SYSAUTH. getTablespaces scans the member directory and notes whether SYSAUTH exists, and
 * loadPermissions relies on that flag, so the scan must run first. Members are stored as records,
 * one per line on write and concatenated on read.
 */
package de.welmevan.jdbcserver;

import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import de.welmevan.jdbcserver.jdbccomm.struct.TablePermission;
import de.welmevan.jdbcserver.jdbccomm.struct.UserPermission;
import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccommons.struct.AbstractDatabaseEngine;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;
import de.welmevan.jdbcserver.jdbccommons.util.ServerSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class MainframeDatabaseEngine extends AbstractDatabaseEngine {

	private static final String DD_STRCTREP = "//DD:STRCTREP";
	/**
	 * Set only by getTablespaces, and stays false until that scan has seen a SYSAUTH member.
	 */
	private boolean sysauthExistedAtBootTime = false; 

	/**
	 * Builds names like //DD:STRCTREP(ORDERS) and opens them with the given ZFile mode string.
	 */
	private static ZFile getTablespaceFile(String memberName, String mode) throws ZFileException {
		return new ZFile(String.format("%s(%s)", DD_STRCTREP, memberName), mode);
	}

	@Override
	public boolean isApplicable() {
		return CommonUtils.isZos();
	}
	

	@Override
	public void dropTablespace(TablespaceDefinition ts) throws IOException {
		ZFile.remove(String.format("%s(%s)", DD_STRCTREP, ts.getName()));
	}

	@Override
	public void writePermissions(PermissionManager pm) throws IOException {
		// The permissions are written through write, so the XML is split into one record per line.
		Element root = ServerSerializer.toXML(pm);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter(Format.getPrettyFormat()).output(root, out);
		write("SYSAUTH", new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Override
	public void loadPermissions(PermissionManager pm) throws IOException {
		// Skipped when the boot scan saw no SYSAUTH, even if writePermissions has created it
		// since.
		if (!sysauthExistedAtBootTime) {
			Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.INFO, "Permission tablespace SYSAUTH does not yet exist. ");
			return;
		}
		String content = read("SYSAUTH");
		try {
			Document doc = new SAXBuilder().build(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			ServerSerializer.loadPermissionManager(pm, doc.getRootElement());
			// The listing is built only at FINE, with one padded line per user grant and per table
			// grant.
			if (Logger.getLogger(MainframeDatabaseEngine.class.getName()).isLoggable(Level.FINE)) {
				List<String> permissions = new LinkedList<>();
				for (UserPermission up : pm.getUserPermissions().values()) {
					permissions.add(String.format("USER:  Grantee: %-8s Grantor: %-8s sysadm: %5s", up.getGrantee(), up.getGrantor(), up.isSysadm() ? "Yes" : "No"));
				}
				for (TablePermission tp : pm.getTablePermissions().values()) {
					permissions.add(String.format("TABLE: Grantee: %-8s Grantor: %-8s select: %5s insert: %5s delete: %5s update: %5s", tp.getGrantee(), tp.getGrantor(), tp.isSelect()?"Yes":"No", tp.isInsert()?"Yes":"No", tp.isDelete()?"Yes":"No", tp.isUpdate()?"Yes":"No"));
				}
				Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.FINE, "Permissions loaded: \n{0}", StringUtils.join(permissions, "\n"));
			}
		} catch (JDOMException | IOException | SQLException | ParseException ex) {
			Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.SEVERE, null, ex);
			// Parse and load failures reach the caller wrapped in IOException.
			throw new IOException(ex);
		}
		
	}
	
	@Override
	public List<TablespaceDefinition> getTablespaces() throws IOException {
		List<TablespaceDefinition> tablespaces = new LinkedList<>();
		// Scans only when the JZOS native library reports a version; otherwise an empty list is
		// returned.
		if (null != ZUtil.getJzosDllVersion()) {
			List<String> memberList = new LinkedList<>();
			PdsDirectory dir = new PdsDirectory(DD_STRCTREP);
			Iterator iter = dir.iterator();
			for (;iter.hasNext();) {
				PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo)iter.next();
				if (info.getName().equals("SYSAUTH")) {
					sysauthExistedAtBootTime = true;
				} else {
					memberList.add(info.getName());
				}
			}
			// The directory is closed before the members are read, but not if iteration throws.
			dir.close();
			for (String member : memberList)
				try {
					tablespaces.add(readTablespace(member));
				} catch (IOException | JDOMException | ParseException ex) {
					Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.SEVERE, null, ex);
					throw new IOException("Failed to read tablespace definition " + member, ex);
				}
			Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Read {0} registered member from repository", memberList.size());
		}
		return tablespaces;
	}

	@Override
	protected String read(String tablespaceName) throws IOException {
		ZFile zFile = getTablespaceFile(tablespaceName, "rb,type=record");
		Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.FINE, String.format("Reading definition of tablespace %s from data set %s", tablespaceName, zFile.getFilename()));
		// The buffer holds one record. The loop stops at the first read returning 0 or less, and
		// records are joined with no separator, so written lines "a" and "b" read back as "ab".
		byte[] b = new byte[zFile.getLrecl()];
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		int rc = 0;
		try {
			while ((rc = zFile.read(b)) > 0)
				temp.write(b, 0, rc);
		} finally {
			zFile.close();
		}
		return new String(temp.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	protected void write(String tablespaceName, String content) throws IOException {
		ZFile zFile = getTablespaceFile(tablespaceName, "wb,type=record");
		Logger.getLogger(MainframeDatabaseEngine.class.getName()).log(Level.FINE, String.format("Writing definition of tablespace %s to data set %s", tablespaceName, zFile.getFilename()));
		try {
			// Each line becomes one record, and the newline itself is not stored.
			for (String line : content.split("\n")) {
				zFile.write(line.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			zFile.close();
		}
	}

}
