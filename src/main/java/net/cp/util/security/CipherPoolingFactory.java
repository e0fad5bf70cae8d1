/*
 * Pool factory whose entries are PoolableCipher objects built from the mode, transformation name
 * and key given to the constructor, so all entries in one pool are set up alike. The max and
 * expire limits pass straight to PoolingFactory.
 */
package net.cp.util.security;

import java.security.Key;

import net.cp.util.pool.PoolingFactory;

public class CipherPoolingFactory extends PoolingFactory
{

	private int		encryptMode;
	private String	encryptMethod;
	private Key		encryptKey;
	
	public CipherPoolingFactory(int max, int expire, int encryptMode, String encryptMethod, Key encryptKey)
	{
		super(PoolableCipher.class, max, expire);
		this.encryptMode	= encryptMode;
		this.encryptMethod	= encryptMethod;
		this.encryptKey		= encryptKey;
	}//eoc
	
	protected Object createPoolEntryObject() throws Exception
	{
		return new PoolableCipher(this.encryptMethod, this.encryptMode, this.encryptKey);
	}//eom
	


}//eoc
