package de.welmevan.jdbcserver.cursor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.DfSort;
import com.ibm.jzos.RcException;
import com.ibm.jzos.fields.PackedDecimalAsBigDecimalField;

import de.welmevan.jdbcserver.file.EmulatedMainframeFile;
import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sort jobs as SortedCursor runs them on an emulated VSAM file (NAME CHAR(4), AMOUNT DECIMAL(5)
 * packed): statements as SortUtils builds them, output read back through VariableRecordInputStream.
 */
class DfSortJobTest {

	private static final Charset EBCDIC = Charset.forName("IBM1047");
	private static final PackedDecimalAsBigDecimalField AMOUNT = new PackedDecimalAsBigDecimalField(4, 5, 0, true);

	@TempDir
	File dir;
	private File file;

	@BeforeEach
	void writeTable() throws Exception {
		file = new File(dir, "TABLE.VSAM");
		EmulatedMainframeFile vsam = new EmulatedMainframeFile(file.getPath(), "wb", FileType.VSAM_KSDS, false);
		String[] names = {"BBBB", "AAAA", "BBBB", "AAAA", "CCCC"};
		int[] amounts = {10, 5, 30, 5, 20};
		for (int i = 0; i < names.length; i++) {
			byte[] record = new byte[7];
			System.arraycopy(names[i].getBytes(EBCDIC), 0, record, 0, 4);
			AMOUNT.putBigDecimal(java.math.BigDecimal.valueOf(amounts[i]), record, 0);
			vsam.writeRecord(record, record.length);
		}
		vsam.close();
	}

	private List<String> sort(String... statements) throws Exception {
		DfSort dfSort = new DfSort();
		dfSort.addAllocation("alloc fi(sortin) da(" + file.getPath() + ") reuse shr msg(2)");
		dfSort.setOutputStreamHasRdws();
		dfSort.addControlStatement("OPTION FILSZ=E0");
		dfSort.addControlStatement("RECORD TYPE=V,LENGTH=(32768)");
		for (String statement : statements) {
			dfSort.addControlStatement(statement);
		}
		dfSort.setSameAddressSpace(true);
		dfSort.execute();
		List<String> rows = new ArrayList<>();
		byte[] record = new byte[32768];
		try (VariableRecordInputStream in = new VariableRecordInputStream(dfSort.getChildStdoutStream())) {
			while (in.readRecord(record) != -1) {
				rows.add(new String(record, 0, 4, EBCDIC) + ":" + AMOUNT.getBigDecimal(record, 0));
			}
		}
		assertEquals(0, dfSort.getReturnCode());
		return rows;
	}

	@Test
	void orderByOneColumnAscendingAnotherDescending() throws Exception {
		assertEquals(List.of("AAAA:5", "AAAA:5", "BBBB:30", "BBBB:10", "CCCC:20"), sort("SORT FIELDS=(1,4,CH,A,5,3,PD,D)"));
	}

	@Test
	void distinctSumsEqualKeysIntoOneRecord() throws Exception {
		assertEquals(List.of("AAAA:5", "BBBB:10", "BBBB:30", "CCCC:20"), sort("INREC OVERLAY=(32769:C'00000001')",
				"SORT FIELDS=(1,4,CH,A,5,3,PD,A)", "SUM FIELDS=(32769,8,ZD)"));
	}

	@Test
	void includeKeepsOnlyMatchingRecords() throws Exception {
		assertEquals(List.of("AAAA:5", "BBBB:30", "AAAA:5", "CCCC:20"),
				sort("INCLUDE COND=((1,4,CH,EQ,X'C1C1C1C1'),OR,(5,3,PD,GT,15))", "SORT FIELDS=COPY"));
	}

	@Test
	void unsupportedStatementFailsWithReason() {
		RcException e = assertThrows(RcException.class, () -> sort("SORT FIELDS=(1,4,ZD,A)"));
		assertEquals(16, e.getRc());
	}
}
