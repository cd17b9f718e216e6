package com.jaltatia.cas.directory;

import static com.jaltatia.cas.common.CommonUtils.isCollectionNullOrEmpty;
import static com.jaltatia.cas.common.CommonUtils.isStringNullOrEmpty;
import static com.jaltatia.cas.common.Constants.LDAP_BATCH_SIZE;

import com.jaltatia.cas.certrevocation.dao.CertRevocationStoreHolder;
import com.jaltatia.cas.common.dto.CertificateRevocationServerDto;
import com.jaltatia.cas.directory.cache.SRVRecords;
import com.jaltatia.cas.directory.common.LoadSRVRecordsFromDNS;
import com.jaltatia.cas.directory.common.SRVRecordStatus;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;

/**
 * A Directory Service implementation for interaction with a directory using JNDI.
 */
public class DirectoryServiceJndiImpl implements DirectoryService {
    private static final Logger LOGGER =
            LoggerManager.getLogger(DirectoryServiceJndiImpl.class.getName());

    @SuppressWarnings("nls")
    private static final String WILDCARD_CHAR = "*";

    /**
     * One shared array stands for "no more pages". Callers test its length and must not write into
     * it.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /** This system property is used to specify the connection read timeout (specified in milliseconds)
     * for the LDAP server. Default value is 25000 milliseconds. */
    @SuppressWarnings("nls")
    private static final String DIRECTORY_READ_TIMEOUT =
           System.getProperty("com.jaltatia.cas.directory.DirectoryServiceJndiImpl.directoryReadTimeout", "25000");

    /** A property that is used to specify the connection timeout (in milliseconds) for the LDAP server.
     * The default value for this property is 2 seconds (2000)milliseconds. */
    @SuppressWarnings("nls")
    public static final String DIRECTORY_CONNECT_TIMEOUT =
           System.getProperty("com.jaltatia.cas.directory.DirectoryServiceJndiImpl.directoryConnectTimeout", "2000");

    /** A property that is used to disable the LDAP connection pooling.
     * The default is to enable LDAP connection pooling. */
    private static final boolean DISABLE_CONNECTION_POOL =
            Boolean.getBoolean("com.jaltatia.cas.directory.disableconnpool"); //$NON-NLS-1$

    /** RFC 2696 page size used for paged searches, 50 by default. */
    private static final int PAGE_SIZE = Integer.getInteger("com.jaltatia.cas.directory.page.size", 50);

    /** LDAP search filter to ensure all objects are returned from the directory. Since we always use this when our
     * caller doesn't provide anything, there is not need to constantly re-create this object. Just create it once. */
    @SuppressWarnings("nls")
    private static final String DEFAULT_DN_FILTER = "(objectclass=*)";

    private static final String WARNING_UNCHECKED = "unchecked"; //$NON-NLS-1$

    /** Default connection pool size for ldap connection. If the connection pool max size system property is not set
     * then this value is used. */
    private static final int DEFAULT_CONN_POOL_SIZE = Integer.getInteger("com.jaltatia.cas.directory.defaultConnPoolSize", 300); //$NON-NLS-1$

    /** Exception strings used for filter arguments in checkArguments */
    protected static final String ALL_WILDCARD_ATTRIBUTES = "All Wildcard Attributes"; //$NON-NLS-1$
    protected static final String ALL_NULL_ATTRIBUTES = "All Null Attributes"; //$NON-NLS-1$
    protected static final String EMPTY_ATTRIBUTES = "Empty Attributes"; //$NON-NLS-1$

    /** Log message fragments */
    private static final String STR_FOUND = "Found ";
    private static final String STR_RESULTS = " results "; //$NON-NLS-1$

    /**
     * Only the constructor and getServerId accept a null config. Every other method reads it
     * directly.
     */
    private final DirectoryConfig config;

    /**
     * JNDI environment for every context this instance opens. When servers come from DNS, the
     * connect methods overwrite PROVIDER_URL here. Later contexts and log messages then use the
     * last server chosen.
     */
    private final Properties env = new Properties();

    /**
     * Created on the first page of a paged search and reused for the pages after it. Starting a
     * new first page on this instance replaces it for any paged search still in progress.
     */
    private SearchControls searchControls;

    private static final String TIME_OUT_STRING = "read timed out";
    /**
     * Wait before a search retry: 10000 ms unless the system property gives another value.
     */
    private static final long SLEEP_DURATION = Long
            .getLong("com.jaltatia.cas.directory.DirectoryServiceJndiImpl.query.retry", 10000L);
    /**
     * Shorter fixed wait used by the write retries.
     */
    private static final long SLEEP_DURATION_OPENLDAP = 2000L;

	/**
	 * Put in front of the roles context DN to name the group that new users join. For example,
	 * rolesCtxDN "ou=roles,dc=x" gives "cn=USERS,ou=roles,dc=x".
	 */
	private static final String DIRECTORY_BASE_CN = "cn=USERS,";

	/**
	 * Resolved when this class loads, which also creates the shared revocation store.
	 */
	private static final String LDAP_COMPONENT = CertRevocationStoreHolder
			.getCertificateRevocationStore().getLDAPComponent();

    /**
     * With a null config, env stays empty and nothing is set up for connecting.
     */
    public DirectoryServiceJndiImpl(DirectoryConfig config) {
        this.config = config;

        if (config != null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
            // With "follow", referrals are chased automatically, so results may come from a server
            // other than the configured one.
            env.put(Context.REFERRAL, "follow"); //$NON-NLS-1$

            // set the connection read timeout
            env.put("com.sun.jndi.ldap.read.timeout", DIRECTORY_READ_TIMEOUT); //$NON-NLS-1$

            // set the timeout for ldap server connection
            env.put("com.sun.jndi.ldap.connect.timeout", DIRECTORY_CONNECT_TIMEOUT); //$NON-NLS-1$

            String value = config.getUrl();
            if (value != null) {
                env.put(Context.PROVIDER_URL, value);
            }

            if (config.isSecure()) {
                env.put(Context.SECURITY_PROTOCOL, "ssl"); //$NON-NLS-1$
            }

            if (!DISABLE_CONNECTION_POOL) {
                env.put("com.sun.jndi.ldap.connect.pool", "true"); //$NON-NLS-1$

                // These pool settings are JVM-wide system properties. They are set only when
                // absent, so an explicit setting always wins over these defaults. "plain ssl" lets
                // ldaps connections be pooled as well as plain ones.
                if (System.getProperty("com.sun.jndi.ldap.connect.pool.protocol") == null) {
                    System.setProperty("com.sun.jndi.ldap.connect.pool.protocol", "plain ssl"); //$NON-NLS-1$
                }
                if (Integer.getInteger("com.sun.jndi.ldap.connect.pool.maxsize") == null) {
                    System.setProperty(
                            "com.sun.jndi.ldap.connect.pool.maxsize", Integer.toString(DEFAULT_CONN_POOL_SIZE)); //$NON-NLS-1$
                }
            }

            // Credentials are put in only when there is a bind DN. Without one, no principal is
            // set.
            if (!isStringNullOrEmpty(config.getBindDN())) {
                addUserToEnv(config.getBindDN());
                addPasswordToEnv(config.getBindCredential());
            }

        }
    }

    @Override
    public String getBindUser() {
        return env.getProperty(Context.SECURITY_PRINCIPAL);
    }

    @Override
    public void setBindUser(String bindUser) {
        addUserToEnv(bindUser);
    }

    /**
     * A null or empty user leaves any earlier principal in place.
     */
    private void addUserToEnv(String bindUser) {
        if (!isStringNullOrEmpty(bindUser)) {
            env.put(Context.SECURITY_PRINCIPAL, bindUser);
        }
    }

    @Override
    public String getBindPassword() {
        return env.getProperty(Context.SECURITY_CREDENTIALS);
    }

    @Override
    public void setBindPassword(String bindPassword) {
        addPasswordToEnv(bindPassword);
    }

    @Override
    public String getBaseCtxDN() {
        return config.getBaseCtxDN();
    }

    @Override
    public void setBaseCtxDN(String baseDN) {
        config.setBaseCtxDN(baseDN);
    }

    /**
     * Unlike the user, an empty password is stored. Only null is ignored.
     */
    private void addPasswordToEnv(String bindPassword) {
        if (bindPassword != null) {
            env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        }
    }

    @Override
    public String getServerId() {
        return config != null ? config.getDirectoryId() : null;
    }

    @Override
    public DirectoryResults search(String searchFilter, Object[] filterArgs, String[] returnAttributes)
            throws NamingException, IOException {
        // A limit of 0 means no count limit.
        return  search(searchFilter, filterArgs, returnAttributes, 0);
    }

    @Override
    public DirectoryResults search(String searchFilter, Object[] filterArgs, String[] returnAttributes,
            long resultCountLimit) throws NamingException, IOException {
        // Uses the configured base DN and the configured search scope.
        return search(searchFilter, config.getBaseCtxDN(), config.getSearchScope(), filterArgs, returnAttributes,
                resultCountLimit);
    }

    @Override
    public DirectoryResults searchByDn(String dn, String searchFilterString, Object[] filterArgs,
            String[] returnAttributes, long resultCountLimit) throws NamingException, IOException {
        LOGGER.logBuilderFine("Search for LDAP object by DN: ", dn); //$NON-NLS-1$

        // Object scope reads only the entry at dn itself. An empty filter becomes (objectclass=*),
        // so that entry matches whatever its classes.
        return search((isStringNullOrEmpty(searchFilterString) ? DEFAULT_DN_FILTER : searchFilterString),
                dn, SearchControls.OBJECT_SCOPE, filterArgs, returnAttributes, resultCountLimit);
    }

    @Override
    public ResultObject searchByUid(String uid, Set<String> returnAttributes, boolean activeUsersOnly)
            throws NamingException, IOException {
        LOGGER.logBuilderFine("Search for LDAP object by uidAttributeID of ", //$NON-NLS-1$
                config.getUidAttributeID(),
                " for the value of ", uid); //$NON-NLS-1$

        String searchUid = uid;
        String searchBaseCtxDn = config.getBaseCtxDN();

        // With a placeholder base DN, the realm part of uid chooses the base DN, and only the user
        // part is searched for.
        if (DirectoryUtils.isBaseDNWithPlaceHolder(config.getBaseCtxDN())) {
            // Split the uid into user id and realm
            String[] userIdAndDomain = DirectoryUtils.parseUserAndRealmFromPrincipal(uid);
            // The format of uid is not what we expect.
            if (userIdAndDomain.length != 2) {
                LOGGER.logBuilderError("Unable to reset base context DN using uid [", uid, "] and current base context DN [", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        config.getBaseCtxDN(),
                        "]"); //$NON-NLS-1$
                throw new NamingException("Unable to determine the base context for search.");
            }
            // Only reached when the principal split into exactly a user part and a realm part. Any
            // other shape has already failed the search.
            searchUid = userIdAndDomain[0];
            searchBaseCtxDn = DirectoryUtils.getEffectiveBaseDN(config.getBaseCtxDN(), userIdAndDomain[1]);
        }
        String searchFilter = DirectoryUtils.buildSimpleFilter(
                config.getUidAttributeID(), "=", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$

        if (activeUsersOnly) {
            searchFilter = DirectoryUtils.buildAndOrFilter(true,
                    searchFilter,
                    config.getActiveUsersFilter());
        }
        String escapeSearchUid = DirectoryUtils.addEscapeForLDAPFilter(searchUid, true);

        LOGGER.logBuilderFine("Escaped Search UID = ", escapeSearchUid);
        // Every "{0}" in the combined filter is replaced here, including any inside the
        // active-users filter.
        String filter = searchFilter.replace("{0}", escapeSearchUid);
        Object[] filterArgs = {escapeSearchUid};

        // Always searches the whole subtree, whatever search scope is configured.
        DirectoryResults results = search(filter, searchBaseCtxDn, SearchControls.SUBTREE_SCOPE,
                filterArgs, returnAttributes.toArray(new String[returnAttributes.size()]), 0);

        // No match gives null, not an empty object.
        if (results.isEmpty()) {
            LOGGER.logBuilderInfo("No result found searching for ", uid); //$NON-NLS-1$
            return null;
        }

        // When several entries match, only the first in iteration order is returned, and the count
        // is logged as a warning.
        ResultObject result = results.iterator().next();
        if (results.size() > 1) {
            LOGGER.logBuilderWarn(results.size(), " objects found while only 1 is expected. " //$NON-NLS-1$
                    + "Will return only the first object: ", result); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * The first argument is the filter and the second the base DN. Every caller in this class
     * passes them in that order.
     */
    @Override
    public DirectoryResults search(String searchFilter, String baseCtxDN, int searchScope,
            Object[] filterArgs, String[] returnAttributes, long resultCountLimit) throws NamingException, IOException {
        // Blank names are dropped, while a null array stays null and asks for all attributes. If
        // every name is blank, the array becomes empty and the entries come back with no
        // attributes.
        String[] sanitizedReturnAttrs = removeNullOREmptyAttributes(returnAttributes);
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Starting LDAP search in " + config.getDirectoryId() + //$NON-NLS-1$
                    " - searchFilter=[" + searchFilter + "], filterArgs=" + Arrays.toString(filterArgs) + //$NON-NLS-1$ //$NON-NLS-2$
                    " from " + baseCtxDN + //$NON-NLS-1$
                    " with searchScope=" + searchScope + //$NON-NLS-1$
                    " for resultAttributes=" + Arrays.toString(sanitizedReturnAttrs) + //$NON-NLS-1$
                    " with resultCountLimit=" + resultCountLimit); //$NON-NLS-1$
        }

        DirectoryResults results = new DirectoryResults();
        SearchControls ctls = new SearchControls();

       // Load Return Attributes
        ctls.setReturningAttributes(sanitizedReturnAttrs);

       // Set Search Scope
       ctls.setSearchScope(searchScope);

        ctls.setCountLimit(resultCountLimit);
        LdapContext ldapCtx = null;
        try {
            LOGGER.logBuilderFinest("Obtaining initial LDAP context..."); //$NON-NLS-1$
            ldapCtx = getInitialContext(null);

            // objectSid is requested as binary, so it arrives as bytes and not as a String.
            if (sanitizedReturnAttrs != null && Arrays.stream(sanitizedReturnAttrs).anyMatch(s -> "objectSid".equals(s))) {
                ldapCtx.addToEnvironment("java.naming.ldap.attributes.binary","objectSid");
            }

            // The page control is not critical, so a server without paging support still answers,
            // in one piece.
            ldapCtx.setRequestControls(new Control[] {new PagedResultsControl(PAGE_SIZE, false)});
            byte [] cookie;
            do {
                String escapeBaseCtxDN = DirectoryUtils.addEscapeForLDAPFilter(baseCtxDN, true);
                results.addSearchResults(ldapCtx.search(escapeBaseCtxDN, searchFilter, filterArgs, ctls));
                //Check search size limit while pagination.
                if (resultCountLimit > 0 && results.size() >= resultCountLimit) {
                    LOGGER.logBuilderFinest(STR_FOUND, results.size(), " results and exited since the limit ", resultCountLimit, " was reached");
                    break;
                }
                // A missing response control and a null cookie both give an empty cookie, which
                // ends the loop.
                cookie =  getCookie(ldapCtx.getResponseControls());
                ldapCtx.setRequestControls(new Control[] {new PagedResultsControl(PAGE_SIZE, cookie, false)});
                LOGGER.logBuilderFinest(STR_FOUND, results.size(), STR_RESULTS, cookie  != null ?  ", getting more... " : "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } while (cookie.length > 0);
        } catch (SizeLimitExceededException slee) {
            //size limit exceeded is not rethrown; the results found so far are returned
            if (resultCountLimit > 0 && results.size() >= resultCountLimit) {
                LOGGER.logBuilderFinest(STR_FOUND, results.size(), " results and exited since the limit ", resultCountLimit, " was reached");
            } else{
                LOGGER.logException(slee, "Received SizeLimitExceeded Exception from the ldap server " + config.getUrl(), slee.getExplanation(),
                        " Returning results ", results.size());
            }
        } catch (NameNotFoundException e) {
            // A missing base DN is treated as "not found": the entries collected so far, if any,
            // are returned, and the finally block still closes the context.
            LOGGER.logBuilderFine("Got ", e, " while searching with filter: ", searchFilter, " - handle this as user not found."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Treat as not found and return what was collected.
            return results;
        } catch (NamingException e) {
            LOGGER.logException(e,"Error processing search for LDAP server:", env.get(Context.PROVIDER_URL), " - ", e); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } catch (IOException e) {
            LOGGER.logException(e, "Error encoding LDAP search control for LDAP server:", env.get(Context.PROVIDER_URL), //$NON-NLS-1$
                    " - ", e); //$NON-NLS-1$
            throw e;
        } catch (RuntimeException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Runtime exception caught processing search for LDAP server:" //$NON-NLS-1$
                        + env.get(Context.PROVIDER_URL) + " - ", e); //$NON-NLS-1$
            }
            throw e;
        } finally {
            // Runs on every path, including the early return above and a size limit cut short.
            closeContextSafely(ldapCtx);
        }

        LOGGER.logBuilderFine("LDAP search done. ", results.size(), " results found"); //$NON-NLS-1$ //$NON-NLS-2$

        return results;
    }

    @Override
    public byte[] search(String[] returnAttributes, String searchFilter, Object[] filterArgs,
            boolean contextCreated, DirectoryResults results, LdapContext ldapContext,
            int maxResultCount, byte[] cookie) throws NamingException, IOException {

        LOGGER.logBuilderFine("Starting LDAP search with filter ", searchFilter); //$NON-NLS-1$

        try {
            LOGGER.logBuilderFinest("Obtaining initial LDAP context...", ldapContext); //$NON-NLS-1$
            LOGGER.logBuilderFinest("Returning attributes : ", Arrays.toString(returnAttributes)); //$NON-NLS-1$

            // While doing a paged search we need to pass a cookie and get the
            // next set of results. At the first, search we will always pass an empty cookie.
            if (!contextCreated) {
                // Scope, limit and attribute list are fixed on the first page. Later pages reuse
                // this field unchanged.
                searchControls = new SearchControls();

                // Load Return Attributes
                if (returnAttributes != null && returnAttributes.length != 0) {
                    searchControls.setReturningAttributes(returnAttributes);
                }

                // Load Search Scope
                searchControls.setSearchScope(config.getSearchScope());

                // Load CountLimit
                if (0 < maxResultCount) {
                   searchControls.setCountLimit(maxResultCount);
                } else {
                   // Ignore the result count
                   searchControls.setCountLimit(0);
                }

                // The first page is not critical. Later pages mark the control critical, so a
                // server that cannot continue from the cookie fails rather than ignoring the
                // control.
                ldapContext.setRequestControls(
                        new Control[] {new PagedResultsControl(LDAP_BATCH_SIZE.intValue(), false)});
            } else {
                ldapContext.setRequestControls(
                        new Control[] {new PagedResultsControl(LDAP_BATCH_SIZE.intValue(), cookie, true)});
                LOGGER.logBuilderFinest("called next cookie .. ", cookie); //$NON-NLS-1$
            }

            // Paged searches always start from the configured base DN, with the scope set on the
            // first page.
            String escapeBaseCtxDN = DirectoryUtils.addEscapeForLDAPFilter(config.getBaseCtxDN(), true);
            results.addSearchResults(ldapContext.search(escapeBaseCtxDN, searchFilter, filterArgs,
                        searchControls));
            cookie =  getCookie(ldapContext.getResponseControls());
            LOGGER.logBuilderFinest(STR_FOUND, results.size(), STR_RESULTS, cookie  != null ?  ", getting more... " : "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        } catch (NamingException e) {
            LOGGER.logException(e, "Error processing search for LDAP server:", env.get(Context.PROVIDER_URL), //$NON-NLS-1$
                    " - ", e); //$NON-NLS-1$
            // On any failure the context is closed before rethrowing, so the caller must not use
            // it again.
            closeContextSafely(ldapContext);
            throw e;
        } catch (IOException e) {
            LOGGER.logException(e, "Error encoding LDAP search control for LDAP server:",  env.get(Context.PROVIDER_URL), //$NON-NLS-1$
                    " - ", e); //$NON-NLS-1$
            closeContextSafely(ldapContext);
            throw e;
        } catch (RuntimeException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Runtime exception caught processing search for LDAP server:" //$NON-NLS-1$
                        + env.get(Context.PROVIDER_URL) + " - ", e); //$NON-NLS-1$
            }
            closeContextSafely(ldapContext);
            throw e;
        }
        // An empty cookie means the last page. The context is closed here, so the caller must not
        // reuse it.
        if (cookie.length == 0) {
            closeContextSafely(ldapContext);
        }

        return cookie;
    }

    /**
     * With Retry Search.
     */
    @Override
    public byte [] searchWithRetry(String[] returnAttributes, String searchFilter, Object[] filterArgs,
            boolean contextCreated, DirectoryResults results, LdapContext ldapContext,
            int maxResultCount, byte [] cookie, int retryCount) throws NamingException, IOException {

        LOGGER.logBuilderFine("Starting LDAP search with filter with retry ", searchFilter); //$NON-NLS-1$

        try {

            // If this fails, search has already closed ldapContext. That is why the retry below
            // cannot continue on it.
            cookie = search(returnAttributes, searchFilter, filterArgs, contextCreated, results, ldapContext, maxResultCount, cookie);
            LOGGER.logBuilderFine("Resetting the timeout  ", DIRECTORY_READ_TIMEOUT); //$NON-NLS-1$
            return cookie;

        } catch (NamingException e) {
            // catch the exception and check for the text in case of timeout. If text matches, sleep and retry
            if (e.getMessage() != null && (e.getMessage().contains(TIME_OUT_STRING)
                    || e instanceof ServiceUnavailableException) && retryCount > 0) {
                // Each level of retry lowers the count by one, so with retryCount 2 the search is
                // started at most three times. Nested calls keep the lowered count.
                retryCount--;
                LOGGER.logBuilderFine("Retrying now for interation number : ", retryCount); //$NON-NLS-1$
                try {
                    LOGGER.logBuilderFine("Sleeping for 10 seconds before retry"); //$NON-NLS-1$
                    Thread.sleep(SLEEP_DURATION);
                } catch (InterruptedException e1) {
                    LOGGER.logException(e1, "Sleep interval for ldap search interrupted", e1); //$NON-NLS-1$
                    // Restores the interrupt flag and gives up with the original search failure.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // new context: a cookie belongs to the connection it came on, so search again from the first page,
                // read all pages on the new context (the last one closes it) and add the entries not found before
                ldapContext = getInitialContext(null);
                DirectoryResults again = new DirectoryResults();
                cookie = searchWithRetry(returnAttributes, searchFilter, filterArgs, false, again,
                        ldapContext, maxResultCount, null, retryCount);
                while (cookie.length > 0) {
                    cookie = searchWithRetry(returnAttributes, searchFilter, filterArgs, true, again,
                            ldapContext, maxResultCount, cookie, retryCount);
                }
                // Duplicates are detected by DN. An entry already in results keeps its earlier
                // values, and the copy read on the new context is dropped.
                Set<String> found = new HashSet<>();
                results.forEach(result -> found.add(result.getDn()));
                again.forEach(result -> {
                    if (found.add(result.getDn())) {
                        results.addResultObject(result);
                    }
                });
                // Always empty here, because the loop above read every page. That ends the
                // caller's paging.
                return cookie;
            } else {
                LOGGER.logException(e, "Exception messsage = ", e.getMessage(), " for searchFilter = ", searchFilter);
            }
            throw e;
        }
    }

    /**
     * Remove null or empty string from the returnAttributes
     */
    private String[] removeNullOREmptyAttributes(String[] returnAttributes) {
        return returnAttributes == null ? null
                : Arrays.stream(returnAttributes).filter(s -> StringUtils.isNotBlank(s)).toArray(String[]::new);
    }

	@Override
	public void testLdapConnection() throws NamingException {
		LdapContext ldapCtx = null;
		try {
			// With DNS lookup off, the host is the text after "//" up to the first ':'. A URL with
			// no "//" throws ArrayIndexOutOfBoundsException before any connection is tried.
			if (config.isSecure() && !config.isDNSEnabled()) {
				String[] splitLdapurl = config.getUrl().split("//");
				String[] split = splitLdapurl[1].split(":");
				LOGGER.logBuilderFine("Get initial Context for ldap : ", split[0]);
				checkCertificateRevocation(split[0]);
			}
			
			//This method will only make sure LDAP is up and running
			ldapCtx = getInitialContextForTestConnection(null);
		} finally {
			closeContextSafely(ldapCtx);
		}

	}

    /**
     * Gets an initial context by obtaining a connection to an LDAP Server.
     *
     * @param connectControls
     *            An array of JNDI Controls to be used at connect time.
     * @return An LDAP Context that represents the connection to the LDAP Server.
     * @throws NamingException
     *             if a failure obtaining a connection to the LDAP server occurs.
     */
    public LdapContext getInitialContextForTestConnection(Control[] connectControls) throws NamingException {
        LdapContext ctx = null;
        // Unlike getInitialContext, this asks DNS directly instead of the SRVRecords cache. It
        // neither reads nor sets server status, and tries servers in the iteration order of the
        // set.
        if (config.isDNSEnabled()) {
            LoadSRVRecordsFromDNS loadSRVRecords = new LoadSRVRecordsFromDNS(config);
            Set<DnsSrvRecord> ldapServers = loadSRVRecords.findLDAPServersFromDNS();
            if (ldapServers.isEmpty()) {
                LOGGER.logBuilderInfo("No ldap servers");
                throw new NamingException("Can't find an LDAP server "); //$NON-NLS-1$
            }

            int count = 0;
            for (DnsSrvRecord ldapServer : ldapServers) {
                LOGGER.logBuilderInfo("ldap server address is "+ ldapServer.getServerAddress());
                try {
                    count++;
                    String url = ""; //$NON-NLS-1$
                    if (config.isSecure()) {
                        url = "ldaps://" + ldapServer.getServerAddress() + ":" + ldapServer.getPort(); //$NON-NLS-1$
                    } else {
                        url = "ldap://" + ldapServer.getServerAddress() + ":" + ldapServer.getPort(); //$NON-NLS-1$
                    }
                    // A revoked certificate throws a plain NamingException, not a
                    // CommunicationException. The loop therefore stops at it and the remaining
                    // servers are not tried.
                    checkCertificateRevocation(ldapServer.getServerAddress());
                    env.put(Context.PROVIDER_URL, url);
                    // Servers found through DNS connect without connectControls. Only the branch
                    // without DNS passes them on.
                    ctx = new InitialLdapContext(env, null);
                    return ctx;
                } catch (CommunicationException e) {
                    LOGGER.logException(e, ldapServer.getServerAddress() + " is not reachable", e);
                    // Only the last server's failure is thrown. Earlier failures are logged and
                    // the next server is tried.
                    if (count == ldapServers.size()) {
                        throw e;
                    }
                }

            }
        } else {
            ctx = new InitialLdapContext(env, connectControls);
        }
        return ctx;

    }

    /**
     * Closes the supplied LDAP Context. This method does not throw any error and logs the error in case if there is any
     * issue while closing the ldapcontext.
     *
     * @param ldapContext
     *            The LDAPContext to be closed.
     */
    @Override
    public void closeContext(LdapContext ldapContext) {
        closeContextSafely(ldapContext);
    }

    /**
     * Closes the supplied LDAP Context. This method
     * does not throw any error and logs the error if there was one.
     *
     * @param ldapCtx - The LDAPContext.
     */
    private void closeContextSafely(LdapContext ldapCtx) {
        try {
            if (ldapCtx != null) {
                ldapCtx.close();
            }
        } catch (NamingException e) {
            LOGGER.logException(e, "Error closing ldap context for LDAP server ", env.get(Context.PROVIDER_URL), //$NON-NLS-1$
                    " - ", e); //$NON-NLS-1$
        }
    }

    @Override
    public LdapContext getInitialContext(Control[] connectControls) throws NamingException {
        LdapContext ctx = null;
        // This check covers only the configured URL. With DNS on, each chosen server is checked on
        // its own inside the loop.
        if (config.isSecure() && !config.isDNSEnabled()) {
			String[] splitLdapurl = config.getUrl().split("//");
			String[] split = splitLdapurl[1].split(":");
			LOGGER.logBuilderFine("Get initial Context for ldap : ", split[0]);
			checkCertificateRevocation(split[0]);
        }
        if (config.isDNSEnabled()) {
            SRVRecords srvRecordsInstance = SRVRecords.getInstance();
            // The status flags set below are written to the records in this set.
            Set<DnsSrvRecord> ldapServers = srvRecordsInstance.getSrvRecords(config);
            if (ldapServers.isEmpty()) {
                LOGGER.logBuilderInfo("No ldap servers");
                throw new NamingException("Can't find an LDAP server "); //$NON-NLS-1$
            }
            int count = 0;
            for (DnsSrvRecord ldapServer : ldapServers) {
                LOGGER.logBuilderInfo("Ldap server address is ", ldapServer.getServerAddress());
                try {
                    count++;
                    String url = ""; //$NON-NLS-1$
                    if (config.isSecure()) {
                        url = "ldaps://" + ldapServer.getServerAddress() + ":" + ldapServer.getPort(); //$NON-NLS-1$
                    } else {
                        url = "ldap://" + ldapServer.getServerAddress() + ":" + ldapServer.getPort(); //$NON-NLS-1$
                    }
                    // The first RUNNING server in set order is used. A server that is not RUNNING
                    // is passed over unless it is the last one. In that case it is tried anyway,
                    // and marked RUNNING when it connects.
                    if (ldapServer.getConnectionStatus().equals(SRVRecordStatus.RUNNING)) {
                        checkCertificateRevocation(ldapServer.getServerAddress());
                        env.put(Context.PROVIDER_URL, url);
                        ctx = new InitialLdapContext(env, null);
                        return ctx;
                    } else if (count == ldapServers.size()) {
                        checkCertificateRevocation(ldapServer.getServerAddress());
                        env.put(Context.PROVIDER_URL, url);
                        ctx = new InitialLdapContext(env, null);
                        ldapServer.setConnectionStatus(SRVRecordStatus.RUNNING);
                        return ctx;
                    }

                } catch (CommunicationException e) {
                    LOGGER.logException(e, ldapServer.getServerAddress() + " is not reachable", e);
                    // Marked DOWN so that later calls pass it over until it is the last choice
                    // left.
                    ldapServer.setConnectionStatus(SRVRecordStatus.DOWN);
                    // The last server's failure is thrown. A set holding one DOWN server therefore
                    // still gets one attempt.
                    if (count == ldapServers.size()) {
                        throw e;
                    }
                }
            }

        } else {
            // connectControls take effect only in this branch.
            ctx = new InitialLdapContext(env, connectControls);
        }
        return ctx;
    }

    /**
     * Over ldaps, refuses a server whose certificate the revocation store marks not valid.
     */
    private void checkCertificateRevocation(String serverFqdn) throws NamingException {
        // Plain ldap skips the store lookup entirely.
        if (!config.isSecure()) {
            return;
        }
        try {
            // A server with no record passes, and only a stored certnotvalid of true blocks it.
            // The lookup uses serverFqdn exactly as given, so the same host under another name or
            // an IP address reads a different row.
            CertificateRevocationServerDto certRevDetails = CertRevocationStoreHolder.getCertificateRevocationStore()
                    .getByServerAndServerFqdn(LDAP_COMPONENT, serverFqdn);
            if (certRevDetails != null && certRevDetails.isCertNotValid()) {
                throw new NamingException("LDAP certificate is revoked or not valid.");
            }
        } catch (CommonDataStoreException e) {
            LOGGER.logException(e, "Not Able to get LDAP Certificate Revocation details");
            // A store failure also refuses the connection. It is never a CommunicationException,
            // so a caller looping over servers stops here.
            throw new NamingException(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the cookie that was sent by the server.
     *
     */
    private byte[] getCookie(Control [] controls) {

        if (controls != null) {
            // Only the first PagedResultsResponseControl counts.
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    // Never returns null, because callers test cookie.length directly.
                    return (prrc.getCookie() != null) ? prrc.getCookie() : EMPTY_BYTE_ARRAY;
                }
            }
        }
        return EMPTY_BYTE_ARRAY;
    }

    /**
     * Check values of all attributes in attrNameValuePairs (within buildSearchFilter).
     *
     * @param attrNameValuePairs
     *            The set of attribute names to values.
     */
    private void checkArguments(Set <Entry <String, String>> attrNameValuePairs) {
        // Passes only if some value is neither null nor "*". For example, {cn=null, sn=*} fails
        // with ALL_WILDCARD_ATTRIBUTES, while {cn=*, sn=Smith} passes.
        if (isCollectionNullOrEmpty(attrNameValuePairs)) {
            throw new IllegalArgumentException(EMPTY_ATTRIBUTES);
        } else {
            // Check that at least one value is not null and not equal "*"
            boolean allAttrsNull = true;
            for (Entry <String, String> attrEntry : attrNameValuePairs) {
                String attrValue = attrEntry.getValue();
                if (attrValue != null) {
                    allAttrsNull = false;
                    if (!attrValue.equals(WILDCARD_CHAR)) {
                        return;
                    }
                }
            }
            // A mix of nulls and "*" is reported as wildcard, not as null.
            if (allAttrsNull) {
                // All keys in attrEntry have null values.
                throw new IllegalArgumentException(ALL_NULL_ATTRIBUTES);
            } else {
                // All keys in attrEntry have values equal to "*".
                throw new IllegalArgumentException(ALL_WILDCARD_ATTRIBUTES);
            }
        }
    }

    /**
     * Builds an LDAP filter according to the arguments. Each attribute name-value pair will result in one rule,
     * and all the rules will be connected with "&" or "|" sign, depending on 'andOp'. When more than one pair is
     * given, a null attribute value is replaced by "*".
     *
     * @param attrNameValuePairs
     *            The set of entries for attribute names and theirs corresponding values that this LDAP filter is built
     *            from.
     * @param andOp
     *            Determines whether the criteria is based on 'AND' or 'OR' rule.true for 'AND' and false for 'OR'.
     * @return the LDAP filter
     * @throws IllegalArgumentException
     *             If isCollectionNullOrEmpty(attrNameValuePairs) is true, or all values in attrNameValuePairs are null,
     *             or all values in attrNameValuePairs are equal to "*".
     */
    @Override
    public String buildSearchFilter(Set <Entry <String, String>> attrNameValuePairs, boolean andOp) {
        checkArguments(attrNameValuePairs);

        // A single pair gives a bare filter with no & or | around it. Its value is never null
        // here, because checkArguments rejects that case.
        if (attrNameValuePairs.size() == 1) {
            Entry<String, String> attribute =
                    (Entry<String, String>) attrNameValuePairs.toArray() [0];
            return DirectoryUtils.buildSimpleFilter(
                    attribute.getKey(), "=", DirectoryUtils.addEscapeForLDAPFilter(attribute.getValue(), true));  //$NON-NLS-1$
        }

        List<String> filterStringList = new ArrayList<String>(attrNameValuePairs.size());
        for (Entry<String, String> attribute : attrNameValuePairs) {
            // A null value becomes an unescaped "*", which matches any entry that has the
            // attribute. For example, {cn=null, sn=Smith} with andOp gives an AND of cn=* and
            // sn=Smith. Rule order follows the set's iteration order.
            filterStringList.add(DirectoryUtils.buildSimpleFilter(
                    attribute.getKey(), "=", attribute.getValue()!=null ?
                            DirectoryUtils.addEscapeForLDAPFilter(attribute.getValue(), true) : WILDCARD_CHAR));
        }

        return DirectoryUtils.buildAndOrFilter(andOp, filterStringList);
    }


    @Override
    public DirectoryConfig getConfig() {
        return this.config;
    }

    /**
     * Returns the live environment, not a copy, so changes made through it reach every later
     * context.
     */
    Properties getEnv() {
        return env;
    }

	@Override
	public DirectoryResults searchByDnWithRetry(String dn, String searchFilterString, Object[] filterArgs,
			String[] returnAttributes, long resultCountLimit, int retryCount) throws NamingException, IOException {
        LOGGER.logBuilderFine("Search With retry for LDAP object by DN: ", dn); //$NON-NLS-1$

        try {
            // Each retry reruns the whole object-scope search. Nothing from a failed attempt is
            // kept.
            return search((isStringNullOrEmpty(searchFilterString) ? DEFAULT_DN_FILTER : searchFilterString),
                    dn, SearchControls.OBJECT_SCOPE, filterArgs, returnAttributes, resultCountLimit);
        } catch (NamingException e) {
            // catch the exception and check for the text in case of timeout. If text matches, sleep and retry
            if (e.getMessage() != null && (e.getMessage().contains(TIME_OUT_STRING)
                    || e instanceof ServiceUnavailableException) && retryCount > 0) {
                retryCount--;
                LOGGER.logBuilderFine("Retrying now for interation number : ", retryCount); //$NON-NLS-1$
                try {
                    Thread.sleep(SLEEP_DURATION);
                } catch (InterruptedException e1) {
                    LOGGER.logException(e1, "Sleep interval for ldap search interrupted", e1); //$NON-NLS-1$
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // Passes the original filter argument, so an empty one becomes the default filter
                // again on each attempt.
                return searchByDnWithRetry(dn, searchFilterString, filterArgs, returnAttributes, resultCountLimit, retryCount);
            }
            throw e;
        }
	}

	public void createSubContextWithRetry(LdapContext ldapCtx, String key, BasicAttributes entry, int retryCount)
			throws NamingException {
		try {
			// Every retry reuses the same ldapCtx, waiting SLEEP_DURATION_OPENLDAP, 2000 ms,
			// between attempts.
			ldapCtx.createSubcontext(key, entry);
		} catch (NamingException e) {
			LOGGER.logException(e, " retry create context ", e);
			// catch the exception and check for the text in case of timeout. If text
			// matches, sleep and retry
			if (e.getMessage() != null
					&& (e.getMessage().contains(TIME_OUT_STRING) || e instanceof ServiceUnavailableException)
					&& retryCount > 0) {
				retryCount--;
				LOGGER.logBuilderFine("Retrying now for interation number : ", retryCount); //$NON-NLS-1$
				try {
					Thread.sleep(SLEEP_DURATION_OPENLDAP);
				} catch (InterruptedException e1) {
					LOGGER.logException(e1, "Sleep interval for ldap search interrupted", e1); //$NON-NLS-1$
					Thread.currentThread().interrupt();
					throw e;
				}
				createSubContextWithRetry(ldapCtx, key, entry, retryCount);
			} else {
				throw e;
			}
		}

	}

	public void modifyAttributesWithRetry(LdapContext ldapCtx, String key, ModificationItem[] mods, int retryCount)
			throws NamingException {
		try {
			// REPLACE items give the same entry when applied twice, so running them again after a
			// timeout is harmless.
			ldapCtx.modifyAttributes(key, mods);
		} catch (NamingException e) {
			LOGGER.logException(e, " retry modify attributes ", e);
			// catch the exception and check for the text in case of timeout. If text
			// matches, sleep and retry
			if (e.getMessage() != null
					&& (e.getMessage().contains(TIME_OUT_STRING) || e instanceof ServiceUnavailableException)
					&& retryCount > 0) {
				retryCount--;
				LOGGER.logBuilderFine("Retrying now for interation number : ", retryCount); //$NON-NLS-1$
				try {
					Thread.sleep(SLEEP_DURATION_OPENLDAP);
				} catch (InterruptedException e1) {
					LOGGER.logException(e1, "Sleep interval for ldap search interrupted", e1); //$NON-NLS-1$
					Thread.currentThread().interrupt();
					throw e;
				}
				modifyAttributesWithRetry(ldapCtx, key, mods, retryCount);
			} else {
				throw e;
			}
		}
	}

	public void modifyContextDNWithRetry(LdapContext ldapCtx, String contextDN, Attributes atts, int retryCount)
			throws NamingException {
		try {
			// Adds the given values to the attribute at contextDN and keeps the values it already
			// has.
			ldapCtx.modifyAttributes(contextDN, LdapContext.ADD_ATTRIBUTE, atts);
		} catch (NamingException e) {
			LOGGER.logException(e, " retry modify context DN ", e);
			// catch the exception and check for the text in case of timeout. If text
			// matches, sleep and retry
			if (e.getMessage() != null
					&& (e.getMessage().contains(TIME_OUT_STRING) || e instanceof ServiceUnavailableException)
					&& retryCount > 0) {
				retryCount--;
				LOGGER.logBuilderFine("Retrying now for interation number : ", retryCount); //$NON-NLS-1$
				try {
					Thread.sleep(SLEEP_DURATION_OPENLDAP);
				} catch (InterruptedException e1) {
					LOGGER.logException(e1, "Sleep interval for ldap search interrupted", e1); //$NON-NLS-1$
					Thread.currentThread().interrupt();
					throw e;
				}
				modifyContextDNWithRetry(ldapCtx, contextDN, atts, retryCount);
			} else {
				throw e;
			}
		}
	}

	@Override
    public void uploadUsers(Map<String, List<Attribute>> mapOfAttributes, String password) throws NamingException, IOException {
        LdapContext ldapCtx = null;
        try{
            Set<String> dnSet = new HashSet<String>();
            List<String> filterStringList = new ArrayList<String>();

            int count = 0;
            // The first pass finds which given users already exist, by mail. That decides between
            // creating and replacing below.
            for (Entry<String, List<Attribute>> entryList : mapOfAttributes.entrySet()) {
                List<Attribute> listOfAttr = entryList.getValue();
                String filter = null;
                // Only the first mail attribute of a user counts. A user without one adds no rule
                // but still counts toward the final batch.
                for (Attribute attr : listOfAttr) {
                    if (attr.getID().equals("mail")) {
                        filterStringList.add(DirectoryUtils.buildSimpleFilter("mail", "=",
                                DirectoryUtils.addEscapeForLDAPFilter(attr.get().toString(), true)));
                        break;
                    }
                    
                }
                count++;
                // Searches in batches of up to 100 mail rules joined by OR, and the last entry
                // sends whatever is left. For example, 250 users with mail give searches of 100,
                // 100 and 50 rules.
                if (filterStringList.size() == 100 || count == mapOfAttributes.entrySet().size()) {
                    filter = DirectoryUtils.buildAndOrFilter(false, filterStringList);
                    LOGGER.logBuilderInfo("Filter created", filter);
                    filterStringList.clear();

                    // Uses the configured base DN and scope, with no count limit.
                    DirectoryResults dirResults = search(filter, null, new String[] { "mail" });
                    for (ResultObject result : dirResults) {
                        // A user counts as existing only when a found DN equals its map key. A
                        // mail match at another DN still leads to a create.
                        dnSet.add(result.getDn());
                    }
                }
            }
            
            // One context serves every write, and the finally block closes it. If that close
            // throws, its exception is the one that leaves this method.
            ldapCtx = getInitialContext(null);
            for (Entry<String, List<Attribute>> entryList : mapOfAttributes.entrySet()) {
                String dn = entryList.getKey();
                List<Attribute> listOfAttr = entryList.getValue();
                // Every user, new or existing, gets this same password.
                Attribute passwordAttr = new BasicAttribute("userPassword", password);

                if (!dnSet.contains(dn)) {

                    BasicAttributes entry = new BasicAttributes();
                    for (Attribute attr : listOfAttr) {

                        // A null jpegPhoto or departmentNumber is left out of a new entry. All
                        // other attributes are added as given.
                        if (attr.getID().equals("jpegPhoto") || attr.getID().equals("departmentNumber")) {
                            if (attr.get() == null) {
                                continue;
                            }
                        }
                        LOGGER.logBuilderInfo("Adding attribute   ", attr.getID());
                        entry.put(attr);
                    }
                    entry.put(passwordAttr);

                    LOGGER.logBuilderInfo("Creating new user for dn   ", dn);
                    // Up to five retries, 2000 ms apart.
                    createSubContextWithRetry(ldapCtx,entryList.getKey(),entry,5);
                    // check if role context is defined
                    String roleContexDN = config.getRolesCtxDN();
                    if (!isStringNullOrEmpty(roleContexDN)) {
                        BasicAttribute member = new BasicAttribute("member", dn);
                        Attributes atts = new BasicAttributes();
                        atts.put(member);
                        // Only new users are added to the group. The membership of existing users
                        // is not touched.
                        LOGGER.logBuilderFine("Adding the role context dn ", DIRECTORY_BASE_CN + roleContexDN);
                        modifyContextDNWithRetry(ldapCtx, DIRECTORY_BASE_CN + roleContexDN, atts,5);
                    }
                    continue;
                }
                // One slot per given attribute plus one for the password. For existing users every
                // attribute is replaced, with no skipping of a null jpegPhoto or departmentNumber.
                ModificationItem[] mods = new ModificationItem[listOfAttr.size() + 1];
                int index = 0;
                for (Attribute attr : listOfAttr) {
                    LOGGER.logBuilderInfo("Modifying attributes   ", attr.getID());
                    mods[index] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
                    index++;
                }
                mods[index] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordAttr);
                modifyAttributesWithRetry(ldapCtx, entryList.getKey(),mods,5);

            }
            
        } finally {
            if (ldapCtx != null) {
                ldapCtx.close();
            }
            
        }

    }


}
