package de.welmevan.jdbcserver.command.sql;

import java.util.LinkedList;
import java.util.List;

/**
 * The parameter sets of a prepared statement; the first set is the one in use.
 */
public final class ParameterValueData
{
  private List<Object[]> values = new LinkedList<>();

  public List<Object[]> getValues()
  {
    return values;
  }

  public void setValues(List<Object[]> values)
  {
    this.values = values;
  }

  public Object[] getLatestValues()
  {
    if (values.isEmpty())
    {
      throw new RuntimeException("No parameter values provided");
    }
    return values.get(0);
  }
}
