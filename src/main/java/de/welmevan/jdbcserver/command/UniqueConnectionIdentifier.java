package de.welmevan.jdbcserver.command;

/**
 * Identity of one socket session. Equal when built from the same number.
 */
public final class UniqueConnectionIdentifier
{
  private final int id;

  public UniqueConnectionIdentifier(int id)
  {
    this.id = id;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof UniqueConnectionIdentifier && ((UniqueConnectionIdentifier) o).id == id;
  }

  @Override
  public int hashCode()
  {
    return Integer.hashCode(id);
  }

  @Override
  public String toString()
  {
    return "Connection-" + id;
  }
}
