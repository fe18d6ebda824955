package de.welmevan.xdm.utils.template;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;

public class TemplateUtilities {

    /**
     * One Configuration is shared by every call and every thread; changing its settings here
     * changes the output of all templates.
     */
    private static Configuration configuration = new Configuration();
    /**
     * Template the local or remote file located by URL with the given context
     *
     * @param resourcePath
     * @param properties
     * @return The templated output
     * @throws IOException
     * @throws ScriptException
     */
    public static String tailorFromURL(URL resourcePath, Map<String,Object> properties) throws IOException, ScriptException{
        // The remote or local content is decoded with the platform default charset, so the same
        // file can render differently on machines with different defaults.
        String content = IOUtils.toString(resourcePath, Charset.defaultCharset());
        return tailorContent(content, properties, resourcePath.getPath());
    }

    /**
     * Template the local file located by URL with the given context
     *
     * @param resourcePath
     * @param properties
     * @return The templated output
     * @throws FileNotFoundException
     * @throws ScriptException
     * @throws URISyntaxException
     */
    @Deprecated
    public static String tailorFromResource(URL resourcePath, Map<String,Object> properties)
            throws FileNotFoundException, ScriptException, URISyntaxException{
        // toURI then File only works for file: URLs; a jar: or http: URL fails here, which
        // tailorFromURL avoids by reading the stream.
        File file = new File(resourcePath.toURI());
        return tailor(file.getAbsolutePath(), properties);
    }

    /**
     * Template the String content with a context property
     *
     * @param templateContent
     * @param variableName key name of variable to be in the template
     * @param value value of variable to be in the template
     * @return The templated output
     * @throws ScriptException
     */
    public static String tailorContent(String templateContent, String variableName, Object value) throws ScriptException{
        // singletonMap is immutable and accepts a null value, so templates see exactly one
        // variable.
        return tailorContent(templateContent, Collections.<String,Object> singletonMap(variableName, value));
    }

    /**
     * Template the String content with a context property
     *
     * @param templateContent
     * @param variableName key name of variable to be in the template
     * @param value value of variable to be in the template
     * @param name name of the template
     * @return The templated output
     * @throws ScriptException
     */
    public static String tailorContent(String templateContent, String variableName, Object value, String name) throws ScriptException{
        return tailorContent(templateContent, Collections.<String,Object> singletonMap(variableName, value), name);
    }

    /**
     * Template the String content
     *
     * @param templateContent
     * @param properties
     * @return The templated output
     * @throws ScriptException
     */
    public static String tailorContent(String templateContent, Map<String,Object> properties) throws ScriptException {
        return tailorContent(templateContent, properties, "template");
    }
    /**
     * Template the content
     *
     * @param templateContent
     * @param properties
     * @param name the name of the template
     * @return The templated output
     * @throws ScriptException
     */
    public static String tailorContent(String templateContent, Map<String,Object> properties, String name) throws ScriptException {
        StringWriter writer = new StringWriter();
        Template template;

        try {
            // A new Template is parsed on every call, so nothing is cached between calls; the name
            // is used by FreeMarker in error messages, which is why tailorFromURL passes the URL
            // path.
            template = new Template(name, new StringReader(templateContent), configuration);

            // Without a boolean format, FreeMarker refuses to print a bare boolean such as
            // ${flag}; with it, true renders as "yes" and false as "no".
            template.setBooleanFormat("yes,no");
            template.process(properties, writer);
        } catch (IOException | TemplateException ex) {
            // Both read and template errors reach callers as ScriptException, so they handle a
            // single checked type.
            throw new ScriptException(ex);
        }

        return writer.toString();
    }


    /**
     * Template the file located by the template file path with the given context
     *
     * @param templateFileName
     * @param properties
     * @return The templated output
     * @throws FileNotFoundException
     * @throws ScriptException
     */
    public static String tailor(String templateFileName, Map<String,Object> properties) throws FileNotFoundException,
            ScriptException {

        // A missing file reaches the caller as the declared FileNotFoundException; other read
        // errors are rethrown as a RuntimeException.
        try (Reader in = new FileReader(templateFileName)) {
            return tailor(in, properties);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Template a file specified with a Reader with the given context
     *
     * @param in
     * @param properties
     * @return The templated output
     * @throws ScriptException
     */
    public static String tailor(Reader in, Map<String,Object> properties) throws ScriptException {
        try {
            // The Reader is read fully but not closed here; closing stays with the caller.
            return tailorContent(IOUtils.toString(in), properties);
        } catch (IOException ex) {
            throw new ScriptException(ex);
        }
    }

}
