/*
 * Binds each simple type name to its value class and converter, and exposes the converters for
 * direct use. Each boxed cast returns null, and values already of its class, unchanged. It narrows
 * any other Number through that number's own conversion, and otherwise parses the trimmed text
 * form. Each upper-case variant unboxes that result and turns null into 0 or false.
 */
package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The simple types of process models, named as in XML Schema, and the conversions of values into
 * them. A conversion takes a value of the type, a number (for the number types) or the text form
 * of a value; null stays null (for the primitive results it gives 0 or false).
 */
public class SimpleTypes {

	public static final SimpleType STRING = new SimpleType("string", String.class, String::valueOf);
	public static final SimpleType INT = new SimpleType("int", Integer.class, SimpleTypes::castInt);
	public static final SimpleType INTEGER = new SimpleType("integer", BigInteger.class, SimpleTypes::castINTEGER);
	public static final SimpleType LONG = new SimpleType("long", Long.class, SimpleTypes::castLong);
	public static final SimpleType FLOAT = new SimpleType("float", Float.class, SimpleTypes::castFloat);
	public static final SimpleType DOUBLE = new SimpleType("double", Double.class, SimpleTypes::castDouble);
	public static final SimpleType DECIMAL = new SimpleType("decimal", BigDecimal.class, SimpleTypes::castDECIMAL);
	public static final SimpleType BOOLEAN = new SimpleType("boolean", Boolean.class, SimpleTypes::castBoolean);
	public static final SimpleType DATETIME = new SimpleType("dateTime", XMLGregorianCalendar.class,
			SimpleTypes::castDatetime);

	/**
	 * SimpleType.lookup and PropertyTypes.defaultImports both walk this array, so a type left out
	 * here cannot be found by name or imported; the names are distinct, so order only sets the
	 * import order.
	 */
	static final SimpleType[] ALL = { STRING, INT, INTEGER, LONG, FLOAT, DOUBLE, DECIMAL, BOOLEAN, DATETIME };

	private SimpleTypes() {
	}

	/**
	 * Trimming lets text such as " 42 " parse; any other object is converted through its toString.
	 */
	private static String text(Object value) {
		return String.valueOf(value).trim();
	}

	public static Integer castInt(Object value) {
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		// intValue truncates and wraps instead of failing: 3.9 gives 3, and the Long 4294967297
		// keeps only its low 32 bits, giving 1; text such as "3.5" throws NumberFormatException.
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text(value));
	}

	public static int castINT(Object value) {
		return value == null ? 0 : castInt(value).intValue();
	}

	public static BigInteger castINTEGER(Object value) {
		if (value == null || value instanceof BigInteger) {
			return (BigInteger) value;
		}
		// Other numbers go through castDECIMAL, i.e. their decimal text, and are then truncated
		// toward zero: the Double 2.7 gives 2.
		return value instanceof Number ? castDECIMAL(value).toBigInteger() : new BigInteger(text(value));
	}

	public static Long castLong(Object value) {
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text(value));
	}

	public static long castLONG(Object value) {
		return value == null ? 0L : castLong(value).longValue();
	}

	public static Float castFloat(Object value) {
		if (value == null || value instanceof Float) {
			return (Float) value;
		}
		return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text(value));
	}

	public static float castFLOAT(Object value) {
		return value == null ? 0f : castFloat(value).floatValue();
	}

	private static Double castDouble(Object value) {
		if (value == null || value instanceof Double) {
			return (Double) value;
		}
		return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text(value));
	}

	public static double castDOUBLE(Object value) {
		return value == null ? 0d : castDouble(value).doubleValue();
	}

	public static BigDecimal castDECIMAL(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// A BigInteger keeps scale 0; every other value, Integer and Double included, goes through
		// its text, so the Double 0.1 becomes exactly 0.1 and not the binary expansion that new
		// BigDecimal(double) would give.
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		return new BigDecimal(text(value));
	}

	/**
	 * Text is true for "true" (any case) and "1", false otherwise.
	 */
	public static Boolean castBoolean(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = text(value);
		// "TRUE" and "1" give true; "yes", "0" and the empty text give false, so text never fails
		// to convert.
		return Boolean.valueOf("1".equals(text) || Boolean.parseBoolean(text));
	}

	public static boolean castBOOLEAN(Object value) {
		return value != null && castBoolean(value).booleanValue();
	}

	/**
	 * Takes an XMLGregorianCalendar, a Date, a Calendar or the XML Schema text form
	 * (e.g. "2020-05-01T13:00:00Z").
	 */
	public static XMLGregorianCalendar castDatetime(Object value) {
		if (value == null || value instanceof XMLGregorianCalendar) {
			return (XMLGregorianCalendar) value;
		}
		DatatypeFactory factory;
		try {
			factory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// GregorianCalendar is checked before Calendar, its supertype, so that it keeps its own
		// time zone and fields.
		if (value instanceof GregorianCalendar) {
			return factory.newXMLGregorianCalendar((GregorianCalendar) value);
		}
		if (value instanceof Date || value instanceof Calendar) {
			// Only the instant is carried over; the new calendar uses the default time zone, so
			// the zone of any other Calendar is dropped.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(value instanceof Date ? ((Date) value).getTime() : ((Calendar) value).getTimeInMillis());
			return factory.newXMLGregorianCalendar(calendar);
		}
		// Text that is no lexical dateTime makes the factory throw IllegalArgumentException.
		return factory.newXMLGregorianCalendar(text(value));
	}
}
