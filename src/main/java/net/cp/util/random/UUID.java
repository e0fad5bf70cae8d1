/*
 * Builds 128-bit identifiers from the current time, a clock sequence and a node value, and prints
 * them as hyphen-grouped hex. The constructor fills one BitSet by calling the time, clock-sequence
 * and node setters in that order, holding the class lock. The lock is needed because all three
 * read or update static state shared by every instance: the last time value, the clock sequence
 * and the node bits. The clock sequence and node are drawn randomly on first use and then reused.
 */
package net.cp.util.random;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.GregorianCalendar;
import java.util.Random;

public class UUID
{
	/**
	 * Holds 128 bits. In toString, index 0 is printed first, as the most significant bit of the
	 * first octet.
	 */
	private BitSet		   uuidBits;
	
	/**
	 * Octets per hyphen-separated group in toString, adding up to 16 octets.
	 */
	private static final int[] uuidOctetGroups			= {4,2,2,2,6};
	
	/**
	 * Time value of the previous UUID. Starting at -1 means the first call never counts as a
	 * repeat, so the clock sequence is not touched before it exists.
	 */
	private static long		   lastNumTimeIntervals		= -1;
	
	private static BigInteger  clockSequence			= null;
	private static BigInteger  node47Bits				= null;
	
	public UUID ()
	{
		synchronized (UUID.class)
		{
			this.uuidBits = new BitSet(128);
			
			// Time goes first because getNumTimeIntervals may raise the clock sequence that the
			// next setter reads.
			this.setTimeAndVersionFields ();
			this.setClockSeqAndReservedFields ();
			this.setNodeField ();
		}
	}
	
	private void setTimeAndVersionFields ()
	{
		BigInteger timeStamp = new BigInteger(String.valueOf(this.getNumTimeIntervals()));
		
		// Only the low 60 bits of the timestamp are kept, in bits 0 to 59.
		for (int i = 0; i < 60; i++)
		{
			if (timeStamp.testBit(i))
				this.uuidBits.set(i);
		}
		
		this.uuidBits.set(63); // Set as version flag
	}
	
	private void setClockSeqAndReservedFields ()
	{
		BigInteger clockSeq = this.getClockSequence ();
		
		// The 14 clock-sequence bits go to bits 64 to 77.
		for (int i = 0; i < 14; i++)
		{
			if (clockSeq.testBit(i))
				this.uuidBits.set(i+64);
		}
		
		this.uuidBits.set(79); // Set as IETF protocol flag
	}
	
	private void setNodeField ()
	{
		BigInteger n = this.getNode47Bits ();
		
		// The 47 node bits go to bits 80 to 126.
		for (int i = 0; i < 47; i++)
		{
			if (n.testBit(i))
				this.uuidBits.set(i+80);
		}
		
		this.uuidBits.set(127); // Set as globaly unique flag
	}
	
	private long getNumTimeIntervals()
	{
        GregorianCalendar now      = new GregorianCalendar();
        // Month 9 is October, since GregorianCalendar months start at 0. Multiplying by 10000 per
        // millisecond turns the span into 100-nanosecond intervals.
        GregorianCalendar then     = new GregorianCalendar(1582, 9, 15);
        long              interval = now.getTime().getTime() - then.getTime().getTime();
        long              numTimeIntervals = 10000L * interval;

		// When the clock has not moved on since the last UUID, the clock sequence is raised by one
		// so the new value still differs.
		if (numTimeIntervals <= lastNumTimeIntervals)
		{
			clockSequence = clockSequence.add (BigInteger.ONE);
		}
		
		lastNumTimeIntervals = numTimeIntervals;
		return numTimeIntervals;
	}
	
	private static BigInteger getClockSequence ()
	{
		if (clockSequence == null)
			clockSequence = new BigInteger(14, 0,  new Random ());
		
		// Wraps to zero once the sequence outgrows 14 bits. For example, 16383 + 1 = 16384 has bit
		// length 15 and becomes 0.
		if (clockSequence.bitLength() > 14)
			clockSequence = BigInteger.ZERO;
			
		return clockSequence;
	}
	
	private static BigInteger getNode47Bits ()
	{
		if (node47Bits == null)
			node47Bits = new BigInteger(47, 0,  new Random ());
		
		return node47Bits;
	}
	
	public String toString () 
	{
		StringBuffer sb = new StringBuffer(40);
		
		int  idx = 0;
		
		for (int i = 0; i < uuidOctetGroups.length; i++)
		{
			// A hyphen goes before every group except the first, since idx is 0 only then.
			if (idx > 0) sb.append ("-");
			
			for (int j = 0; j < uuidOctetGroups[i]; j++)
			{
				StringBuffer sbBinary = new StringBuffer (8);
				
				for (int k = 0; k < 8; k++)
				{
					sbBinary.append (uuidBits.get(idx++) ? "1" : "0");
				} 
				
				long   
				decimalOctet = Long.parseLong(sbBinary.toString(), 2);  // convert this octet to the decimal equiv
				String hexOctetStr = Long.toHexString(decimalOctet);    // get a hex rep
				
				// Single-digit hex octets get a leading zero, giving 32 hex digits and 4 hyphens.
				sb.append (hexOctetStr.length() == 2 ? hexOctetStr : "0" + hexOctetStr);
			}
		}
		
		return sb.toString();
	}
	
	public boolean equals (Object obj)
	{
		if (!(obj instanceof UUID))
			return false;
		
		UUID uuid = (UUID)obj;
		
		// Compares all 128 bits one by one.
		for (int i = 0; i < 128; i++)
		{
			if (this.uuidBits.get(i) != uuid.uuidBits.get(i))
				return false;
		}
		
		return true;
	}
	
	public static UUID getInstance ()
	{
		return new UUID ();
	}
}
