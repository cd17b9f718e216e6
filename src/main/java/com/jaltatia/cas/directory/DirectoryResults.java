package com.jaltatia.cas.directory;

import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * This class encapsulates directory results.
 * @see ResultObject
 */
public class DirectoryResults implements Iterable<ResultObject> {

    /**
     * Used only to record skipped null entries, at fine level.
     */
    private static final Logger LOGGER = LoggerManager.getLogger(DirectoryResults.class.getName());

    /**
     * A HashSet drops entries that ResultObject considers equal and gives no defined iteration
     * order. size() therefore counts only distinct entries.
     */
    private final Set<ResultObject> results;
    
    /**
     * Creates an empty DirectoryResults.
     */
    public DirectoryResults() {
        results = new HashSet<ResultObject>();
    }

    /**
     * Add all entries from an enumeration of search results.
     * A null search result is skipped.
     * @param searchResults
     * @throws NamingException if a repository access exception occurs
     * @throws IllegalArgumentException if the enumeration is null
     */
    public void addSearchResults(NamingEnumeration<? extends SearchResult> searchResults) throws NamingException {
        if(searchResults == null)
            throw new IllegalArgumentException("Cannot add null search results to the result object");

        // If hasMore or next throws NamingException, the entries added before the failure remain
        // in this object.
        while (searchResults.hasMore()) {
            SearchResult sr = searchResults.next();
            if (sr != null) {
                // Stores the full DN from getNameInNamespace rather than the name relative to the
                // search base.
                results.add(new ResultObject(sr.getNameInNamespace(), sr.getAttributes()));
            } else {
                LOGGER.fine("Null search result found. Will NOT include it in the results");
            }
        }
    }

    /**
     * Add a result object.
     * @param object
     */
    public void addResultObject(ResultObject object) {
        // Not checked for null; a HashSet accepts one null entry, which is then iterated and
        // counted.
        results.add(object);
    }

    @Override
    public Iterator<ResultObject> iterator() {
        // Returns the live set iterator, so calling remove on it deletes entries from this object.
        return results.iterator();
    }

    /**  
     * The number of entries in this object. 
     * @return The number of entries in the object
     */
    public int size() { 
        return results.size();
    }
    
    /**
     * Returns true if this object contains no entries.
     * @return <tt>true</tt> if this object contains no entries
     */
    public boolean isEmpty() { 
        return results.isEmpty();
    }

    @Override
    public String toString() {
        return "DirectoryResults [results=" + results + "]";
    }
}
