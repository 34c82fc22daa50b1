/*
 * Holds an SNMP object identifier in BER form under tag 6 and converts between dotted strings such
 * as .1.3.6.1, BigInteger arc arrays and encoded bytes. parseOid splits the string into arcs.
 * encodeOid merges the first two arcs and writes each sub-identifier in base 128, and
 * decodeSegments reverses this with subIdLength and decodeSubId. Only the bytes are stored, so
 * every segment query, comparison and next-OID call decodes them again.
 */
package net.evdelin;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OidTLV extends PrimitiveTLV implements Comparable
{
	public static final byte OID_TYPE = 6;

	/**
	 * Cached BigIntegers 0 to 256, indexed by their value; decodeSubId looks up 7-bit digits here,
	 * and the constants below are taken from it.
	 */
	private static final List<BigInteger> SMALL_NUMBERS;
	private static final BigInteger       ZERO_VALUE;
	private static final BigInteger       MAX_FIRST_ARC;
	private static final BigInteger       FIRST_ARC_MULTIPLIER;
	private static final BigInteger       BASE128;

	static
	{
		final List<BigInteger> numbers = new ArrayList<BigInteger>();

		numbers.add(BigInteger.ZERO);
		numbers.add(BigInteger.ONE);
		for (int i = 2; i <= 256; i++) numbers.add(BigInteger.valueOf(i));

		SMALL_NUMBERS = Collections.unmodifiableList(numbers);

		ZERO_VALUE           = SMALL_NUMBERS.get(0);
		MAX_FIRST_ARC        = SMALL_NUMBERS.get(2);
		FIRST_ARC_MULTIPLIER = SMALL_NUMBERS.get(40);
		BASE128              = SMALL_NUMBERS.get(128);
	}

	public static OidTLV getInstance(final String oidStr)
	{
		return new OidTLV(oidStr);
	}

	OidTLV (final byte[] value)
	{
		super(OID_TYPE, value);
	}

	public OidTLV (String oidStr)
	{
		this(parseOid(oidStr));
	}

	public OidTLV (final BigInteger[] oid)
	{
		this(encodeOid(oid));
	}

	@Override
	protected String getTypeName()
	{
		return "OID";
	}

	public String getStringExpression()
	{
		return getOidString();
	}

	/**
	 * Each arc is prefixed with a dot, so bytes 2B 06 01 give .1.3.6.1 and an empty value gives an
	 * empty string.
	 */
	public String getOidString()
	{
		final BigInteger[] segments = decodeSegments(getValue());
		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < segments.length; i++)
		{
			sb.append(".");
			sb.append(segments[i]);
		}

		return sb.toString();
	}

	public static String getOidString(final BigInteger[] oid)
	{
		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < oid.length; i++)
		{
			sb.append(".");
			sb.append(oid[i].toString());
		}

		return sb.toString();
	}

	public BigInteger[] getOidSegments()
	{
		return decodeSegments(getValue());
	}

	/**
	 * The string must start with a dot: .1.3.6 splits into an empty first part followed by 1, 3
	 * and 6, while 1.3.6 is rejected. split drops trailing empty parts, so .1.3. parses as .1.3,
	 * but .1..3 fails number parsing. An empty string gives zero arcs.
	 */
	public static BigInteger[] parseOid(String oidStr)
	{
		final String[] parts = oidStr.split("\\.");
		if (! parts[0].equals("")) throw new IllegalArgumentException("oid format error: " + oidStr);

		final BigInteger[] result = new BigInteger[parts.length - 1];

		for (int i = 0; i < result.length; i++)
		{
			try
			{
				result[i] = new BigInteger(parts[i + 1]);
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("oid number format error: " + oidStr);
			}
		}

		return result;
	}

	/**
	 * A lone first arc from 0 to 2 becomes one byte. Otherwise the first arc must be 0 or 1 and
	 * the second below 40, and the two merge into first * 40 + second. For example, .1.3.6.1 gives
	 * 43, 6, 1, written as 2B 06 01, with one slot per sub-identifier.
	 */
	private static byte[] encodeOid(final BigInteger[] oid)
	{
		if (oid.length == 0)
		{
			throw new IllegalArgumentException("unacceptable argument: zero length.");
		}
		else if ((oid.length == 1) && (BigInteger.ZERO.compareTo(oid[0]) <= 0) && (oid[0].compareTo(MAX_FIRST_ARC) <= 0))
		{
			return new byte[]{ (byte)oid[0].intValue() };
		}
		else if (! (oid[0].equals(BigInteger.ZERO) || oid[0].equals(BigInteger.ONE)))
		{
			throw new IllegalArgumentException("unacceptable oid: " + getOidString(oid));
		}
		else
		{
			BigInteger firstValue = oid[0].multiply(FIRST_ARC_MULTIPLIER);
			if (FIRST_ARC_MULTIPLIER.compareTo(oid[1]) <= 0)
			{
				throw new IllegalArgumentException("unacceptable oid: " + getOidString(oid));
			}
			firstValue = firstValue.add(oid[1]);

			final byte[][] encoded = new byte[oid.length - 1][];

			encoded[0] = encodeSubId(firstValue);
			for (int i = 2; i < oid.length; i++) encoded[i - 1] = encodeSubId(oid[i]);

			int totalLength = 0;
			for (int i = 0; i < encoded.length; i++) totalLength += encoded[i].length;

			final byte[] result = new byte[totalLength];

			int pos = 0;
			for (int i = 0; i < encoded.length; i++)
			{
				System.arraycopy(encoded[i], 0, result, pos, encoded[i].length);
				pos += encoded[i].length;
			}

			return result;
		}
	}

	/**
	 * Collects base-128 digits from least significant upward, adding 128 to every digit except the
	 * lowest, then reverses them. For example, 200 gives 72, then 1 marked as 129, so the bytes
	 * are 81 48; 0 gives 00.
	 */
	private static byte[] encodeSubId(BigInteger value)
	{
		final List<BigInteger> digits = new ArrayList<BigInteger>();

		digits.add(value.remainder(BASE128));
		while (value.compareTo(BASE128) >= 0)
		{
			value = value.divide(BASE128);
			digits.add((value.remainder(BASE128)).add(BASE128));
		}

		final int size = digits.size();
		final byte[] bytes = new byte[size];

		for (int i = 0; i < size; i++) bytes[i] = (byte)((digits.get(size - i - 1)).intValue());

		return bytes;
	}

	/**
	 * Inverse of encodeOid. A single byte 1 or 2 is a lone first arc, as encodeOid writes .1 and
	 * .2; any other single byte below 40 is 0 and that byte, e.g. 00 gives .0.0.
	 */
	private static BigInteger[] decodeSegments(byte[] bytes)
	{
		if (bytes.length == 0)
		{
			return new BigInteger[0];
		}
		else if ((bytes.length == 1) && (bytes[0] == 1 || bytes[0] == 2))
		{
			return new BigInteger[]{ BigInteger.valueOf(bytes[0]) };
		}
		else
		{
			final List<BigInteger> result = new ArrayList<BigInteger>();

			int offset = 0;
			while (offset < bytes.length)
			{
				final int len = subIdLength(bytes, offset);
				final BigInteger subId = decodeSubId(bytes, offset, len);
				if (result.size() == 0)
				{
					result.add(subId.divide(FIRST_ARC_MULTIPLIER));
					result.add(subId.remainder(FIRST_ARC_MULTIPLIER));
				}
				else
				{
					result.add(subId);
				}
				offset += len;
			}

			return result.toArray(new BigInteger[0]);
		}

	}

	/**
	 * Counts bytes with the high bit set (negative as signed bytes) plus the first byte without
	 * it; if the last byte has the high bit set, the scan runs past the array end and throws.
	 */
	private static int subIdLength(final byte[] bytes, final int offset)
	{
		int end = offset;
		while (bytes[end] < 0) end++;
		return end - offset + 1;
	}

	/**
	 * Adds the low seven bits of each continuation byte and multiplies by 128, then adds the final
	 * byte. For 81 48, 1 * 128 = 128, plus 72 gives 200.
	 */
	private static BigInteger decodeSubId(final byte[] bytes, final int offset, final int length)
	{
		int i = 0;
		BigInteger value = ZERO_VALUE;

		while (bytes[i + offset] < 0)
		{
			value = value.add(SMALL_NUMBERS.get(bytes[i + offset] + 128));
			value = value.multiply(BASE128);
			i++;
		}

		value = value.add(SMALL_NUMBERS.get(bytes[i + offset]));

		if (i != (length - 1)) throw new RuntimeException();

		return value;
	}

	public int compareTo(Object o)
	{
		final OidTLV otherOid = (OidTLV)o;

		final BigInteger[] segments = getOidSegments();
		final BigInteger[] otherSegments = otherOid.getOidSegments();

		return compareOids(segments, otherSegments);

	}

	/**
	 * Compares arc by arc and the first difference decides, so .1.3.7 is greater than .1.3.6.1.
	 */
	static int compareOids(final BigInteger[] a, final BigInteger[] b)
	{
		for (int i = 0; i < Math.min(a.length, b.length); i++)
		{
			if (! a[i].equals(b[i]))
			{
				return a[i].compareTo(b[i]);
			}
		}

		// The longer is greater.
		return a.length - b.length;
	}

	public OidTLV getNextOid()
	{
		return new OidTLV(incrementLastArc(getOidSegments()));
	}

	/**
	 * Changes the given array in place and returns it, so .1.3.6 becomes .1.3.7; getNextOid passes
	 * a freshly decoded array, so this OID is unchanged.
	 */
	static BigInteger[] incrementLastArc(final BigInteger[] oid)
	{
		oid[oid.length - 1] = oid[oid.length - 1].add(BigInteger.ONE);
		return oid;
	}

	/**
	 * True only strictly inside this subtree: for .1.3.6, the OID .1.3.6.1.2 lies between .1.3.6
	 * and .1.3.7, while .1.3.6 itself does not.
	 */
	public boolean isChildOid(final OidTLV otherOid)
	{
		final OidTLV next = getNextOid();
		
		return (compareTo(otherOid) < 0 && (otherOid.compareTo(next) < 0));
	}
}
