package de.welmevan.jdbcserver.file;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccommons.FileType;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keep track of open files. This class must be thread-safe.
 */

public class FileManager {
    private static FileManager instance = null;
    private final Map<UUID, ProcessableFile> fileMap = new HashMap<>();
    
    /**
     * Returns the (singleton) instance of this class.
     * @return
     */
    public static synchronized FileManager getDefault() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }
    
	public synchronized ProcessableFile open(String path, String mode, FileType type, 
			TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition) throws IOException, SQLException {
		ProcessableFile file = null;
		
		// On other platforms, relative paths resolve against user.dir. An unsupported type returns
		// null and no handle is registered.
		if (!CommonUtils.isZos()) {
			// Relative paths are resolved against the current working directory
			File f = Paths.get(path).isAbsolute() ? new File(path) :
					Paths.get(System.getProperty("user.dir"), path).toFile();
			Logger.getLogger(FileManager.class.getName()).log(Level.FINE,
					String.format("Opening file %s with mode %s for tablespace %s", 
							f.getAbsolutePath(), mode, tablespaceDefinition == null ? null : tablespaceDefinition.getName()));
			
			switch (type) {
			case SEQUENTIAL:
				file = new GenericFile(f);
				break;
			case PLAINTEXT_CSV:
				// CSV files need both definitions and a CSV tablespace, otherwise opening fails.
				if (tablespaceDefinition != null && tableDefinition != null && tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
					try {
						file = new ModifiableUnixCsvFile(f, tablespaceDefinition, tableDefinition);
					} catch (IOException ex) {
						throw new SQLException(ex);
					}
				} else {
					throw new RuntimeException("Cannot open CSV file - tablespace or table definition not specified in open() method");
				}
				break;
			case VSAM_KSDS:
				// Without a tablespace definition the file is opened writable.
				file = new EmulatedMainframeFile(path, mode, type, (tablespaceDefinition == null ? false : tablespaceDefinition.isReadOnly()));
				break;
			default:
				break;
			}
		} else { // z/OS
			switch (type) {
			case PLAINTEXT_CSV: {
				// TODO: This works only for absolute OMVS paths
				if (!path.startsWith("/") || path.startsWith("//'")) {
					ZFile z = new ZFile(ZFile.getSlashSlashQuotedDSN(path, true), "rb,type=record");
					if (tablespaceDefinition != null && tableDefinition != null && tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
						try {
							Logger.getLogger(FileManager.class.getName()).log(Level.FINE,
									String.format("Opening data set %s with mode %s for tablespace %s", 
											z.getFilename(), mode, tablespaceDefinition.getName()));
							file = new ModifiableMainframeCsvFile(z, tablespaceDefinition, tableDefinition);
						} catch (IOException ex) {
							throw new SQLException(ex);
						}
					} else {
						throw new RuntimeException("Cannot open CSV file - tablespace or table definition not specified in open() method");
					}
				} else { // Unix Systems Service file
					File f = new File(path);
					if (tablespaceDefinition != null && tableDefinition != null && tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
						try {
							Logger.getLogger(FileManager.class.getName()).log(Level.FINE,
									String.format("Opening USS file %s with mode %s for tablespace %s",
											f.getAbsolutePath(), mode, tablespaceDefinition.getName()));
							file = new ModifiableUnixCsvFile(f, tablespaceDefinition, tableDefinition);
						} catch (IOException ex) {
							throw new SQLException(ex);
						}
					} else {
						throw new RuntimeException("Cannot open CSV file - tablespace or table definition not specified in open() method");
					}
				}
				break;
			}
			case VSAM_KSDS:
			case VSAM_ESDS:
			case VSAM_RRDS:
				// Without a tablespace definition the file is opened writable.
				file = new MainframeFile(path, mode, type, (tablespaceDefinition == null ? false : tablespaceDefinition.isReadOnly()));
				break;
			default:
				throw new RuntimeException("File type " + type + " is not supported yet");
			}
		}
		
		if (file != null) {
			// Only registered handles can be found later through get and close.
			fileMap.put(file.getUUID(), file);
		}
		Logger.getLogger(FileManager.class.getName()).log(Level.FINE,
				String.format("File handle for %s has UUID %s", path, file == null ? null : file.getUUID().toString()));
		return file;
	}
	    
    /**
     * Closes the file identified by file handle and get the internal ProcessableFile object so that the caller
     * can finalize / garbage collect that object. Returns null if the file handle was not found in the file
     * list.
     * @param uuid
     * @return
     */
    public synchronized ProcessableFile close(UUID uuid) {
        Logger.getLogger(FileManager.class.getName()).log(Level.FINE, String.format("Closing file with UUID %s", uuid.toString()));
        // The entry is removed, so get no longer returns the closed file.
        ProcessableFile file = fileMap.remove(uuid);
        if (file != null) {
            file.close();
        }
        return file;
    }

    /**
     * Returns the ProcessableFile identified by the given UUID.
     * @param uuid
     * @return
     */
    public synchronized ProcessableFile get(UUID uuid) {
        return fileMap.get(uuid);
    }
    
    /**
     * Deletes the file specified by path. This file may be an absolute path. If
     * path is not absolute, the file is resolved relative to the current working
     * directory.
     *
     * @param path
     * @throws IOException
     */
    public synchronized void deleteFile(String path) throws IOException {
    	if (!CommonUtils.isZos()) {
    		File f = Paths.get(path).isAbsolute() ? new File(path) : 
    			Paths.get(System.getProperty("user.dir"), path).toFile();
        	Logger.getLogger(FileManager.class.getName()).log(Level.INFO, "Deleting file {0}", f.getAbsolutePath());
        	// On other platforms, a missing file is ignored. On USS, Files.delete throws if the
        	// file is missing.
        	if (Files.exists(f.toPath())) {
        		Files.delete(f.toPath());
        	}
    	} else { // z/OS
    		// TODO: This works only for absolute OMVS paths
    		if (!path.startsWith("/") || path.startsWith("//'")) {
				String fullyQualifiedDsn = ZFile.getSlashSlashQuotedDSN(path, true);
				Logger.getLogger(FileManager.class.getName()).log(Level.INFO, "Deleting data set {0}", fullyQualifiedDsn);
    			try {
    				ZFile.remove(fullyQualifiedDsn);
				} catch (ZFileException ex) {
					// The ZFileException is wrapped so callers only handle IOException.
					throw new IOException(ex);
				}
    			
    		} else { // Unix Systems Service file
        		File f = new File(path);
        		Logger.getLogger(FileManager.class.getName()).log(Level.INFO, "Deleting file {0}", f.getAbsolutePath());
                Files.delete(f.toPath());
    		}
    	}
    }
}
