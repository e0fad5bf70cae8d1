/*
 * Keeps an ordered list of DNEntry objects and returns the first one whose matches accepts a given
 * type, DN and filter, so list order sets priority.
 */
package net.cp.util.jndi.statement;

import java.util.ArrayList;

import net.cp.util.log.Log;

public class DNMapping {

    private static final Log log = Log.getInstance(DNMapping.class);

    /**
     * Shared by reference through the getter and setter; neither of them copies the list.
     */
    protected ArrayList dNEntrys = null;

    public DNMapping() {
        dNEntrys = new ArrayList();
    }

    public void addDNEntry(DNEntry dNEntry) {
        log.debug("addDNEntry");
        if (dNEntry == null) {
            throw new IllegalArgumentException("dNEntry cannot be null");
        }
        dNEntrys.add(dNEntry);
    }

    /** index is zero based */
    public void addDNEntry(DNEntry dNEntry, int index) {
        log.debug("addDNEntry");
        if (dNEntry == null) {
            throw new IllegalArgumentException("dNEntry cannot be null");
        }
        // ArrayList accepts an index from 0 through size and throws IndexOutOfBoundsException
        // otherwise; inserting ahead of other entries gives this entry priority in findMatch.
        dNEntrys.add(index, dNEntry);
    }

    public DNEntry findMatch(String type, String dn, String filter) {
        if (log.logDebug()) {
            log.debug("findMatch: " + type + "," + dn + "," + filter);
        }
        for (int i = 0; i < dNEntrys.size(); i++) {
            DNEntry dNEntry = (DNEntry) dNEntrys.get(i);
            // Null arguments become empty strings and the rest are trimmed, so " dc=x " is tested
            // as "dc=x".
            if (dNEntry.matches(type == null ? "" : type.trim(),
                    dn == null ? "" : dn.trim(),
                    filter == null ? "" : filter.trim()
            )) {
                if (log.logDebug()) {
                    log.debug("found DNEntry: " + dNEntry);
                }
                return dNEntry;
            }
        }
        if (log.logDebug()) {
            log.debug("type=" + type + ",dN=" + dn + ",filter=" + filter +
                    " does not match any entries");
        }
        // Returns null when no entry matches, including when the list is empty.
        return null;
    }

    public ArrayList getDNEntrys() {
        return dNEntrys;
    }

    public void setDNEntrys(ArrayList dNEntrys) {
        this.dNEntrys = dNEntrys;
    }
}
