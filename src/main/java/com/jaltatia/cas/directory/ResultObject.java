package com.jaltatia.cas.directory;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Class to represent a single result this object represents the distinguished
 * name and a map of the attributes plus their values the result of a
 * search/find action.
 */
@SuppressWarnings("unchecked")
public class ResultObject implements Iterable<Map.Entry<String, List<?>>>
{
    //
    // Instance Data
    //
    private static final Logger LOGGER = LoggerManager.getLogger(ResultObject.class.getName());

    /**
     * Never null or empty; the constructor rejects such a DN.
     */
    private final String dn;
    /**
     * Keys are case-insensitive. The constructor stores only attributes with at least one value,
     * so a present key never maps to an empty list.
     */
    private final Map<String, List<?>> attributes;
    /**
     * Stays null unless the three-argument constructor is used.
     */
    private String uniqueId;

    //
    // Construction
    //

    /**
     * Construct an instance of a result object with a distinguished name (DN)
     * the DN is required to create a new instance.
     * 
     * @param dn
     *            The distinguished name (DN) of the result
     * @param results
     *            The attributes plus their values (can be <code>null</code>
     *            which will instruct the result object to prevent any values
     *            and report the number of attributes as 0)
     * @throws NamingException
     */
    public ResultObject(String dn, Attributes results) throws NamingException
    {
        super();

        // Setup the attributes map so keys are case insensitive which matches
        // rules around case sensitive nature of LDAP attributes
        attributes = new CaseInsensitiveMap();

        // An empty DN is rejected before any attribute is read, so no object ever exists without a
        // DN.
        if (CommonUtils.isStringNullOrEmpty(dn))
        {
            // Cannot have a result object withouth a valid DN
            throw new IllegalArgumentException("missing distinguished name or attributes is null");
        }
        this.dn = dn;

        // Allow for no attributes to be found we check for null prior to
        // processing...
        if (results == null)
        {
            // With no attributes the map stays empty and resultSize() reports 0.
            LOGGER.logBuilderFine("No attributes found for result object with DN: ", dn);
            return;
        }

        // hasMore() and next() on this enumeration may throw NamingException. It propagates out of
        // the constructor.
        final NamingEnumeration<? extends Attribute> ae = results.getAll();

        // Iterate over each of the found attributes returning them
        // indiviually, you can then work with the attribute
        while (ae.hasMore())
        {
            final Attribute attr = ae.next();

            // Null or value-less attributes are skipped. This keeps the rule that every stored key
            // has at least one value.
            if (attr != null && attr.size() > 0)
            {
                // The initial size of the list is the number of attribute
                // values for the attribute
                List<Object> valueList = new ArrayList<>(attr.size());
                NamingEnumeration<?> e = attr.getAll();
                while (e.hasMore())
                {
                    valueList.add(e.next());
                }
                // An ID repeated in a different case replaces the earlier list, because the map
                // ignores case.
                attributes.put(attr.getID(), valueList);
            }
            else
            {
                // No value found, the attribute is skipped
                LOGGER.fine("No value found for attr");
            }
        }
    }

    /**
     * Construct an instance of a result object with a distinguished name (DN)
     * the DN is required to create a new instance.
     * 
     * @param dn
     *            The distinguished name (DN) of the result
     * @param results
     *            The attributes plus their values (can be <code>null</code>
     *            which will instruct the result object to prevent any values
     *            and report the number of attributes as 0)
     * @param uniqueIDValue
     *            The uid attr(uuid/oracleGUID) value
     * @throws NamingException
     */
    public ResultObject(String dn, Attributes results, String uniqueIDValue) throws NamingException
    {
        this(dn,
            results);

        // Set only after the delegated constructor succeeds. If that throws, no instance exists.
        this.uniqueId = uniqueIDValue;
    }

    //
    // API Methods
    //

    /**
     * The resulting distinguished name for the result.
     * 
     * @return The current string value for the DN
     */
    public String getDn()
    {
        return dn;
    }

    /**
     * Obtain all the keys which are part of the attribute map for the result
     * 
     * @return {@link Set} Containing the keys in the attribute map for the
     *         result the result can be <code>empty</code> but will never be
     *         <code>null</code>
     */
    public Set<String> getAttributeKeys()
    {
        // The map converts keys to lower case, so these keys may differ in case from the
        // directory's attribute IDs.
        return attributes.keySet();
    }

    /**
     * Obtain a {@link List} of objects which represent the values associated
     * with a given attribute. If the attribute has no attribute values then an
     * empty list will be returned.
     * 
     * @param attributeKey
     *            The key for the attribute
     * @return {@link List} The list of objects that represent the value for the
     *         attribute the attr value may be an empty list but will never be
     *         <code>null</code>
     */
    public <T> List<T> getAttributeValues(String attributeKey)
    {
        final List<?> valueObjects = attributes.get(attributeKey);

        // There may be no values associated with an attribute.
        if (CommonUtils.isCollectionNullOrEmpty(valueObjects))
        {
            return Collections.emptyList();
        }

        // Callers get a copy, so changing it does not alter this result. The cast is unchecked: a
        // wrong T fails only when an element is used.
        return new ArrayList<>((Collection<? extends T>) valueObjects);
    }

    /**
     * Obtain the specific attribute object found for the attribute path at a
     * specific index of the multi values of the attribute, for single/mono
     * valued attributes an index of 0 should be used.
     * 
     * @param attributeKey
     *            The key for the attribute
     * @param index
     *            The index of the specific value to obtain
     * @return The value at the index, or <code>null</code> when the attribute
     *         has no values
     */
    public <T> T getAttributeValueAtIndex(String attributeKey, int index)
    {
        final List<?> values = attributes.get(attributeKey);
        if (CommonUtils.isCollectionNullOrEmpty(values))
        {
            return null;
        }

        // An index outside the value list throws IndexOutOfBoundsException. Null is returned only
        // when the attribute has no values.
        return (T) values.get(index);
    }

    /**
     * The number of attributes found associated with the result object. This
     * will correspond to the number of attributes found, not their values as
     * any given attribute may have multiple values.
     * 
     * @return The number of attributes
     */
    public int resultSize()
    {
        return attributes.size();
    }

    /**
     * The result object is considered <code>true</code> for when no attributes
     * are returned.
     * 
     * @return <code>true</code> when the result object has no valid attributes
     */
    public boolean isEmpty()
    {
        return attributes.isEmpty();
    }

    /**
     * Iterate over the attributes map which is the collection of attributes and
     * their associated values.
     */
    @Override
    public Iterator<Map.Entry<String, List<?>>> iterator()
    {
        // The iterator runs over the live entry set. Removing through it changes this result
        // object.
        return attributes.entrySet()
                .iterator();
    }

    //
    // Query / Access
    //

    public String getUniqueId()
    {
        return uniqueId;
    }

    // Debugging

    /**
     * Generate a suitable string representation of the result object should be
     * used for debug purposes only!
     */
    @Override
    public String toString()
    {
        return "ResultObject [dn=" + dn + ", attributes=" + attributes + ", uniqueId=" + uniqueId + "]";
    }

}
