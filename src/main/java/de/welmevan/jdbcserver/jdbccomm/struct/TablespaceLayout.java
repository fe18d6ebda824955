/*
 * Holds a layout as a tree of sections and fields under one start section and answers lookups on
 * it: by path (getItem, getField), by name up the parent chain, and by flat field index.
 * getFieldIndexes builds its path-to-index map on its first call and keeps it, so the start
 * section must be set before that call. The layout also carries a file name and a default string
 * charset.
 */
package de.welmevan.jdbcserver.jdbccomm.struct;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TablespaceLayout {
    public static final String START_SECTION_NAME="start";
    public static final String REMAINING_BYTES="REMAINING_BYTES";
    protected Section startSection=new Section(null, START_SECTION_NAME);
    private String fileName=null;
    /** The mapped field path is mapped to the related field's index */
    private Map<ItemPath, List<Integer>> pathIndexMap;
    private  Charset charset=Charset.defaultCharset();

    /**
     * Asks the given item, then its parent, and so on upward, for an item of this name; the
     * nearest hit wins and must be a field, or a RuntimeException is thrown. Returns null when no
     * ancestor has the name.
     */
    public static Field findOccurrenceCounterField(Item currentItem, String name) {
        while (currentItem!=null) {
            Item item=currentItem.getItem(name);
            if (item!=null) {
                if (item instanceof Field) {
                    return (Field)item;
                } else {
                    throw new RuntimeException("Occurrence counter field "+name+" is not a field, but a section");
                }
            }
            currentItem=currentItem.getParent();
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

	// return type depends on input parameter
	public AbstractItem getItem(ItemPath path) {
		if (REMAINING_BYTES.equals(path.getPathElements()[0])) {
			return new Field(null, REMAINING_BYTES, "BINARY", 32768, 0, 0);
		}

		AbstractItem item;
		AbstractItem matchedItem = null;
		Section current = getStartSection();

		// Each element is looked up in the last section reached, so a field in the middle of the
		// path leaves that section in place and the next element is looked up beside it. Returns
		// null as soon as one element is missing.
		for (String pathElement : path.getPathElements()) {
			item = current.getItem(pathElement);
			if (item == null) {
				return null;
			} else {
				matchedItem = item;
			}
			if (item instanceof Section) {
				current = (Section) item;
			}
		}

		return matchedItem;
	}

	public Field getField(ItemPath path) {
		AbstractItem item = getItem(path);
		if (item instanceof Field) {
			return (Field) item;
		}
		return null;
	}

	public List<Integer> getFieldIndexes(ItemPath path) {
		if (pathIndexMap == null) {
			pathIndexMap = new HashMap<>();
			calculateFieldIndexes();
		}
		return pathIndexMap.get(path);
	}

	/**
	 * Walks depth-first in document order, because a section's children go to the front of the
	 * queue. Each field takes the next index, and every visited path records the index it started
	 * at. An item with a redefine jumps back to the start index of the sibling it names, which
	 * must already have been visited. Example: A, B, then C redefining A, then D gives A=0, B=1,
	 * C=0, D=1.
	 */
	private void calculateFieldIndexes() {
		Map<ItemPath, Integer> tempMap = new HashMap<>();
		List<AbstractItem> todo = new ArrayList<>();
		todo.add(getStartSection());
		int currentIndex = 0;
		while (!todo.isEmpty()) {
			AbstractItem i = todo.remove(0);
			if (i.getRedefine() != null) {
				ItemPath referencedField = i.getFieldPath()
						.copyAndExchange(i.getFieldPath().size() - 1, i.getRedefine());
				if (!tempMap.containsKey(referencedField)) {
					throw new RuntimeException("The referenced field " + referencedField.toString()
							+ " has not been processed yet");
				} else {
					currentIndex = tempMap.get(referencedField);
				}
			}
			ItemPath path = i.getFieldPath();
			tempMap.put(path, currentIndex);
			if (i instanceof Section) {
				todo.addAll(0, ((Section) i).getItems());
			} else if (i instanceof Field) {
				// A path met more than once collects each of its indexes in visit order.
				List<Integer> list = pathIndexMap.get(path);
				if (list == null ) {
					list = new LinkedList<Integer>();
					pathIndexMap.put(path, list);
				}
                list.add(currentIndex);
                currentIndex++;
			} else {
				throw new RuntimeException("Unsupported action");
			}
		}
	}

	public Charset getDefaultStringEncoding() {
		return charset;
	}

	/**
	 * Charset.forName throws on an unknown or unsupported name, and the previous charset stays in
	 * place.
	 */
	public void setDefaultStringEncoding(String defaultStringEncoding) {
		this.charset = Charset.forName(defaultStringEncoding);
	}

	public Section getStartSection() {
		return startSection;
	}

	public void setStartSection(Section startSection) {
		this.startSection = startSection;
	}

	public List<Item> getAllItems() {
		return getAllItems(startSection);
	}

	/**
	 * Lists the section's contents in pre-order, each subsection just before its own items; the
	 * section itself is not included, and each call returns a new list.
	 */
	private List<Item> getAllItems(Section section) {
		List<Item> outputList = new LinkedList<>();

		for (AbstractItem item : section.getItems()) {
			outputList.add(item);
			if (item instanceof Section) {
				Section subsection = (Section) item;
				outputList.addAll(getAllItems(subsection));
			}
		}
		return outputList;
	}

}
