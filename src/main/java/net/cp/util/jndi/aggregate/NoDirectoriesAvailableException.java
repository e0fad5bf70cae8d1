package net.cp.util.jndi.aggregate;

import javax.naming.CommunicationException;

/**
 * Exception indicating one or more directories were attempted
 * but none were available.
 */
public class NoDirectoriesAvailableException
    extends CommunicationException
{
    
    /**
     * Being a CommunicationException, it is also caught by handlers for that type.
     */
    public NoDirectoriesAvailableException() {
    	super();
    }
    
    public NoDirectoriesAvailableException(String msg) {
        super(msg);
    }
    
}
