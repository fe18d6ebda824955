package de.welmevan.jdbcserver.jdbccommons.cobol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A level 88 condition name of an item; read but not used for the layout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Condition {

    @XmlAttribute
    private String name;
    @XmlAttribute
    private String value;
}
