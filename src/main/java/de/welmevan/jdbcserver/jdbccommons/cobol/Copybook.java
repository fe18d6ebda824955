package de.welmevan.jdbcserver.jdbccommons.cobol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Root of the copybook DOM that cb2xml returns; holds the top-level items in source order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Copybook {

    @XmlElement(name = "item")
    private List<Item> item;

    public List<Item> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return item;
    }
}
