/*
 * Group item that holds ordered children, either fields or nested sections, and lays them out.
 * addItem gives each new child an offset equal to the section's length so far, and getLength takes
 * the furthest end reached by any child. createSection and createField build children with this
 * section as parent and append them, so children must be created in layout order. Type collection,
 * the varying-length check and the offset printout recurse into nested sections.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Section extends AbstractItem {

  private List<AbstractItem> fields = new ArrayList<>();

  public Section(Item parent, String name) {
    super(parent, name);
  }

  /**
   * Replaces the whole list, and the positions already stored in it are not recomputed.
   */
  public void setFields(List<AbstractItem> fields) {
    this.fields = fields;
  }

  @Override
  public AbstractItem getItem(String name) {
    for (AbstractItem field : fields) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }


  /**
   * Prints a row of child indexes, then a row of their positions, with "*" for repeated children,
   * each padded to width 5. Nested sections follow, one after another.
   */
  public String printOffsets() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getName()).append(":\n");
    for (int i = 0; i < fields.size(); i++) {
      sb.append(StringUtils.leftPad(String.valueOf(i), 5)).append(" ");
    }
    sb.append("\n");
    for (AbstractItem field : fields) {
      if (field.getMaximumOccurrences() > 1) {
        sb.append(StringUtils.leftPad("*", 5)).append(" ");
      } else {
        sb.append(StringUtils.leftPad(String.valueOf(field.getPosition()), 5)).append(" ");
      }
    }
    sb.append("\n");
    for (AbstractItem field : fields) {
      if (field instanceof Section) {
        Section section = (Section) field;
        sb.append(section.printOffsets());
      }
    }
    return sb.toString();
  }

  public Section createSection(String name) {
    return (Section) addItem(new Section(this, name));
  }

  public Field createField(String name, String typeName, int length) {
    return (Field) addItem(new Field(this, name, typeName, length, length, 0));
  }


  public Field createField(String name, String typeName, int length, int scale) {
    return (Field) addItem(new Field(this, name, typeName, length, length, scale));
  }

  public Set<String> getUsedTypes() {
    final Set<String> typeSet = new HashSet<>();
    for (AbstractItem item : fields) {
      if (item instanceof Field) {
        final Field field = (Field) item;
        typeSet.add(field.getType());
      } else {
        // Any child that is not a Field is cast to Section, so other item types here would throw
        // ClassCastException.
        typeSet.addAll(((Section) item).getUsedTypes());
      }
    }
    return typeSet;
  }

  public List<AbstractItem> getItems() {
    return fields;
  }

  @Override
  public boolean containsVaryingLengthElements() {
    if (getOccurrenceCounterField() != null) {
      return true;
    }
    for (AbstractItem a : fields) {
      if (a.containsVaryingLengthElements()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Places the item right after the items so far, so items must be added in layout order. With CHAR 5
   * at 0, the next item gets 5. A last position of -1 restarts at 0.
   */
  public AbstractItem addItem(AbstractItem f) {
    if (fields.isEmpty()) {
      f.setPosition(0);
    } else {
      final AbstractItem lastField = fields.get(fields.size() - 1);
      int pos = lastField.getPosition();
      f.setPosition(pos == -1 ? 0 : getLength());
    }
    fields.add(f);
    return f;
  }

  /**
   * Length of one occurrence: the end of the item reaching furthest, each item counted with all its
   * occurrences, so items that redefine others add nothing.
   */
  @Override
  public int getLength() {
    int fulllength = 0;
    for (AbstractItem f : fields) {
      // A CHAR 5 at 0 followed by a length-2 item repeated 3 times at 5 gives max(5, 5 + 6) = 11;
      // a negative position counts as 0.
      fulllength = Math.max(fulllength, Math.max(f.getPosition(), 0) + f.getLength() * f.getMaximumOccurrences());
    }
    return fulllength;
  }
}
