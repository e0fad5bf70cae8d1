/*
 * Encrypts and decrypts strings with Triple DES in ECB mode, taking ciphers from pools in the base
 * class. Each cipher is returned in a finally block, so a failed call still releases it. Encrypted
 * output is MIME Base64 with CPE_SCHEME in front, while decryptString Base64-decodes the string it
 * is given as is.
 */
package net.cp.util.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;

import net.cp.util.log.Log;

import java.util.Base64;

public class CPEStringCipher extends CryptoCipher 
{
	private static final Log log			= Log.getInstance(CPEStringCipher.class);
	private static final String	CPE_KEY_METHOD				= "DESede";
	private static final String	CPE_ENCRYPTION_METHOD		= "DESede/ECB/PKCS5Padding";
	/**
	 * Key material for getKeySpec. DESedeKeySpec reads the first 24 bytes and rejects shorter
	 * arrays with InvalidKeyException, which is rethrown as EncryptionException.
	 */
	private static byte[] KEY_BYTES						= "abcdefghijklmnopqrstuvwxyz".getBytes();
		
    protected  CPEStringCipher() {}
    
    // The supplied key is not used by this class.
    public CPEStringCipher(StringCipherKey key) 
    {
    	
    }
    
    public static synchronized void setKeyBytes(byte[] keyBytes)
    {
    	// Synchronized on the class. Only key specs built after this call see the new bytes.
    	KEY_BYTES = keyBytes;
    }


     /*
     ************************************
     ************************************
     **********GETTERS******************
     ************************************
     ************************************
     */
    
	protected KeySpec getKeySpec () throws EncryptionException
	{
		try 
		{
			return( new DESedeKeySpec(KEY_BYTES));
		} catch (InvalidKeyException e) 
		{
			throw new EncryptionException("Unable to obtain CPE key spec.",e);
		}
	}
	
	protected String getKeyMethod () 
	{
		return (CPE_KEY_METHOD);
	}
	
	@Override
	protected String getEncryptionMethod () 
	{
		return (CPE_ENCRYPTION_METHOD);
	}
	
     /*
     ************************************
     ************************************
     **********PUBLIC METHODS*************
     ************************************
     ************************************
     */
	
	public String encryptString (String plainText) throws EncryptionException
	{
		String encodedEncryptedText		= null;
	    PoolableCipher pCipher			= null;
		try 
		{
			pCipher = this.checkoutEncryptCipher();
	        // The text is encoded as UTF-8, and PKCS5 padding fills it to whole 8-byte DES blocks.
	        byte[]	encryptedText = pCipher.getCipher().doFinal(plainText.getBytes("UTF-8"));
	        // MIME Base64 with 76-character lines separated by a newline.
	        encodedEncryptedText = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(encryptedText);
		}
		catch (UnsupportedEncodingException e) 
		{
			log.error("StringCipher: Unsupported Encoding Exception for UTF-8!!!!! This JVM is NOT supported.");
			throw new EncryptionException(e);
		}
		catch (Exception e) 
		{
			throw new EncryptionException(e);
		}
		finally
		{
			// Runs even if checkout failed, in which case pCipher is still null.
			this.checkinEncryptCipher(pCipher);
		}

		return (CPE_SCHEME + encodedEncryptedText);
	}//eom
	

	
	
	public String decryptString (String cipherText) throws EncryptionException
	{
		String clearTextString = null;
	    PoolableCipher pCipher			= null;
		try 
		{ 
			// The MIME decoder ignores line separators, so the line splitting done by
			// encryptString needs no undoing.
			byte[] encryptedText = Base64.getMimeDecoder().decode(cipherText);
			pCipher = this.checkoutDecryptCipher();
	        byte[] clearText = pCipher.getCipher().doFinal(encryptedText);
	        clearTextString = new String(clearText,"UTF-8");
		}//eo'try'
		catch (Exception e) 
		{
			throw new EncryptionException(e);
		}
		finally
		{
			this.checkinDecryptCipher(pCipher);
		}
		
		return (clearTextString);
	}//eom
	
}//eoc
