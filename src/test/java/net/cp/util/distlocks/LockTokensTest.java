package net.cp.util.distlocks;

import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Locks made by the same program in two JVMs, as on two hosts, carry different tokens.
 */
public class LockTokensTest
{
    /** The program each JVM runs: prints the tokens of a few new locks on one line. */
    public static void main(String[] args)
    {
        String line = "tokens";
        for (int i = 0; i < 5; i++)
            line += " " + new Lock("q" + i, Lock.READ).hashCode();
        System.out.println(line);
    }

    static String tokensOfChildJVM() throws Exception
    {
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
            + File.separator + "java", "-cp", System.getProperty("java.class.path"),
            LockTokensTest.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String tokens = null;
        for (String line; (line = out.readLine()) != null; )
            if (line.startsWith("tokens "))
                tokens = line;
        child.waitFor();
        return tokens;
    }

    @Test
    public void tokensDifferBetweenJVMs() throws Exception
    {
        String first = tokensOfChildJVM();
        assertFalse(first == null || first.equals(tokensOfChildJVM()));
    }
}
