/*
 * Stores each tablespace definition as a UTF-8 text file in a "directory" folder under the working
 * directory, and applies only when not running on z/OS. The read and write methods move whole
 * definitions as strings, and the listing reads back every .xml file except SYSAUTH. Permissions
 * are neither loaded nor written.
 */
package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccommons.struct.AbstractDatabaseEngine;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jdom2.JDOMException;

public class GenericDatabaseEngine extends AbstractDatabaseEngine {

	/**
	 * Resolved once from user.dir when the class loads; the static block creates it with any
	 * missing parents, and a failed mkdirs is not reported.
	 */
	private static final File ROOT = new File(System.getProperty("user.dir") + File.separator + "directory");

	static {
		ROOT.mkdirs();
	}

	/**
	 * Builds ROOT/name.xml and rejects names whose normalized absolute path leaves ROOT, e.g.
	 * "../x" resolves beside ROOT and throws IllegalArgumentException.
	 */
	private static File getTablespaceFile(String tablespaceName) {
		File file = new File(ROOT + File.separator + tablespaceName + ".xml");
		Path rootPath = ROOT.toPath().toAbsolutePath().normalize();
		if (!file.toPath().toAbsolutePath().normalize().startsWith(rootPath)) {
			throw new IllegalArgumentException("Invalid tablespace name: " + tablespaceName);
		}
		return file;
	}


	@Override
	public void loadPermissions(PermissionManager pm) throws IOException {
		// This engine does not load permissions
	}
	
	@Override
	public void writePermissions(PermissionManager pm) throws IOException {
		// This engine does not persist permissions
	}
	
	@Override
	public boolean isApplicable() {
		return !CommonUtils.isZos();
	}

	@Override
	public void dropTablespace(TablespaceDefinition ts) throws IOException {
		// The result of delete is ignored, so dropping a missing file is silent.
		getTablespaceFile(ts.getName()).delete();
	}

	@Override
	public List<TablespaceDefinition> getTablespaces() throws IOException {
		List<TablespaceDefinition> tablespaces = new LinkedList<>();
		// SYSAUTH.xml is excluded and the four-character suffix is cut, so "ORDERS.xml" becomes
		// "ORDERS"; a file that fails to parse is logged and skipped.
		for (String file : ROOT.list()) {
			if (file.endsWith(".xml") && !file.equals("SYSAUTH.xml")) {
				try {
					tablespaces.add(readTablespace(file.substring(0, file.length() - 4)));
				} catch (IOException | JDOMException | ParseException ex) {
					Logger.getLogger(GenericDatabaseEngine.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
		Logger.getLogger(GenericDatabaseEngine.class.getName()).log(Level.INFO, "Read {0} registered member from repository", tablespaces.size());
		return tablespaces;
	}

	@Override
	protected String read(String tablespaceName) throws IOException {
		File file = getTablespaceFile(tablespaceName);
		Logger.getLogger(GenericDatabaseEngine.class.getName()).log(Level.FINE, String.format("Reading definition of tablespace %s from file %s", tablespaceName, file.getAbsolutePath()));
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Override
	protected void write(String tablespaceName, String content) throws IOException {
		File file = getTablespaceFile(tablespaceName);
		Logger.getLogger(GenericDatabaseEngine.class.getName()).log(Level.FINE, String.format("Writing definition of tablespace %s to file %s", tablespaceName, file.getAbsolutePath()));
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}

}
