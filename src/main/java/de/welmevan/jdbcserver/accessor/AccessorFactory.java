/*
 * Builds one accessor per column of a table definition, in column order. The class is chosen from
 * the column's timestamp pattern or, failing that, the field's mainframe type. Positions are a
 * running sum, so each column starts where the previous field's length ends and the array
 * describes a packed record. Example: fields of length 4, 10 and 3 get positions 0, 4 and 14.
 */
package de.welmevan.jdbcserver.accessor;

import de.welmevan.jdbcserver.accessor.mainframe.BinaryAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.BinaryNumberAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.DoubleAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.ExternalDecimalAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.ExternalFloatAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.FloatAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.PackedDecimalAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.StringAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.TerminatedStringAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.TimestampAccessor;
import de.welmevan.jdbcserver.accessor.mainframe.VaryingStringAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.struct.MainframeDataTypes;

import java.nio.charset.Charset;

public class AccessorFactory {
	
	@SuppressWarnings("unchecked")
	public static DataAccessor[] create(TablespaceLayout layout, TableDefinition definition) {
		
		int position = 0;
		// Index i of the result always corresponds to index i of definition.getColumns().
		DataAccessor[] accessor = new DataAccessor[definition.getColumns().size()];
		for (int i = 0; i < definition.getColumns().size(); i++) {
			ColumnDefinition columnDefinition = definition.getColumns().get(i);
			// The column's field path selects the layout field, which supplies the length, type,
			// scale and encoding used below.
			Field field = layout.getField(columnDefinition.getFieldPath());
			
			// A field without its own encoding falls back to the layout's default string encoding;
			// only the text-based accessors receive it.
			Charset fieldEncoding = (field.getEncoding() != null) ? field.getEncoding() : layout.getDefaultStringEncoding();

			final String timestampPattern = columnDefinition.getTimestampPattern();
			// A timestamp pattern takes precedence over the field type, so any field with a
			// pattern is read as text and parsed.
			if (null != timestampPattern) {
				accessor[i] = new TimestampAccessor(field, position, fieldEncoding, timestampPattern);
			} else {
				// valueOf throws IllegalArgumentException for a type name with no matching enum
				// constant.
				MainframeDataTypes type = MainframeDataTypes.valueOf(field.getType());
				
				// Do some attempt to differentiate between string and binary fields
				if (type == MainframeDataTypes.STRING && columnDefinition.getType() == java.sql.Types.BINARY) {
					// A STRING field declared as SQL BINARY is copied as raw bytes instead of
					// being decoded as text.
					type = MainframeDataTypes.BINARY;
				}
				
				switch (type) {
				case PACKED_DECIMAL:
					accessor[i] = new PackedDecimalAccessor(position, field, true);
					break;
				case UNSIGNED_PACKED_DECIMAL:
					accessor[i] = new PackedDecimalAccessor(position, field, false);
					break;
				case VARYING2:
					accessor[i] = new VaryingStringAccessor(field, position, 2, fieldEncoding);
					break;
				case NULL_TERMINATED_STRING:
					accessor[i] = new TerminatedStringAccessor(field, position, (byte)0, fieldEncoding);
					break;
				case VARYING4:
					accessor[i] = new VaryingStringAccessor(field, position, 4, fieldEncoding);
					break;
				case STRING:
					accessor[i] = new StringAccessor(field, position, fieldEncoding);
					break;
				case EXTERNAL_DECIMAL:
					accessor[i] = new ExternalDecimalAccessor(position, field, fieldEncoding);
					break;
				case EXTERNAL_FLOAT:
					accessor[i] = new ExternalFloatAccessor(position, field);
					break;
				case FLOAT:
					accessor[i] = new FloatAccessor(field, position);
					break;
				case DOUBLE:
					accessor[i] = new DoubleAccessor(field, position);
					break;
				case BINARY:
					// The byte count comes from the field length, which is the same amount the
					// position advances by.
					accessor[i] = new BinaryAccessor(field, position, field.getLength());
					break;
				case SHORT:
				case INTEGER:
				case LONG:
					// SHORT, INTEGER and LONG share one accessor; the byte width comes from the
					// field length.
					accessor[i] = new BinaryNumberAccessor(position, field, true);
					break;
				case UNSIGNED_SHORT:
				case UNSIGNED_INTEGER:
				case UNSIGNED_LONG:
					accessor[i] = new BinaryNumberAccessor(position, field, false);
					break;
				default:
					// A type with no case here aborts creation of the whole array.
					throw new AssertionError("Unsupported type " + type);
				}
			}
			
			// The position advances after every column, timestamp ones included, so fields stay
			// contiguous.
			position += field.getLength();
		}

		return accessor;
	}
}
