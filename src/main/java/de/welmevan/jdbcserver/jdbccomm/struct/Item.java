package de.welmevan.jdbcserver.jdbccomm.struct;

import javax.script.CompiledScript;
import javax.script.ScriptEngine;

/**
 * Node of a record layout tree: either a field or a section.
 */
public interface Item {

  /**
   * If no item of this name exists in this section
   *
   * @param name
   * @return null
   */
  public Item getItem(String name);

  public Item getParent();

  public String getName();

  /**
   * Offset relative to the parent item.
   */
  public int getPosition();

  /**
   * Offset from the root, built by adding parent positions.
   */
  public int getAbsolutePosition();

  public int getLength();

  public String getOccurrenceCounterField();

  public int getMaximumOccurrences();

  /**
   * May be NULL, if this item has no persistent condition
   *
   * @return
   */
  public String getCondition();

  public CompiledScript getCompiledCondition(ScriptEngine engine);
}
