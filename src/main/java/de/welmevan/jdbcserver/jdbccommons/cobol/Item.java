package de.welmevan.jdbcserver.jdbccommons.cobol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data description entry of the copybook DOM: a group with subordinate items or an elementary
 * item. Storage length counts one occurrence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Item {

    @XmlAttribute
    private String name;
    @XmlAttribute
    private String picture;
    @XmlAttribute
    private String usage;
    @XmlAttribute
    private Boolean numeric;
    @XmlAttribute
    private Boolean signed;
    @XmlAttribute(name = "insert-decimal-point")
    private Boolean insertDecimalPoint;
    @XmlAttribute
    private Integer scale;
    @XmlAttribute(name = "storage-length")
    private int storageLength;
    @XmlAttribute(name = "display-length")
    private int displayLength;
    @XmlAttribute
    private Integer occurs;
    @XmlAttribute(name = "depending-on")
    private String dependingOn;
    @XmlAttribute
    private String redefines;
    @XmlElement(name = "item")
    private List<Item> item;
    @XmlElement(name = "condition")
    private List<Condition> condition;

    public List<Item> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return item;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getUsage() {
        return usage;
    }

    public Boolean isNumeric() {
        return numeric;
    }

    public Boolean isSigned() {
        return signed;
    }

    public Boolean isInsertDecimalPoint() {
        return insertDecimalPoint;
    }

    public Integer getScale() {
        return scale;
    }

    public int getStorageLength() {
        return storageLength;
    }

    public int getDisplayLength() {
        return displayLength;
    }

    public Integer getOccurs() {
        return occurs;
    }

    public String getDependingOn() {
        return dependingOn;
    }

    public String getRedefines() {
        return redefines;
    }
}
