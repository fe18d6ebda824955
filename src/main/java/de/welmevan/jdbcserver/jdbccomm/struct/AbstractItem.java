/*
 * Base for the nodes of a record layout tree, shared by Section and Field. Each item keeps its
 * parent, name, offset within the parent and repeat count. Absolute offsets, dotted names and
 * field paths are found by walking the parent chain upward, so the parent must be set before any
 * of these is asked for. A condition string is wrapped into a JavaScript function, compiled once
 * and cached per item. Equality and hashing use only the name and the parent.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public abstract class AbstractItem implements Item {


  /**
   * Repeat count of the item; Section.getLength multiplies the item length by it, so the default
   * of 1 means a single occurrence.
   */
  private int maximumOccurrences = 1;
  /**
   * Used i.E. for arrays or for counters
   */
  private String occurrencesField = null;
  private String name;

  private CompiledScript compiledCondition = null;
  private Item parent;
  /**
   * -1 until a Section places the item; getAbsolutePosition counts any value of 0 or less as 0.
   */
  private int position = -1;
  private String condition;
  private String redefine;

  public String getRedefine() {
    return redefine;
  }

  public void setRedefine(String redefine) {
    this.redefine = redefine;
  }

  /**
   * Casts the parent to Section and looks for any child of it, this item included, whose redefine
   * names this item; a root item always yields false.
   */
  public boolean isUsedAsRedefine() {
    if (null != getParent()) {

      for (AbstractItem i : ((Section) getParent()).getItems()) {
        if (getName().equals(i.getRedefine())) {
          return true;
        }
      }
    }
    return false;
  }


  @Override
  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Path of item names from below the root item down to this item; the root itself is not included.
   *
   * @return
   */
  public ItemPath getFieldPath() {
    // Built on first call and cached, so a later setName or a different parent is not reflected.
    // The loop stops at the item whose parent is null, which leaves the root out: for root R,
    // section S and field F the path is S, F.
    if (path == null) {
      List<String> list = new LinkedList<>();
      for (Item theParent = this; theParent.getParent() != null; theParent = theParent.getParent()) {
        list.add(theParent.getName());
      }
      Collections.reverse(list);
      path = new ItemPath(list.toArray(new String[0]));
    }
    return path;
  }

  /**
   * Dot separated names of all parents followed by the name of this item.
   *
   * @param absolute
   * @return
   */
  public String toString(boolean absolute) {

    // Gives the same result for either value of absolute, and the recursion includes the root
    // name, so the example tree above gives "R.S.F".
    return ((getParent() != null) ? (((AbstractItem) getParent()).toString(true) + ".") : "") + getName();
  }

  @Override
  public CompiledScript getCompiledCondition(ScriptEngine engine) {
    // Compiled only on the first call; later calls return the cached script whatever engine is
    // passed. The condition becomes the body of evaluate(), so it has to use return, and the
    // result lands in the script variable rc.
    if (compiledCondition == null) {
      String content = "try{load(\"nashorn:mozilla_compat.js\");\n}catch (e){}\n"
                       + "function evaluate() {\n"
                       + getCondition()
                       + "\n"
                       + "}\n"
                       + "var rc = evaluate(); ";
      try {
        // The engine must implement Compilable, or the cast throws ClassCastException. On a
        // ScriptException nothing is cached, so the next call compiles again.
        compiledCondition = ((Compilable) engine).compile(content);
      } catch (ScriptException ex) {
        Logger.getLogger(AbstractItem.class.getName()).log(Level.SEVERE, null, ex);
        return null;
      }
    }
    return compiledCondition;
  }

  public void setOccurrencesField(String occurrencesField) {
    this.occurrencesField = occurrencesField;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // Hashing the parent recurses through all ancestors, matching equals.
    hash = 97 * hash + Objects.hashCode(this.name);
    hash = 97 * hash + Objects.hashCode(this.parent);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AbstractItem other = (AbstractItem) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    if (!Objects.equals(this.parent, other.parent)) {
      return false;
    }
    return true;
  }

  private ItemPath path = null;

  @Override
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public int getAbsolutePosition() {

    // Adds the offsets of all ancestors. A section at 10 inside a root at -1, holding a field at
    // 4, gives 0 + 10 + 4 = 14.
    int parentPosition = 0;
    if (getParent() != null) {
      parentPosition = getParent().getAbsolutePosition();
    }
    int position = getPosition();
    return parentPosition + (position > 0 ? position : 0);
  }


  @Override
  public Item getParent() {
    return parent;
  }

  public AbstractItem(Item parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  /**
   * Looks only at this item's counter field; Section overrides this to search its children too.
   */
  public boolean containsVaryingLengthElements() {
    if (getOccurrenceCounterField() != null) {
      return true;
    }
    return false;
  }

  @Override
  public String getOccurrenceCounterField() {
    return occurrencesField;
  }

  @Override
  public int getMaximumOccurrences() {
    return maximumOccurrences;
  }

  public void setMaximumOccurrences(int maximumOccurrences) {
    this.maximumOccurrences = maximumOccurrences;
  }


  /**
   * Name has the form <sectionname>[\<occurrence>] in case of array-sections
   *
   * @return
   */
  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * TODO: I assume a little bit more cases, when alignment can occur and have to be configurable.
   */
  private int alignment = -1;

  public int getAlignment() {
    return alignment;
  }

  public void setAlignment(int alignment) {
    this.alignment = alignment;
  }
}
