package de.welmevan.jdbcserver.jdbccommons.pl1.pict;

public class PL1pictParser {
	String parseString;
	PictSpecContext pictSpecContext;

	public PL1pictParser(String parseString) {
		this.parseString = parseString;
	}
	
	/**
	 * Classifies the PICTURE string by its kind of picture; no parse tree is
	 * built yet.
	 * @return always null
	 */
	public PictSpecContext pictSpec(){
		boolean isCharPict = false;
		boolean isNumPict = false;
		boolean isFloatPict = false;
		
		// Order decides the kind: a string with A or X counts as a character picture even if it
		// also has E, and only an E without A or X makes it a float picture.
		if(parseString.contains("A") || parseString.contains("X")){
			isCharPict = true;
		} else if (parseString.contains("E")){
			isFloatPict = true;
		} else if (parseString.contains("K")){
			// TODO: How to differentiate pictspec and multiplied charpict?! MULTCHARPICT should be a logical level above
		}
		
		// The flags are local, so the result carries no classification, and pictSpecContext is
		// never assigned.
		return null;
	}
	
	public static class PictSpecContext {
		
	}
}
