/*
 * Keeps objects in memory for each pair of request UUID and client connection, grouped by each
 * object's runtime class, behind one shared instance from getDefault. put files an object under
 * its exact class. get and getAll look up the requested class first, then fall back to a stored
 * class assignable to it, so callers may ask by superclass or interface. remove, removeAll and
 * cleanup drop one object, one pair or all pairs of a connection, and every method is synchronized
 * on the instance.
 */
package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Data for generic scratch pad function.
 */
public class ScratchPadManager
{
  private static ScratchPadManager instance;

  /**
   * The outer key is the UUID and connection pair, the inner key is the exact class seen by put,
   * and each list keeps objects in insertion order, duplicates included.
   */
  private final Map<Key, Map<Class, List<Object>>> dataMap = new HashMap<>();

  public static synchronized ScratchPadManager getDefault()
  {
    if (instance == null)
    {
      instance = new ScratchPadManager();
    }
    return instance;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized String toString()
  {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<Key, Map<Class, List<Object>>> entry : dataMap.entrySet())
    {
      // Appends the number of class groups stored for the pair, not the number of objects.
      sb.append(entry.getKey()).append(" = ").append(entry.getValue().size());
      sb.append("\n");
    }

    return sb.toString();
  }

  public synchronized void put(UniqueConnectionIdentifier connectionId, UUID uuid, Object data)
  {
    Key key = new Key(uuid, connectionId);

    Map<Class, List<Object>> map = dataMap.get(key);
    if (map == null)
    {
      map = new HashMap<>();
      dataMap.put(key, map);
    }

    // Grouping uses data.getClass(), so an ArrayList is filed under ArrayList, not List, and a
    // null data throws NullPointerException.
    List<Object> list = map.get(data.getClass());
    if (list == null)
    {
      list = new LinkedList<>();
      map.put(data.getClass(), list);
    }

    list.add(data);
  }

  public synchronized void remove(UniqueConnectionIdentifier connectionId, UUID uuid, Object data)
  {
    Key key = new Key(uuid, connectionId);

    Map<Class, List<Object>> map = dataMap.get(key);
    if (map != null)
    {
      Class<? extends Object> c = data.getClass();
      List<Object> list = map.get(c);
      // The assignable search runs only when no list exists for the exact class; if that list
      // exists but lacks the object, nothing else is tried.
      if (list == null)
      {
        // try to find subclass
        for (Map.Entry<Class, List<Object>> entry : map.entrySet())
        {
          if (c.isAssignableFrom(entry.getKey()))
          {
            if (entry.getValue().remove(data))
            {
              // data removed, stop search
              break;
            }
          }
        }
        // no other class seems to match, we are done
      }
      else
      {
        list.remove(data);
      }
    }
  }

  public synchronized int removeAll(UniqueConnectionIdentifier connectionId, UUID uuid)
  {
    Key key = new Key(uuid, connectionId);

    // Returns the number of class groups dropped, so a pair holding three Strings and one Integer
    // yields 2, and an unknown pair yields 0.
    Map<Class, List<Object>> map = dataMap.remove(key);

    return map != null ? map.size() : 0;
  }

  public synchronized <T> T get(UniqueConnectionIdentifier connectionId, UUID uuid, Class<T> c)
  {
    List<T> list = getAll(connectionId, uuid, c);
    // Yields null both for an unknown pair and for a pair with no matching object.
    return list != null && !list.isEmpty() ? list.get(0) : null;
  }

  public synchronized void cleanup(UniqueConnectionIdentifier connectionId)
  {
    List<Key> allocatedResources = dataMap.keySet().stream().filter((key) -> key.getConnectionId().equals(connectionId)).collect(Collectors.toList());

    for (Key key : allocatedResources)
    {
      dataMap.remove(key);
    }
  }

  public synchronized <T> List<T> getAll(UniqueConnectionIdentifier connectionId, UUID uuid, Class<T> c)
  {
    Key key = new Key(uuid, connectionId);

    Map<Class, List<Object>> map = dataMap.get(key);
    if (map != null)
    {
      List<Object> list = map.get(c);
      if (list == null)
      {
        // attempt to find a stored subclass or implementation
        for (Class value : map.keySet())
        {
          // The loop has no break, so when several stored classes are assignable, the last one met
          // in HashMap iteration order supplies the list.
          if (c.isAssignableFrom(value))
          {
            list = map.get(value);
          }
        }
      }
      // The stored list itself is returned; a known pair without a match gets an empty list, while
      // an unknown pair gets null below.
      return list != null ? (List<T>) list : Collections.EMPTY_LIST;
    }
    else
    {
      return null;
    }
  }

  /**
   * equals and hashCode both use UUID and connection, so a Key built fresh in each method finds
   * the entry stored under an equal one.
   */
  static class Key
  {
    private final UUID uuid;
    private final UniqueConnectionIdentifier connectionId;

    public Key(UUID uuid, UniqueConnectionIdentifier connectionId)
    {
      this.uuid = uuid;
      this.connectionId = connectionId;
    }

    @Override
    public int hashCode()
    {
      int hash = 3;
      hash = 67 * hash + Objects.hashCode(this.uuid);
      hash = 67 * hash + Objects.hashCode(this.connectionId);
      return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final Key other = (Key) obj;
      if (!Objects.equals(this.uuid, other.uuid))
      {
        return false;
      }
      if (!Objects.equals(this.connectionId, other.connectionId))
      {
        return false;
      }
      return true;
    }

    public UniqueConnectionIdentifier getConnectionId()
    {
      return connectionId;
    }

    public UUID getUuid()
    {
      return uuid;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
      return connectionId + ": " + uuid;
    }
  }
}
