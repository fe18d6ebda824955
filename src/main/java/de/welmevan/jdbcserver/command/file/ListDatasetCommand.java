/*
 * Lists data sets for a client. With pds set, it returns the member names of the data set named by
 * dsn; otherwise it searches the catalog for data sets matching dsn and returns each name with its
 * volume and record length when known. A record length the catalog doesn't give is taken from the
 * data set's DSCB on its volume, which also tells whether the data set is partitioned.
 */
package de.welmevan.jdbcserver.command.file;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;

import de.welmevan.jdbcserver.command.AbstractServerCommand;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

public class ListDatasetCommand extends AbstractServerCommand
{

    private static final String FIELD_VOLSER = "VOLSER";
    private static final String FIELD_ENTNAME = "ENTNAME";
    private static final String FIELD_LRECL = "LRECL";

    public ListDatasetCommand(UniqueConnectionIdentifier connectionId, Document doc)
    {
        super(connectionId, doc);
    }

    @Override
    public Element execute() throws Exception
    {
        Element root = doc.getRootElement();
        String dsn = root.getAttributeValue("dsn"); // Generic name
        // parseBoolean gives false for a missing or non-true attribute, so the catalog search is
        // the default.
        boolean isPds = Boolean.parseBoolean(root.getAttributeValue("pds"));

        Element resultElement = new Element("result");

        if (isPds)
        {
            PdsDirectory dir = new PdsDirectory(dsn);
            Iterator iter = dir.iterator();

            while (iter.hasNext())
            {
                PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo)iter.next();
                // Each member becomes a pds element holding just its name.
                resultElement.addContent(new Element("pds").setText(info.getName()));
            }
            dir.close();
        }
        else
        {
            CatalogSearch searcher = new CatalogSearch(dsn, 64000);
            searcher.addFieldName(FIELD_ENTNAME);
            searcher.addFieldName(FIELD_VOLSER);
            searcher.addFieldName(FIELD_LRECL);
            searcher.search();

            while (searcher.hasNext())
            {
                CatalogSearch.Entry entry = (CatalogSearch.Entry) searcher.next();
                // Entries that aren't data sets are skipped.
                if (entry.isDatasetEntry())
                {
                    CatalogSearchField entryNameField = entry.getField(FIELD_ENTNAME);
                    CatalogSearchField volumeField = entry.getField(FIELD_VOLSER);
                    CatalogSearchField lreclField = entry.getField(FIELD_LRECL);

                    Element entryElement = new Element("entry");
                    // The name is trimmed before it is used as element text and in the DSCB
                    // lookup.
                    String fdsn = entryNameField.getFString().trim();
                    entryElement.setText(fdsn);

                    // -1 stands for a length the catalog search did not return, and it stays -1
                    // unless the DSCB supplies one.
                    int lrecl = lreclField.getInt();

                    if (volumeField.getFString() != null) // If volSer != null, this is a cataloged DSN, so we can get lrecl from there.
                    {
                        String volume = volumeField.getFString().trim();

                        entryElement.setAttribute("volume", volume);

                        // The DSCB is read only when the catalog gave a volume but no record
                        // length.
                        if (lrecl == -1)
                        {
                            try
                            {
                                Format1DSCB dscb = ZFile.obtainDSN("//'" + fdsn + "'", volume);
                                lrecl = dscb.getDS1LRECL();
                                // The pds attribute is set only here, and it is true only when the
                                // DSORG value equals 0x200 exactly.
                                entryElement.setAttribute("pds", String.valueOf(0x200 == dscb.getDS1DSORG()));
                            }
                            catch (RcException e)
                            {
                                // A failed DSCB read is logged and the entry is still listed,
                                // without lrecl.
                                Logger.getLogger(ListDatasetCommand.class.getName()).log(Level.SEVERE, "DSCB obtaion returned rc = {0} {1}", new Object[]
                                {
                                    e.getRc(), e.getMessage()
                                });
                            }
                        }
                    }
                    // lrecl is left out rather than sent as -1.
                    if (lrecl != -1)
                    {
                        entryElement.setAttribute("lrecl", String.valueOf(lrecl));
                    }
                    resultElement.addContent(entryElement);
                }
            }
        }
        return resultElement;
    }
}
