package de.welmevan.jdbcserver.accessor.mainframe;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Formats and parses timestamps whose fraction has more digits than the milliseconds
 * FastDateFormat supports.
 */
public class TimestampFormatter {

	private final FastDateFormat formatter;
	private final String pattern;
	private int firstIndex = -1;
	private int lastIndex = -1;

	public TimestampFormatter(String pattern) {

		// Timestamp pattern can be e.g.: YYYY-MM-dd-HH.mm.ss.SSSS

		final int nanoDigitsCount = StringUtils.countMatches(pattern, "S");

		// Up to three S digits FastDateFormat handles alone; longer runs are cut from the pattern
		// and processed separately.
		if (nanoDigitsCount > 3) {
			// FastDateFormat parses milliseconds (3 digits)
			// Split pattern in 3 parts - before S, after S, and S that will be handled separately
			this.firstIndex = pattern.indexOf("S");
			this.lastIndex = pattern.lastIndexOf("S");
			final String prefix = pattern.substring(0, this.firstIndex);
			final String suffix = pattern.substring(this.lastIndex + 1);
			this.pattern = prefix + suffix;
		} else {
			this.pattern = pattern;
		}
		
		this.formatter = FastDateFormat.getInstance(this.pattern);

	}

	public String format(Timestamp timestamp) {
		StringBuilder str = new StringBuilder(formatter.format(timestamp));
		if (firstIndex != -1 && lastIndex != -1) {
			// We have nanoseconds
			
			// Take the leading fraction digits of the nine-digit nanoseconds and insert them where
			// the S run was. Example: SSSS gives 0123 for 12345678 nanoseconds.
			String nanoStr = String.format("%09d", timestamp.getNanos());
			nanoStr = StringUtils.rightPad(nanoStr, lastIndex - firstIndex + 1, '0').substring(0, lastIndex - firstIndex + 1);
			
			// Works only because the formatted prefix has the same length as the pattern prefix.
			str.insert(firstIndex, nanoStr);
		}
		
		return str.toString();
	}

	public Timestamp parse(String timestampStr) throws ParseException {
		int nanos = -1;
		
		if (firstIndex != -1 && lastIndex != -1) {
			// We have nanoseconds
			
			// Read them from the string...
			nanos = Integer.valueOf(timestampStr.substring(firstIndex, lastIndex + 1));
			
			//... and remove them from the string
			timestampStr = timestampStr.substring(0, firstIndex) + timestampStr.substring(lastIndex + 1);
			
			// Scale the fraction up to nanoseconds (9 digits)
			for (int i = lastIndex - firstIndex + 1; i < 9; i++) {
				nanos *= 10;
			}
		}

		Date date = formatter.parse(timestampStr);

		Timestamp timestamp = new Timestamp(date.getTime());
		if (nanos != -1) {
			// Replaces the whole sub-second part, including any milliseconds the formatter
			// produced.
			timestamp.setNanos(nanos);
		}
		return timestamp;
		
	}

}
