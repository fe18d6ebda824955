/*
 * An ordered list of item names that locates an item below the root. It is compared by content, so
 * equal paths match as map keys. The constructor and setPathElements keep the given array as it
 * is, and getPathElements returns that same array.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ItemPath {

  private String[] pathElements;

  public ItemPath(String... pathElements) {
    this.pathElements = pathElements;
  }

  /**
   * Copies the path with one element replaced. pos must lie between 0 and size() - 1, or the array
   * access throws. A, B with (1, "C") gives A.C.
   */
  public ItemPath copyAndExchange(int pos, String newItem) {
    final String[] newPath = new String[pathElements.length];
    System.arraycopy(pathElements, 0, newPath, 0, pathElements.length);
    newPath[pos] = newItem;
    return new ItemPath(newPath);
  }

  public int size() {
    return pathElements.length;
  }

  /**
   * Returns null for paths of zero or one element; A.B.C gives A.B.
   */
  public ItemPath getParentPath() {
    if (pathElements.length <= 1) {
      return null;
    }
    final String[] newPath = new String[pathElements.length - 1];
    System.arraycopy(pathElements, 0, newPath, 0, pathElements.length - 1);
    return new ItemPath(newPath);
  }


  @Override
  public String toString() {
    // Joins the elements with dots; an empty path gives "".
    return Arrays.stream(pathElements).collect(Collectors.joining("."));
  }

  public String[] getPathElements() {
    return pathElements;
  }

  public void setPathElements(String[] pathElements) {
    this.pathElements = pathElements;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // deepHashCode pairs with the deepEquals used in equals.
    hash = 43 * hash + Arrays.deepHashCode(this.pathElements);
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
    final ItemPath other = (ItemPath) obj;
    if (!Arrays.deepEquals(this.pathElements, other.pathElements)) {
      return false;
    }
    return true;
  }


}
