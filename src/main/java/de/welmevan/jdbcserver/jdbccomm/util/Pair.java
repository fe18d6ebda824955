package de.welmevan.jdbcserver.jdbccomm.util;

import java.util.Objects;

/**
 * Pair of two values, either of which may be null; the second one can be replaced. Equal when both values are equal.
 */
public final class Pair<A, B>
{
  private final A first;
  private B second;

  public Pair(A first, B second)
  {
    this.first = first;
    this.second = second;
  }

  public A first()
  {
    return first;
  }

  public B second()
  {
    return second;
  }

  public void second(B second)
  {
    this.second = second;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof Pair))
    {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(first, second);
  }

  @Override
  public String toString()
  {
    return "(" + first + ", " + second + ")";
  }
}
