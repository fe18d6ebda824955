package de.welmevan.jdbcserver.jdbccommons;

import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A session that adds file, IDCAMS and listing requests on top of the base connection; without the
 * flag, connections are unencrypted.
 */
public class RemoteFileSession extends RemoteSession {

    /**
     * Instantiates a new remote file session.
     *
     * @param server The server.
     * @param port The port.
     * @param user The user.
     * @param password The password.
     * @throws java.lang.Exception If there is an connection error.
     */
    protected RemoteFileSession(String server, int port, String user, String password) throws Exception {
        super(server, port, user, password, false);
    }

    protected RemoteFileSession(String server, int port,String user, String password, boolean encrypted) throws Exception {
        super(server, port, user, password, encrypted);
    }

    public static RemoteFileSession connect(String server, int port, String user, String password) throws Exception {
        return new RemoteFileSession(server, port, user, password);
    }

    public static RemoteFileSession connect(String server, int port,String user, String password, boolean encrypted) throws Exception {
        return new RemoteFileSession(server, port, user, password, encrypted);
    }

    /**
     * Gets a vsam file for further usage.
     *
     * @param path The path.
     * @param openMode The open mode.
     * @return The file object.
     * @throws IOException Error during the open operation.
     */
    public RemoteFile createFile(String path, String openMode) throws IOException {
        return new RemoteFile(this, path, openMode);
    }


    /**
     * Gets a vsam file for further usage.
     *
     * @param path The path.
     * @param openMode The open mode.
     * @param descriptor the descriptor
     * @return The file object.
     * @throws IOException Error during the open operation.
     */
    public RemoteFile createFile(String path, String openMode, TablespaceLayout descriptor) throws IOException {
        return new RemoteFile(this, path, openMode, descriptor);
    }

    /**
     * Executes a IDCAMS command.
     *
     * @param command the command
     * @return info text of the executed command
     * @throws java.lang.Exception If an error occurs.
     */
    public String executeIdcams(String command) throws Exception {
        Element element = new Element("file");
        element.setAttribute("action", Constants.FileAction.IDCAMS.name());
        element.setText(command);
        Element result = send(element);
        int rc = Integer.parseInt(result.getAttributeValue("rc"));
        if (rc == 0) {
            return result.getText();
        }
        throw new RuntimeException(result.getText());
    }

    /**
     * Lists the members of a partition data set.
     *
     * @param dsn the name of the partitioned data set
     * @return the member names
     */
    public List<String> members(String dsn) throws Exception  {
        Element element = new Element("list-files");
        element.setAttribute("dsn", dsn);
        element.setAttribute("pds", String.valueOf(true));
        List<String> outputList = new LinkedList<>();
        Element result = send(new Document(element));
        if (result != null) {
            List<Element> children = result.getChildren();
            for (Element memberElement : children) {
                outputList.add(memberElement.getText());
            }
        }
        return outputList;
    }

    /**
     * Search for files based on pattern of the dsn name.
     *
     * @param dsnPattern pattern of the dsn name
     * @return the matching files with their attributes
     */
    public List<FileInfo> search(String dsnPattern) throws Exception {
        Element element = new Element("list-files");
        element.setAttribute("dsn", dsnPattern);
        List<FileInfo> outputList = new LinkedList<>();
        Element result = send(new Document(element));
        if (result != null) {
            List<Element> children = result.getChildren();
            for (Element memberElement : children) {
                FileInfo info = new FileInfo(memberElement.getText());
                for (Attribute attribute : memberElement.getAttributes()) {
                    info.getAttributes().put(attribute.getName(), attribute.getValue());
                }
                outputList.add(info);
            }
        }
        return outputList;
    }
}
