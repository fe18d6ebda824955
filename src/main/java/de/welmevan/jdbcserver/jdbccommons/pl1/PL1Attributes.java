/*
 * Fixed set of PL1 attribute keywords, from ALIGNED through UNSIGNED.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1;

/**
 * PL1 attributes types
 */
public enum PL1Attributes {ALIGNED, BINARY, DECIMAL, FIXED, FLOAT, 
                               SIGNED, UNALIGNED, UNION, UNSIGNED};
