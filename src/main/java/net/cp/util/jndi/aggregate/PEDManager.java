/*
 * Gives the PED manager its directory: the global and component environments passed in are kept,
 * and each request builds a new AggregateDirContext from them.
 */
package net.cp.util.jndi.aggregate;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import net.cp.util.ped.PEDException;

public class PEDManager extends net.cp.util.ped.PEDManager {
    
    private Map globalEnv;
    private Collection compEnvs;
    
    public PEDManager(Map globalEnv, Collection compEnvs) {
        super(new PEDLog());
        this.globalEnv = globalEnv;
        this.compEnvs = compEnvs;
    }
    
    protected DirContext getDirContext() throws PEDException {
        try {
            return new AggregateDirContext(globalEnv, compEnvs);
        } catch (NamingException ex) {
            // A failure to build the context reaches the caller as a PEDException, with the
            // NamingException attached as its cause.
            throw new PEDException("Could not create context.", ex);
        }
    }

}
