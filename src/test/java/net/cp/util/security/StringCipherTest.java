/*
 * Encrypts texts under each scheme prefix and checks decryption and plaintext verification. It
 * also checks the default DES scheme, rejection of an unknown scheme, AES decryption of a hex body
 * and that Hash is deterministic.
 */
package net.cp.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class StringCipherTest
{
    static final String LONG = "a line of text long enough to need several lines of Base64 output, "
        + "since the encoders break their text every seventy-six characters or so.";

    @Test
    public void everySchemeRoundTrips() throws Exception
    {
        StringCipher cipher = StringCipher.getInstance();
        String[] schemes = {"{DES}", "{AES}", "{CPE}", "{PLAIN}"};
        // Non-ASCII characters test that text is converted to bytes and back without loss.
        String[] texts = {"secret", "p\u00e4ssw\u00f6rd \u20ac", LONG};
        for (int i = 0; i < schemes.length; i++)
        {
            for (int j = 0; j < texts.length; j++)
            {
                String encrypted = cipher.encryptString(texts[j], schemes[i]);
                assertTrue(encrypted, encrypted.startsWith(schemes[i]));
                assertEquals(schemes[i], texts[j], cipher.decryptString(encrypted));
                assertTrue(cipher.verifyPlaintext(texts[j], encrypted));
                // Appending one character must make verification fail.
                assertFalse(cipher.verifyPlaintext(texts[j] + "x", encrypted));
            }
        }
        assertTrue(cipher.encryptString(LONG, "{AES}").contains("\n"));
    }

    @Test
    public void defaultAndUnknownSchemes() throws Exception
    {
        StringCipher cipher = StringCipher.getInstance();
        String des = cipher.encryptString("secret");
        assertTrue(des.startsWith("{DES}"));
        // Decrypting the DES body with its prefix removed still gives the plaintext.
        assertEquals("secret", cipher.decryptString(des.substring("{DES}".length())));
        try
        {
            cipher.encryptString("secret", "{ROT13}");
            fail();
        }
        catch (UnknownSchemeException expected)
        {
        }
    }

    /**
     * Masking turns each byte into 0..255 before formatting as two uppercase hex digits, e.g. -1
     * becomes 255 and prints "FF".
     */
    static String hex(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            sb.append(String.format("%02X", bytes[i] & 0xff));
        return sb.toString();
    }

    @Test
    public void aesAcceptsHexWithAnIvAndNoSalt() throws Exception
    {
        StringCipher cipher = StringCipher.getInstance();
        String b64 = cipher.encryptString(LONG, "{AES}").substring("{AES}".length());
        // The MIME decoder is used because the encoded text contains line breaks.
        byte[] bytes = Base64.getMimeDecoder().decode(b64);
        assertEquals(0x01, bytes[2]);
        // The same bytes, written as hex after the prefix, must decrypt to the same text.
        assertEquals(LONG, cipher.decryptString("{AES}" + hex(bytes)));
    }

    @Test
    public void hashIsStableAndDiscriminating() throws Exception
    {
        assertEquals(Hash.hashString("text"), Hash.hashString("text"));
        assertNotEquals(Hash.hashString("text"), Hash.hashString("texts"));
    }
}
