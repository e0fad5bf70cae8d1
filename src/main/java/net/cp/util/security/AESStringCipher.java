/*
 * Encrypts strings with AES in CBC mode and packs the result as a 4-byte header, the IV, an
 * optional salt and the ciphertext. The packed bytes are written as Base64, or as hex when
 * ENCODING is 1, after the AES_SCHEME prefix. encryptString zero-pads the UTF-8 text to a multiple
 * of 8 bytes, encrypts with the default key and records only the IV in the header. decryptString
 * guesses hex or Base64 and splits the parts using the header's flag byte. It then takes the
 * default key when no salt is present or derives one from the salt, and cuts the plaintext at the
 * first zero byte.
 */
package net.cp.util.security;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.cp.util.log.Log;

import java.util.Base64;

public class AESStringCipher extends CryptoCipher 
{
	private static final long serialVersionUID  	= 7163385551077949636L;
	private Log log;
	// 256-bit default key; supply the real key bytes here
	private static final byte[] DEFAULT_KEY = new byte[32];

	/**
	 * Password and iteration count for PBKDF2 key derivation when a message carries a salt.
	 */
	private final static String		DEF_PASSWORD					= "DEFAULT_PASSWORD_PLACEHOLDER";
	private final static int		ITER							= 1000;
	private final static String		AES_ENCRYPTION_METHOD			= "AES/CBC/PKCS5Padding";
	private final static String		AES_KEY_METHOD					= "AES";
	private final static int		ENCODING						= 2;	                            // 1 => HEX; 2=> B64
	/**
	 * Byte length of the optional salt. The hex parsers double byte lengths into character counts
	 * with <<1.
	 */
	private final static int		SALT_LENGTH						= 8;
	/**
	 * 16 bytes is the AES block size, which CBC mode requires for its IV.
	 */
	private final int				IV_LENGTH						= 16;
	private final int				HEADER_LENGTH					= 4;			                    // 4 bytes
	/**
	 * Key size in bits asked of PBKDF2, giving a 16-byte AES key.
	 */
	final private static int		AES_KEY_LENGTH					= 128;
	// these will be used in the returnStructure (ie hashtable) where info will be carried
	final private static String		HEADER_KEY						= "HEADER";
	final private static String		SALT_KEY						= "SALT";
	final private static String		IV_KEY							= "IV";
	final private static String		KEY_KEY							= "KEY";
	final private static String		ENCRYPTED_TEXT_KEY				= "ENCTEXT";
	// hearder bits meaning
	final private static byte		STATICPRESENT					= 0x00;
	final private static byte		IVPRESENT						= 0x01;
	final private static byte		SALTPRESENT						= 0x02;
	
	protected  AESStringCipher() {}
	
	@Override
	protected String getEncryptionMethod() 
	{
		return(AES_ENCRYPTION_METHOD);
	}

	@Override
	protected String getKeyMethod() 
	{
		return(AES_KEY_METHOD);
	}

	/**
	 * Returns null; keys for this class come from the getSecretKey methods.
	 */
	@Override
	protected KeySpec getKeySpec() throws EncryptionException 
	{
		return( null);
	}

	/**
	 * With no salt, returns the default key. Otherwise it stretches DEF_PASSWORD with the salt
	 * through PBKDF2WithHmacSHA1, 1000 rounds, into a 128-bit AES key. Any failure is wrapped in
	 * EncryptionException.
	 */
	private static SecretKey getSecretKey(byte[] salt) throws EncryptionException
	{
		try
		{
          if (DEF_PASSWORD == null || salt == null)
          {
              return new SecretKeySpec (DEFAULT_KEY, AES_KEY_METHOD);
          }
          else
          {
        	  if (salt == null)
        		  return null;
        	  else
        	  {
        		  SecretKeyFactory factory	= null;
				  SecretKey		   tmp		= null;
        		  	
        		  factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				  KeySpec spec = new PBEKeySpec(DEF_PASSWORD.toCharArray(), salt, ITER, AES_KEY_LENGTH);
				  tmp = factory.generateSecret(spec);
				  return ( new SecretKeySpec(tmp.getEncoded(), AES_KEY_METHOD));
        	  }
          }
        
		}//end 'try'
		catch(Exception ex)
		{
			throw(new EncryptionException("Cannot init AES Cipher Key",ex));
		}
     }//eof
    
    
    /**
	 * Returns the default AES secret key.
	 * 
	 * @return SecretKey
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws EncryptionException
	 */
    protected SecretKey getSecretKey () 
    	throws	NoSuchAlgorithmException, InvalidKeySpecException, EncryptionException
    {
        return new SecretKeySpec (DEFAULT_KEY, AES_KEY_METHOD);
    }

@Override
	public String encryptString(String plainText) throws EncryptionException 
	{
    	String ret		= null;
    	
    	try
    	{
    		// The no-argument getSecretKey is used here, so messages made by this method carry no
    		// salt and decrypt with the default key.
    		SecretKey key = this.getSecretKey();
    		Cipher	  cipher;
    		cipher = Cipher.getInstance(AES_ENCRYPTION_METHOD);
    		// Initialising without an IV spec makes the cipher choose its own IV, which is read
    		// back next so it can be stored with the message.
    		cipher.init (Cipher.ENCRYPT_MODE, key);
    			
    		byte[]	iv	= cipher.getIV();
    		byte[]  bytes = plainText.getBytes("UTF-8");
    		// Rounds the byte count up to a multiple of 8. For 13 bytes, (13>>3)<<3 = 8, which
    		// differs, so the size becomes 16. A 16-byte text stays 16 and an empty string stays
    		// 0.
    		int		encSize = (bytes.length>>3)<<3;
    		encSize = (encSize == bytes.length) ? encSize : (encSize + 8);
    		byte[]  paddedBytes = new byte[encSize];
    		System.arraycopy(bytes, 0, paddedBytes, 0, bytes.length);
    		// The new array is already zero-filled. The zero right after the text is the
    		// terminator decryptString searches for, and the cipher still adds PKCS5 padding on
    		// top. Text that itself contains a zero byte comes back cut at that byte.
    		if (bytes.length < paddedBytes.length)
    			paddedBytes[bytes.length] = 0;
    		byte[]	clearText = cipher.doFinal( paddedBytes);
    		// Only the ENCODING branch runs. Salt is passed as null, so the header flag byte is 1
    		// (IV only).
    		switch(ENCODING)
    		{
    			case 1:
    			{
    				ret = this.encodeHEX(clearText, true, iv, null);
    				break;
    			}
    			case 2:
    			{
    				ret = this.encodeB64(clearText, true, iv, null);
    				break;
    			}
    		}//eos
    	}//end 'try'
    	catch(Exception ex)
    	{
    		throw(new EncryptionException("Cannot AES encrypt string",ex));
    	}
    	return (ret);    			
    }
    
	@Override
	public String decryptString(String cipherText) throws EncryptionException 
	{
		String		ret		= null;

		try 
		{
			Hashtable info_ht = null;
			int encoding = 1;
			byte[] encBytes = null;
			// Hex is tried first. If any character pair fails to parse as hex, the exception
			// switches to Base64; a string that parses as hex is treated as hex.
			try 
			{
				encBytes = this.hexToBin(cipherText);
			} catch (Exception e) 
			{
				// b64ToBin returns null on malformed Base64. That null then fails in
				// retrieveHeaderB64 and is reported as EncryptionException.
				encBytes = this.b64ToBin(cipherText);
				encoding = 2;
			}// end try block
			
			switch (encoding) 
			{
				case 1: 
				{
					// The hex path parses the original string again rather than reusing the bytes
					// already decoded.
					info_ht = this.retrieveInfoFromHEXEncoded(cipherText);
					break;
				}
				case 2: 
				{
					info_ht = this.retrieveInfoFromB64Encoded(encBytes);
					break;
				}
			}// eos

			Cipher	cipher;
			
			cipher = Cipher.getInstance(AES_ENCRYPTION_METHOD);
			// Output of encryptString has no salt, so this call falls back to the default key.
			SecretKey key = this.getSecretKey(((byte[]) info_ht.get(SALT_KEY)));
			byte[] iv = ((byte[]) info_ht.get(IV_KEY));
			// A header without the IV flag leaves iv null, and the IvParameterSpec constructor
			// then throws, which is reported as EncryptionException.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] block = cipher.doFinal(((byte[]) info_ht.get(ENCRYPTED_TEXT_KEY)));
			int		i;
			// Keeps the bytes before the first zero, dropping the padding encryptString added. For
			// example, a 16-byte block holding 13 text bytes keeps 13.
			for(i = 0; i < block.length; i++) {if (block[i]==0) break;}
			byte[]	clearText = new byte[i];
			System.arraycopy(block, 0, clearText, 0, i);
			ret = new String(clearText, "UTF-8");
		} //end 'try'
		catch(Exception ex)
		{
			throw(new EncryptionException("Cannot AES decrypt string",ex));
		}
		return (ret);
	}

     //end 'decryptString'

     /*
     ************************************
     ************************************
     **********INTERNAL METHODS************
     ************************************
     ************************************
     */
    
    
   
    
    private String encodeB64(byte[] encryptedText, boolean addPrefix, byte[] iv, byte[] salt) throws EncryptionException {
    	// Output bytes are laid out as header, IV, salt and ciphertext, each part only if given.
    	// The total length is computed first so one array can be filled in that order.
    	int		resultLength	= encryptedText.length;
    	byte[]  header			= null;
    	int     info			= 0;																    // what will be in the header
    	
    	if (iv != null)			info = info | IVPRESENT;
    	if (salt != null)		info = info | SALTPRESENT;

    	// Only the third byte varies. It holds the IVPRESENT and SALTPRESENT flags that the
    	// retrieve methods read back.
    	header = new byte[]{0x01,0x02,(byte) info,(byte) 40};
    	resultLength = resultLength + header.length;

		if (salt != null)		resultLength = resultLength + salt.length;
		if (iv != null)			resultLength = resultLength + iv.length;
    	byte[]	resultArray		= new byte[resultLength];
    	int		pos				= 0;

    	System.arraycopy(header, 0, resultArray, pos, header.length);
    	pos = pos + header.length;
    	if (iv != null) 
    	{
    		System.arraycopy(iv, 0, resultArray, pos, iv.length);
    		pos = pos + iv.length;
    	}
    	if (salt != null) 
    	{
    		System.arraycopy(salt, 0, resultArray, pos, salt.length);
    		pos = pos + salt.length;
    	}
    	System.arraycopy(encryptedText, 0, resultArray, pos, encryptedText.length);
    	StringBuffer	sb	= new StringBuffer();
    	if (addPrefix == true)   sb.append(AES_SCHEME);
    	// MIME Base64 with 76-character lines, so long output contains newline characters.
    	sb.append(AESStringCipher.binToB64(resultArray));
    	
    	return (sb.toString());
    }

	private String encodeHEX(byte[] encryptedText, boolean addPrefix, byte[] iv, byte[] salt) throws EncryptionException
	{
        // Same order as encodeB64 (prefix, header, IV, salt, ciphertext), with each byte written
        // as two uppercase hex digits.
        String  encodedEncryptedText   = AESStringCipher.binToHex(encryptedText);
        StringBuffer    sb  = new StringBuffer();

        if (addPrefix == true)  sb.append(AES_SCHEME);
        int     info    = 0;     // what will be in the header
        if (iv != null)     info = info | IVPRESENT;
        if (salt != null)   info = info | SALTPRESENT;

        byte[]  header = new byte[]{0x01,0x02,(byte) info,(byte) 40};
        sb.append(AESStringCipher.binToHex(header));
        if (iv != null) sb.append(AESStringCipher.binToHex(iv));
        if (salt != null)   sb.append(AESStringCipher.binToHex(salt));
        sb.append(encodedEncryptedText);

        return (sb.toString());
    }

    private byte[] retrieveHeader(String encPwd)
    
	{
    	// The header is the first 4 bytes, which is 8 hex characters (HEADER_LENGTH<<1).
    	String  headerPart			= encPwd.substring(0,(this.HEADER_LENGTH<<1));
    	byte[]  header				= null;
    	
    	try
    	{
    		header = this.hexToBin(headerPart);
    		// Flag bytes outside 0..3 are rejected, and parse failures are swallowed. A null
    		// result therefore means no usable header, and the later steps skip IV and salt.
    		if ((header[2] > 0x03) || (header[2] < 0x00))
    				header = null;
    	}
    	catch(Exception ex) {}
    	return (header);
    }

    private byte[] retrieveIV(String encPwd, byte[] header)    
	{
    	byte[]	iv				= null;
    	String	ivPart			= null;
    	
    	if ((header != null) && ((header[2] & IVPRESENT) > 0))
    	{
    		// The IV sits right after the header, at characters 8 to 40.
    		ivPart			= encPwd.substring((this.HEADER_LENGTH<<1), (this.HEADER_LENGTH<<1) + (this.IV_LENGTH<<1));
    		iv				= this.hexToBin(ivPart);
    	}
    	return (iv);
    }

    private byte[] retrieveSalt(String encPwd, byte[] header)    
	{
    	byte[]	salt		= null;
    	String  saltPart	= null;
    	
    	if (header != null)
    	{
    		// The salt follows the header directly when the flag byte is exactly 2, or follows the
    		// 32-character IV when it is exactly 3. Any other value gives no salt.
    		if (header[2] == SALTPRESENT)
    		{
    	    	saltPart		= encPwd.substring((this.HEADER_LENGTH<<1), (this.HEADER_LENGTH<<1) + (SALT_LENGTH<<1));
    	    	salt			= this.hexToBin(saltPart);
    		}
    		else if (header[2] == (SALTPRESENT | IVPRESENT))
    		{
    	    	saltPart		= encPwd.substring( (this.HEADER_LENGTH<<1) + (this.IV_LENGTH<<1), (this.HEADER_LENGTH<<1) + (this.IV_LENGTH<<1) + (SALT_LENGTH<<1));
    	    	salt			= this.hexToBin(saltPart);
    		}
    	}
    	
    	return (salt);
    }

    private Hashtable<String,Object> retrieveHSIFromHEXEncoded(String encPwd) throws EncryptionException
	{
		// Collects header, IV and salt under HEADER_KEY, IV_KEY and SALT_KEY, leaving out any that
		// are null.
		Hashtable ret_ht	 = new Hashtable();
		byte[]	header		 = this.retrieveHeader(encPwd);
		if (header != null) ret_ht.put(HEADER_KEY,header);								// put this brute hearder in the hashTable
		
		
		byte[]	iv			 = this.retrieveIV(encPwd, header);
		
		if (iv != null)		ret_ht.put(IV_KEY, iv);										// put in the initial vector if there is one
		
		byte[] salt		 = this.retrieveSalt(encPwd, header);
		if (salt != null)	ret_ht.put(SALT_KEY, salt);									// put in the salt if there is one
		
		
		return (ret_ht);
    }

	private Hashtable<String,Object> retrieveInfoFromHEXEncoded(String string) throws EncryptionException 
    {
		int 			removePos		= 0;
		Hashtable<String,Object> info_ht = this.retrieveHSIFromHEXEncoded(string);			// this will fill up the hashtable with the headerInfo	
		if (info_ht != null)
		{
        	byte[]  header     = (byte[])(info_ht.get(HEADER_KEY));
        	byte[]  salt       = (byte[])(info_ht.get(SALT_KEY));
        	byte[]  iv         = (byte[])(info_ht.get(IV_KEY));
        
        	// Strips parts from the front in layout order so that only the ciphertext hex remains:
        	// the header, then the salt plus the IV if a salt exists, else the IV alone.
        	if (header != null) string = string.substring((HEADER_LENGTH<<1),string.length());
			        
			if ((salt != null) && (header != null))
			{
				removePos = 0;
				// With flag byte 3 this removes 16 + 32 = 48 more characters.
				if ((header[2] & SALTPRESENT) > 0)   removePos = removePos + (SALT_LENGTH<<1);
				if ((header[2] & IVPRESENT) > 0)   removePos = removePos + (IV_LENGTH<<1);
				
				string = string.substring(removePos,string.length());		
			}							
			
			if ((iv != null) && (header != null))
			{
				if ((salt == null) && ((header[2] & IVPRESENT) > 0)) string = string.substring((IV_LENGTH<<1),string.length());
			}
			
			// hexToBin ignores a trailing odd character.
			byte[]  encryptedText = this.hexToBin(string);
			if (encryptedText != null) info_ht.put(ENCRYPTED_TEXT_KEY, encryptedText);
		}
    	return (info_ht);	
    }
    
    private byte[]	retrieveHeaderB64(byte[] encBytes)
    {
    	// Always copies the first 4 bytes, so the header is never null on this path. Input shorter
    	// than 4 bytes throws.
    	byte[]	hBytes	= new byte[HEADER_LENGTH];
    	System.arraycopy(encBytes, 0, hBytes, 0, HEADER_LENGTH);
    	
    	return (hBytes);
    }
    
    private byte[] retrieveIVB64(byte[] encBytes, byte[] header)
    {
    	byte[]  ivBytes		= null;
    	
    	if ((header != null) && ((header[2] & IVPRESENT) > 0))
    	{
    		// IV bytes are taken from offsets 4 to 19.
    		ivBytes	= new byte[IV_LENGTH];
    		System.arraycopy(encBytes, HEADER_LENGTH, ivBytes, 0, IV_LENGTH);
    	}
    	
    	return (ivBytes);
    }
    
    private byte[] retrieveSaltB64(byte[] encBytes, byte[] header)
    {
    	// The array is preallocated, then set to null unless the flag byte is exactly 2 (salt at
    	// offset 4) or 3 (salt at offset 20).
    	byte[]  saltBytes		= new byte[SALT_LENGTH];
    	
		if (header != null)
		{
			if (header[2] == SALTPRESENT)		System.arraycopy(encBytes, HEADER_LENGTH, saltBytes, 0, SALT_LENGTH);
			else if (header[2] == (SALTPRESENT | IVPRESENT))	System.arraycopy(encBytes, HEADER_LENGTH + IV_LENGTH , saltBytes, 0, SALT_LENGTH);
			else saltBytes = null;
		}
		
		return (saltBytes);
    }
    
    private Hashtable<String,Object> retrieveHSIFromB64Encoded(byte[] encBytes) throws EncryptionException
    {
    	Hashtable ret_ht  = new Hashtable();
    	byte[]  header	  = this.retrieveHeaderB64(encBytes);
    	if (header != null)
    		ret_ht.put(HEADER_KEY, header);
    	
    	// get the IV and if the IV is present in this encoded string
    	// cache it so that we can decode the cipherText
    	byte[]  iv = this.retrieveIVB64(encBytes, header);
    	if (iv != null)
    		ret_ht.put(IV_KEY, iv);
    	
    	byte[]	salt	  = this.retrieveSaltB64(encBytes, header);
    	if (salt != null)
    		ret_ht.put(SALT_KEY, salt);
    	
    	return (ret_ht);
    }
    
    private Hashtable<String,Object> retrieveInfoFromB64Encoded(byte[] encBytes) throws EncryptionException
    {
    	Hashtable info_ht = this.retrieveHSIFromB64Encoded(encBytes);
   		if (info_ht != null)
   		{
   	        byte[]  header  = (byte[]) info_ht.get(HEADER_KEY);
   	        byte[]  salt    = (byte[]) info_ht.get(SALT_KEY);
   	        byte[]  iv      = (byte[]) info_ht.get(IV_KEY);
   	        // The ciphertext starts after every part found. For example, header 4 + IV 16 = offset
   	        // 20 when only the IV flag is set.
   	        int		startEncTextPos	= 0;
   	        
   	        if (header != null)
   	        	startEncTextPos += header.length;
   	        if (salt != null)
   	        	startEncTextPos += salt.length;
   	        if (iv != null)
   	        	startEncTextPos += iv.length;
   	        
   	        byte[]   encTextBytes		= new byte[encBytes.length - startEncTextPos];
   	        System.arraycopy(encBytes, startEncTextPos, encTextBytes, 0, encTextBytes.length);
   	        if (encTextBytes != null)
   	        	info_ht.put(ENCRYPTED_TEXT_KEY, encTextBytes);
   		}
   		
    	return (info_ht);
    }
    
    private byte[] hexToBin(String hexString)
    {
        // Reads two characters per byte, and an odd-length input drops its last character.
        // Integer.parseInt throws NumberFormatException on a non-hex pair, which decryptString
        // relies on to fall back to Base64.
        int     numBytes    = hexString.length()/2;
        byte[]  bytes       = new byte[numBytes];
        
        for (int i = 0; i < numBytes; i++)
        {
            String tmp  = hexString.substring((i*2),(i*2)+2);
            bytes[i]    = (byte)((0xff) & Integer.parseInt(tmp,16));
        }//end 'for'
        
        return (bytes);
    }//eom

    
    
    /**
     * Convert a byte array to a string with hex values.
     * 
     * @param bytes Input array bytes.
     * @return String with hex values.
     */
    private static String binToHex(byte[] bytes)
    {
        StringBuffer    sb          = new StringBuffer();
        
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking to 0..255 makes negative bytes print as two digits. A leading zero is added
            // when the value is below 0x10.
            String  curChar = Integer.toHexString((0xff) & bytes[i]).toUpperCase();
            if (curChar.length() == 1)  sb.append("0");
            sb.append(curChar);
        }//end 'for'

        return (sb.toString());
    }//eof

    private static String binToB64(byte[] bytes)
    {
        return (Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes));
    }//eof

    
    private byte[]	b64ToBin(String b64String) 
    {
    	try
    	{
    		// The MIME decoder skips line separators, so binToB64 output decodes directly.
    		// Malformed input yields null instead of an exception.
    		return (Base64.getMimeDecoder().decode(b64String));
    	}
    	catch(IllegalArgumentException ex)
    	{
    		return (null);
    	}
    }//eof
    
    
    public String getDefaultCipherKey () throws EncryptionException
    {
    	try
    	{
	    	// Returns the default key bytes decoded as UTF-8 text.
	    	return(new String(DEFAULT_KEY, "UTF-8"));
    	}
    	catch(Exception ex)
    	{
			if(log.logError())
			{
				log.error("Error occured while trying to get the default cipher key.");
			}//eof
			
			throw new EncryptionException(ex);
    	}
    }//eom
	
}
