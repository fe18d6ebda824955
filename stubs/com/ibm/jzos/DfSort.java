package com.ibm.jzos;

import com.ibm.jzos.fields.BinaryAsBigDecimalField;
import com.ibm.jzos.fields.IbmDoubleField;
import com.ibm.jzos.fields.PackedDecimalAsBigDecimalField;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for DFSORT, the z/OS sort program, as started through IBM's z/OS Java toolkit (JZOS).
 * It runs inside this process and does the work of the control statements the project builds:
 * <ul>
 * <li>OPTION (FILSZ is only an estimate and is ignored) and RECORD TYPE/LENGTH;</li>
 * <li>INCLUDE COND=(p,l,f,op,constant) comparisons joined by AND/OR and parentheses: CH against
 * X'..' constants, BI, FI, FL and PD against decimal numbers; op is EQ, NE, GT, GE, LT or LE;</li>
 * <li>INREC OVERLAY=(p:C'..'), the constant in EBCDIC, a record extended with blanks if needed;</li>
 * <li>SORT FIELDS=(p,l,f,A|D,...) with f CH, BI, FI, FL or PD, or SORT FIELDS=COPY; the order of
 * equal keys is kept;</li>
 * <li>SUM FIELDS=(p,l,ZD,...): records with equal keys become the first one with the fields
 * summed; a sum that would overflow starts a new record.</li>
 * </ul>
 * Invalid packed data compares high when sorting and makes an INCLUDE comparison false, as SQL
 * does with NULL. SORTIN is the file named in "alloc fi(sortin) da(file)", in the form of the
 * project's emulated mainframe files: each record a 4-byte big-endian length and its bytes.
 * Positions count from 1 at the first data byte, for fixed and variable records alike. SORTOUT
 * records come with an RDW or cut or padded to a fixed length. A statement or record it cannot
 * process ends the sort with return code 16 and a message in the stderr lines.
 */
public class DfSort {

	private static final Charset EBCDIC = Charset.forName("IBM1047");
	private static final byte EBCDIC_BLANK = 0x40;

	private final Map<String, String> allocations = new HashMap<>();
	private final List<String> controlStatements = new ArrayList<>();
	private final List<String> stderrLines = new ArrayList<>();
	private boolean outputHasRdws;
	private int outputRecLen = -1;
	private Deque<byte[]> sortout = new ArrayDeque<>();
	private int returnCode = -1;

	private Predicate<byte[]> include;
	private final List<Object[]> overlays = new ArrayList<>();
	private final List<Key> keys = new ArrayList<>();
	private final List<int[]> sums = new ArrayList<>();

	/** Takes an allocation in the form "alloc fi(ddname) da(file) ...". */
	public void addAllocation(String allocation) {
		String dd = operand(allocation, "fi");
		String da = operand(allocation, "da");
		// An allocation without fi() or da() is dropped without an error; JZOS passes each
		// allocation to BPXWDYN.
		if (dd != null && da != null) {
			allocations.put(dd.toUpperCase(Locale.ROOT), da);
		}
	}

	public void addControlStatement(String statement) {
		controlStatements.add(statement);
	}

	/** SORTOUT records are cut or padded with zero bytes to this length. */
	public void setOutputStreamRecLen(int length) {
		outputRecLen = length;
	}

	/** Each SORTOUT record is preceded by its RDW. */
	public void setOutputStreamHasRdws() {
		outputHasRdws = true;
	}

	/** Without effect: the stand-in always runs in this process. */
	public void setSameAddressSpace(boolean sameAddressSpace) {
	}

	public void execute() {
		try {
			for (String statement : controlStatements) {
				parseStatement(statement.trim());
			}
			List<byte[]> records = readSortin();
			if (!keys.isEmpty()) {
				Comparator<byte[]> order = this::compareKeys;
				// List.sort is stable, so records with equal keys always keep their input order;
				// DFSORT promises that only with the EQUALS option.
				records.sort(order);
				if (!sums.isEmpty()) {
					records = summarize(records);
				}
			}
			sortout = new ArrayDeque<>(records);
			returnCode = 0;
		} catch (IOException | IllegalArgumentException e) {
			stderrLines.add(e.getMessage());
			sortout = new ArrayDeque<>();
			returnCode = 16;
		}
	}

	public InputStream getChildStdoutStream() {
		Deque<byte[]> records = sortout;
		return new SequenceInputStream(new Enumeration<InputStream>() {
			@Override
			public boolean hasMoreElements() {
				return !records.isEmpty();
			}

			@Override
			public InputStream nextElement() {
				return new ByteArrayInputStream(frame(records.poll()));
			}
		});
	}

	/**
	 * @throws RcException if the sort has not run or failed; the reason is in the stderr lines
	 */
	public int getReturnCode() {
		// Unlike JZOS, which returns DFSORT's return code, any code but 0 throws here.
		if (returnCode != 0) {
			throw new RcException(returnCode < 0 ? "the sort has not run" : "the sort ended with return code " + returnCode, returnCode);
		}
		return returnCode;
	}

	public List<String> getStderrLines() {
		return Collections.unmodifiableList(stderrLines);
	}

	private void parseStatement(String statement) {
		String[] parts = statement.split("\\s+", 2);
		String verb = parts[0].toUpperCase(Locale.ROOT);
		String operands = parts.length > 1 ? parts[1].trim() : "";
		switch (verb) {
		// OPTION and RECORD are accepted and their operands ignored; DFSORT acts on them, for
		// example RECORD TYPE=V for variable records.
		case "OPTION":
		case "RECORD":
			break;
		case "INCLUDE":
			Parser cond = new Parser(withPrefix(operands, "COND="));
			include = cond.primary();
			cond.end();
			break;
		case "INREC":
			Parser overlay = new Parser(withPrefix(operands, "OVERLAY="));
			overlay.expect("(");
			do {
				int position = overlay.number();
				overlay.expect(":C'");
				overlays.add(new Object[] {position, overlay.upTo('\'').getBytes(EBCDIC)});
			} while (overlay.accept(","));
			overlay.expect(")");
			overlay.end();
			break;
		case "SORT":
			String fields = withPrefix(operands, "FIELDS=");
			if (!fields.equals("COPY")) {
				Parser sort = new Parser(fields);
				sort.expect("(");
				do {
					Key key = new Key(sort.number(), sort.nextNumber(), sort.nextWord());
					key.descending = sort.nextWord().equals("D");
					keys.add(key);
				} while (sort.accept(","));
				sort.expect(")");
				sort.end();
			}
			break;
		case "SUM":
			Parser sum = new Parser(withPrefix(operands, "FIELDS="));
			sum.expect("(");
			do {
				int[] field = {sum.number(), sum.nextNumber()};
				if (!sum.nextWord().equals("ZD")) {
					throw new IllegalArgumentException("only ZD fields can be summed: " + statement);
				}
				sums.add(field);
			} while (sum.accept(","));
			sum.expect(")");
			sum.end();
			break;
		default:
			throw new IllegalArgumentException("unsupported control statement: " + statement);
		}
	}

	private static String withPrefix(String operands, String prefix) {
		if (!operands.toUpperCase(Locale.ROOT).startsWith(prefix)) {
			throw new IllegalArgumentException("expected " + prefix + " in: " + operands);
		}
		return operands.substring(prefix.length());
	}

	private List<byte[]> readSortin() throws IOException {
		String file = allocations.get("SORTIN");
		if (file == null) {
			throw new IllegalArgumentException("SORTIN is not allocated");
		}
		List<byte[]> records = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			while (true) {
				byte[] record;
				try {
					record = new byte[in.readInt()];
				} catch (EOFException e) {
					break;
				}
				in.readFully(record);
				if (include == null || include.test(record)) {
					records.add(applyOverlays(record));
				}
			}
		}
		return records;
	}

	private byte[] applyOverlays(byte[] record) {
		for (Object[] overlay : overlays) {
			int start = (Integer) overlay[0] - 1;
			byte[] constant = (byte[]) overlay[1];
			if (record.length < start + constant.length) {
				int oldLength = record.length;
				record = Arrays.copyOf(record, start + constant.length);
				Arrays.fill(record, oldLength, record.length, EBCDIC_BLANK);
			}
			System.arraycopy(constant, 0, record, start, constant.length);
		}
		return record;
	}

	private int compareKeys(byte[] a, byte[] b) {
		for (Key key : keys) {
			int c = key.compare(a, b);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private List<byte[]> summarize(List<byte[]> sorted) {
		List<byte[]> result = new ArrayList<>();
		byte[] current = null;
		for (byte[] record : sorted) {
			if (current == null || compareKeys(current, record) != 0 || !addSums(current, record)) {
				current = record;
				result.add(current);
			}
		}
		return result;
	}

	/** Adds the record's sum fields to target's; false, leaving target as it is, on overflow. */
	private boolean addSums(byte[] target, byte[] record) {
		BigInteger[] totals = new BigInteger[sums.size()];
		for (int i = 0; i < totals.length; i++) {
			int[] f = sums.get(i);
			totals[i] = zoned(field(target, f[0], f[1])).add(zoned(field(record, f[0], f[1])));
			if (totals[i].abs().toString().length() > f[1]) {
				return false;
			}
		}
		for (int i = 0; i < totals.length; i++) {
			int[] f = sums.get(i);
			if (target.length < f[0] - 1 + f[1]) {
				throw new IllegalArgumentException("SUM field " + f[0] + "," + f[1] + " lies beyond the record end");
			}
			String digits = String.format("%0" + f[1] + "d", totals[i].abs());
			for (int j = 0; j < f[1]; j++) {
				target[f[0] - 1 + j] = (byte) (0xF0 | (digits.charAt(j) - '0'));
			}
			int last = f[0] - 2 + f[1];
			target[last] = (byte) ((totals[i].signum() < 0 ? 0xD0 : 0xC0) | (target[last] & 0x0F));
		}
		return true;
	}

	private static BigInteger zoned(byte[] field) {
		StringBuilder digits = new StringBuilder();
		for (byte b : field) {
			int digit = b & 0x0F;
			if (digit > 9) {
				throw new IllegalArgumentException("invalid zoned decimal data: " + Arrays.toString(field));
			}
			digits.append((char) ('0' + digit));
		}
		BigInteger value = new BigInteger(digits.toString());
		int sign = (field[field.length - 1] >> 4) & 0x0F;
		return sign == 0x0D || sign == 0x0B ? value.negate() : value;
	}

	/** The field's bytes; bytes beyond the record end read as zero. */
	private static byte[] field(byte[] record, int position, int length) {
		byte[] field = new byte[length];
		// Position 1 is the first data byte even for variable records; in DFSORT a variable
		// record's RDW takes positions 1 to 4, and its data starts at 5.
		int start = position - 1;
		if (start < record.length) {
			System.arraycopy(record, start, field, 0, Math.min(length, record.length - start));
		}
		return field;
	}

	/** The numeric value of a BI, FI, FL or PD field, or null for invalid packed data. */
	private static BigDecimal numeric(byte[] field, String format) {
		switch (format) {
		case "BI":
			return new BinaryAsBigDecimalField(0, field.length, 0, false).getBigDecimal(field, 0);
		case "FI":
			return new BinaryAsBigDecimalField(0, field.length, 0, true).getBigDecimal(field, 0);
		case "FL":
			// A 4-byte value followed by zero bytes is the same value in the 8-byte form.
			return new BigDecimal(new IbmDoubleField(0).getDouble(Arrays.copyOf(field, 8), 0));
		case "PD":
			try {
				return new PackedDecimalAsBigDecimalField(0, field.length * 2 - 1, 0, true).getBigDecimal(field, 0);
			} catch (IllegalArgumentException e) {
				return null;
			}
		default:
			throw new IllegalArgumentException("unsupported field format " + format);
		}
	}

	private static void checkField(int position, int length, String format) {
		boolean lengthOk = format.equals("FL") ? length == 4 || length == 8 : format.equals("PD") ? length <= 16 : format.equals("CH") || length <= 8;
		if (position < 1 || length < 1 || !lengthOk || !Arrays.asList("CH", "BI", "FI", "FL", "PD").contains(format)) {
			throw new IllegalArgumentException("unsupported field " + position + "," + length + "," + format);
		}
	}

	private byte[] frame(byte[] record) {
		if (outputHasRdws) {
			byte[] framed = new byte[record.length + 4];
			framed[0] = (byte) (framed.length >> 8);
			framed[1] = (byte) framed.length;
			System.arraycopy(record, 0, framed, 4, record.length);
			return framed;
		}
		return outputRecLen >= 0 ? Arrays.copyOf(record, outputRecLen) : record;
	}

	/** The text inside the parentheses after the keyword, e.g. da(...), or null. */
	private static String operand(String text, String keyword) {
		String lower = text.toLowerCase(Locale.ROOT);
		int start = lower.indexOf(" " + keyword + "(");
		if (start < 0) {
			return null;
		}
		start += keyword.length() + 2;
		int depth = 1;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return text.substring(start, i).trim();
			}
		}
		return null;
	}

	private static final class Key {
		final int position;
		final int length;
		final String format;
		boolean descending;

		Key(int position, int length, String format) {
			checkField(position, length, format);
			this.position = position;
			this.length = length;
			this.format = format;
		}

		int compare(byte[] a, byte[] b) {
			byte[] fa = field(a, position, length);
			byte[] fb = field(b, position, length);
			int c;
			if (format.equals("CH") || format.equals("BI")) {
				c = Arrays.compareUnsigned(fa, fb);
			} else {
				BigDecimal na = numeric(fa, format);
				BigDecimal nb = numeric(fb, format);
				c = na == null || nb == null ? (na == null ? 1 : 0) - (nb == null ? 1 : 0) : na.compareTo(nb);
			}
			return descending ? -c : c;
		}
	}

	/** Reads the operands of a control statement. */
	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		/** '(' condition ')' or a comparison p,l,f,op,constant. */
		Predicate<byte[]> primary() {
			if (accept("(")) {
				Predicate<byte[]> p = or();
				expect(")");
				return p;
			}
			int position = number();
			int length = nextNumber();
			String format = nextWord();
			checkField(position, length, format);
			String op = nextWord();
			expect(",");
			if (format.equals("CH")) {
				expect("X'");
				String hex = upTo('\'');
				if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
					throw new IllegalArgumentException("invalid hexadecimal constant in: " + text);
				}
				byte[] padded = new byte[length];
				for (int i = 0; i < hex.length() / 2 && i < length; i++) {
					padded[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				return record -> record.length >= position - 1 + length && test(op, Arrays.compareUnsigned(field(record, position, length), padded));
			}
			int start = pos;
			while (pos < text.length() && text.charAt(pos) != ',' && text.charAt(pos) != ')') {
				pos++;
			}
			BigDecimal constant = new BigDecimal(text.substring(start, pos));
			return record -> {
				if (record.length < position - 1 + length) {
					return false;
				}
				BigDecimal value = numeric(field(record, position, length), format);
				return value != null && test(op, value.compareTo(constant));
			};
		}

		Predicate<byte[]> or() {
			Predicate<byte[]> p = and();
			while (accept(",OR,")) {
				p = p.or(and());
			}
			return p;
		}

		Predicate<byte[]> and() {
			Predicate<byte[]> p = primary();
			while (accept(",AND,")) {
				p = p.and(primary());
			}
			return p;
		}

		private boolean test(String op, int c) {
			switch (op) {
			case "EQ":
				return c == 0;
			case "NE":
				return c != 0;
			case "GT":
				return c > 0;
			case "GE":
				return c >= 0;
			case "LT":
				return c < 0;
			case "LE":
				return c <= 0;
			default:
				throw new IllegalArgumentException("unsupported operator " + op);
			}
		}

		boolean accept(String token) {
			if (text.regionMatches(true, pos, token, 0, token.length())) {
				pos += token.length();
				return true;
			}
			return false;
		}

		void expect(String token) {
			if (!accept(token)) {
				throw new IllegalArgumentException("expected " + token + " at position " + (pos + 1) + " of: " + text);
			}
		}

		void end() {
			if (pos != text.length()) {
				throw new IllegalArgumentException("unexpected text at position " + (pos + 1) + " of: " + text);
			}
		}

		int number() {
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException("expected a number at position " + (pos + 1) + " of: " + text);
			}
			return Integer.parseInt(text.substring(start, pos));
		}

		int nextNumber() {
			expect(",");
			return number();
		}

		String nextWord() {
			expect(",");
			int start = pos;
			while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
				pos++;
			}
			return text.substring(start, pos).toUpperCase(Locale.ROOT);
		}

		/** The text up to the closing character, which is consumed. */
		String upTo(char close) {
			int end = text.indexOf(close, pos);
			if (end < 0) {
				throw new IllegalArgumentException("missing " + close + " in: " + text);
			}
			String s = text.substring(pos, end);
			pos = end + 1;
			return s;
		}
	}
}
