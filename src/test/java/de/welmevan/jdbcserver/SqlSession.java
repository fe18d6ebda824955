package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccomm.transport.SimpleTransportable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

/**
 * The connection, statement and result-set commands as a client sends them, over one logged-in
 * session with one open SQL connection (SIMPLE transportable).
 */
public final class SqlSession
{
  public final RemoteSession session;
  public final String connection;

  public SqlSession(RemoteSession session) throws Exception
  {
    this.session = session;
    // The uuid of the one connection opened here goes as connection-uuid on UPDATE_PARAMETER and
    // result-set NEXT and PREVIOUS requests.
    this.connection = session.send(new Element("connection").setAttribute("action", "OPEN")).getAttributeValue("uuid");
  }

  public Element send(Element request) throws Exception
  {
    return session.send(request);
  }

  /** PREPARE; the reply is the statement element with its uuid and parameter markers. */
  public Element prepare(String sql) throws Exception
  {
    Element prepare = new Element("connection").setAttribute("action", "PREPARE");
    prepare.addContent(new Element("sql").setText(sql));
    return send(prepare);
  }

  /**
   * Each parameter set holds the marker values in marker order. An Object[] passed by select
   * becomes a single set.
   */
  public void updateParameters(String statement, Object[]... parameterSets) throws Exception
  {
    String data = new SimpleTransportable<ArrayList<Object[]>>().serialize(new ArrayList<>(Arrays.asList(parameterSets)));
    send(new Element("statement").setAttribute("action", "UPDATE_PARAMETER").setAttribute("uuid", statement)
        .setAttribute("connection-uuid", connection).setText(data));
  }

  public Element executePrepared(String statement) throws Exception
  {
    // EXECUTE and CLOSE of a statement carry no connection-uuid.
    return send(new Element("statement").setAttribute("action", "EXECUTE").setAttribute("uuid", statement));
  }

  public void close(String statement) throws Exception
  {
    send(new Element("statement").setAttribute("action", "CLOSE").setAttribute("uuid", statement));
  }

  /** PREPARE, [UPDATE_PARAMETER,] EXECUTE and CLOSE of a statement that is no SELECT; the EXECUTE reply. */
  public Element execute(String sql, Object[]... parameterSets) throws Exception
  {
    String statement = prepare(sql).getAttributeValue("uuid");
    // The statement is closed even when UPDATE_PARAMETER or EXECUTE fails.
    try
    {
      if (parameterSets.length > 0)
      {
        updateParameters(statement, parameterSets);
      }
      return executePrepared(statement);
    }
    finally
    {
      close(statement);
    }
  }

  /** NEXT on a result set: up to count rows, null once the cursor ran out with no rows. */
  public List<Object[]> next(String resultSet, int count) throws Exception
  {
    Element data = send(new Element("result-set").setAttribute("action", "NEXT").setAttribute("uuid", resultSet)
        .setAttribute("connection-uuid", connection).setAttribute("record-count", String.valueOf(count)));
    // An empty reply text becomes an empty list, not null.
    return data.getText().isEmpty() ? new ArrayList<>() : new SimpleTransportable<ArrayList<Object[]>>().deserialize(data.getText());
  }

  /** PREPARE, EXECUTE, [UPDATE_PARAMETER,] NEXT for all rows, and the closes. */
  public List<Object[]> select(String sql, Object... parameters) throws Exception
  {
    String statement = prepare(sql).getAttributeValue("uuid");
    try
    {
      // EXECUTE comes before the parameter values; the rows are only fetched by the NEXT after
      // them.
      String resultSet = executePrepared(statement).getAttributeValue("uuid");
      if (parameters.length > 0)
      {
        updateParameters(statement, parameters);
      }
      // A single NEXT of at most 10000 rows; any further rows are not read.
      List<Object[]> rows = next(resultSet, 10000);
      // The result set is closed before the statement, and only when NEXT succeeded.
      send(new Element("result-set").setAttribute("action", "CLOSE").setAttribute("uuid", resultSet));
      return rows;
    }
    finally
    {
      close(statement);
    }
  }
}
