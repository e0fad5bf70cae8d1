package net.cp.util.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

  /**
   * Create a SHA-1 hash of the string passed in
   *
   * @param message string to be hashed
   * @return String in hash equivalent
   */
    public static String hashString(String message) throws NoSuchAlgorithmException
    {
      if(message == null)
        return null;
     MessageDigest sha = null;
     String result = null;

     sha = MessageDigest.getInstance("SHA-1");
     byte[] hash = sha.digest(message.getBytes());
     StringBuffer resultBuffer = new StringBuffer();

     for (int i = 0; i < hash.length; i++)
     {
      resultBuffer = resultBuffer.append(hash[i]);
     }
     result = resultBuffer.toString();
     result = result.replace('-','d');
     return result;
    }

}
