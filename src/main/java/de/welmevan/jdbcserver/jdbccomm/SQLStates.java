/*
 * Collects five-character SQLSTATE strings as constants. Each constant's name is S followed by its
 * own value, which makes a code searchable by its digits. Received codes are ordinary strings, so
 * comparing them with these constants needs equals rather than identity.
 */
package de.welmevan.jdbcserver.jdbccomm;

public class SQLStates {

    /**
     * New codes should follow the same pattern, so that the name always spells out the exact
     * value.
     */
    public final static String S42604 = "42604";

    public final static String S01006 = "01006";

    public final static String S42612 = "42612";

    public final static String S42710 = "42710";

    public final static String S42704 = "42704";

    public final static String S42601 = "42601";

    public final static String S42802 = "42802";

    public final static String S23505 = "23505";

    public final static String S57011 = "57011";

    public final static String S42703 = "42703";

    public final static String S22021 = "22021";

    public final static String S22007 = "22007";

    public final static String S42501 = "42501";

    public final static String S42502 = "42502";

    public final static String S42832 = "42832";

    public final static String S22018 = "22018";

    public final static String S42815 = "42815";

    public final static String S42610 = "42610";

    public final static String S20000 = "20000";

    public final static String S22522 = "22522";

    public final static String S42804 = "42804";

    public final static String S42807 = "42807";

    public final static String S42819 = "42819";

    public final static String S42818 = "42818";

    public final static String S42828 = "42828";

    public final static String S42707 = "42707";

    public final static String S54005 = "54005";

    public final static String S55017 = "55017";

    public final static String S56038 = "56038";

    public final static String S46002 = "46002";

}
