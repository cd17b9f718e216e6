package com.jaltatia.cas.directory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * An LDAP directory with bind credentials, one-shot and paged searches, retrying variants and a
 * bulk user upload. The paged search is driven by the caller. The first call passes contextCreated
 * false with no cookie. Each later call passes true, the same context and results, and the cookie
 * the previous call returned. The caller stops when the returned cookie is empty. In the JNDI
 * implementation, the paged search closes the context itself when that empty cookie comes back,
 * and also when a call fails. The caller must therefore not keep using the context after either of
 * those outcomes.
 */
public interface DirectoryService {

  /**
   * Store binding credentials
   */
  void setBindUser(String bindUser);

  /**
   * Get binding credentials
   */
  String getBindUser();

  /**
   * Set binding password
   */
  void setBindPassword(String bindPassword);

  /**
   * Get binding password
   */
  String getBindPassword();

  /**
   * Get the baseDn.
   */
  String getBaseCtxDN();

  /**
   * Set the baseDn.
   * 
   * @param baseCtxDN
   */
  void setBaseCtxDN(String baseCtxDN);

  /**
   * Get the server id for the directory service
   */
  String getServerId();

  /**
   * Search by filter, filter args and return the specified attributes.
   * 
   * @param filter
   *          - The required search filter
   * @param filterArgs
   *          The array of optional arguments that can be used with the filter
   * @param attributes
   *          - The used defined result attributes to return
   * @return The results of the search
   */
  DirectoryResults search(String filter, Object[] filterArgs, String[] attributes)
      throws NamingException, IOException;

  /**
   * Search by filter, filter args and return the specified attributes.
   * 
   * @param filter
   *          - The required search filter.
   * @param filterArgs
   *          The array of optional arguments that can be used with the filter.
   * @param attributes
   *          - The used defined result attributes to return
   * @param limit
   *          - The search limit.
   * @return The results of the search
   */
  DirectoryResults search(String filter, Object[] filterArgs, String[] attributes, long limit)
      throws NamingException, IOException;

  /**
   * Create an LDAP search filter from a set of attributes,
   * 
   * @param attributes
   *          The attributes to map
   * @param isAndRule
   *          Indicates an '&' filter if true or an '|' filter if false
   * @return The search filter string
   */
  String buildSearchFilter(Set<Map.Entry<String, String>> attributes, boolean isAndRule);

  /**
   * Test the LDAP connection using the current configuration.
   * 
   * @throws NamingException
   */
  void testLdapConnection() throws NamingException;

  /**
   * Returns the {@link DirectoryConfig}
   * 
   * @return {@link DirectoryConfig}
   */
  DirectoryConfig getConfig();

  /**
   * Search by dn and return the specified attributes.
   * 
   * @param dn
   * 
   * @param filter
   *          - The required search filter
   * @param filterArgs
   *          The array of optional arguments that can be used with the filter
   * @param attributes
   *          - The used defined result attributes to return
   * @param limit
   *          - The search limit.
   * @return The results of the search
   */
  DirectoryResults searchByDn(String dn, String filter, Object[] filterArgs, String[] attributes,
      long limit) throws NamingException, IOException;

  /**
   * Searches by UID.
   * 
   * @param uid
   * @param returnAttributes
   * @param activeUsersOnly
   * @return ResultObject
   * @throws NamingException
   * @throws IOException
   */
  ResultObject searchByUid(final String uid, final Set<String> returnAttributes,
      final boolean activeUsersOnly)
          throws NamingException, IOException;

  /**
   * Search by filter, filter args and return the specified attributes.
   * 
   * @param returnAttributes
   *          - The attributes to return.
   * @param filter
   *          - The required search filter.
   * @param filterArgs
   *          The array of optional arguments that can be used with the filter.
   * @param contextCreated
   *          - false for the first page, true for a next page on the same context.
   * @param results
   *          - The results of the search.
   * @param cookie
   *          - The paged results cookie from a previous query.
   * @param maxResults
   *          - The maximum results per search.
   * @return the paged results cookie
   */
  byte[] search(
      final String[] returnAttributes,
      String filter,
      Object[] filterArgs,
      boolean contextCreated,
      DirectoryResults results,
      LdapContext ldapContext,
      final int maxResults,
      final byte[] cookie) throws NamingException, IOException;

  

  /**
   * Same contract as the paged search above, with retries. A read timeout, recognised by its
   * message text, or a ServiceUnavailableException is retried while retryCount is above 0. Each
   * retry waits, then opens a new context and reads every page again from the first. Entries from
   * that pass are added to results only when their DN is not already present. After a retry the
   * returned cookie is always empty, because all pages have been read, so the caller's loop ends
   * there. Any other failure, or a failure with no retries left, is thrown. In that case the
   * context passed in has already been closed.
   */
  byte[] searchWithRetry(final String[] returnAttributes,
                      String filter,
                      Object[] filterArgs,
                      boolean contextCreated,
                      DirectoryResults results,
                      LdapContext ldapContext,
                      final int maxResults,
                      final byte[] cookie,
                      final int retryCount)
                      throws NamingException, IOException;

  /**
   * Closes the lDAP context
   * 
   * @param ctx
   */
  void closeContext(LdapContext ctx);

  /**
   * Initializes the ldap context and controls
   * 
   * @param controls
   *          corresponding {@link Control}
   * @return {@link LdapContext}
   * @throws NamingException
   */
  LdapContext getInitialContext(Control[] controls) throws NamingException;

  /**
   * Perform a search with the specified parameters, and returns all the objects and their attributes that
   * match the criteria
   * 
   * @param userBaseCtxDN
   *          Base context of the search
   * @param search
   *          search string
   * @param searchScope
   *          indicates search level
   * @param returningAttributes
   *          indicates what attributes to return (null indicates get all attributes)
   * @param resultCountLimit
   *          the search limit
   * @return the results of the search
   * @throws NamingException
   * @throws IOException 
   */
  DirectoryResults search(final String userBaseCtxDN, String search,
      final int searchScope, Object[] filterArguments, String[] returningAttributes,
      long resultCountLimit) throws NamingException, IOException;
  
  
  /**
   * Search records for a bind by a DN.
   * 
   * @param dn for which bind is to be done
   * @param filter to be applied
   * @param filterArgs passed as filter arguments
   * @param returnAttributes
   * @param resultCountLimit
   * @param retryCount
   * @return DirectoryResults
   * @throws NamingException
   * @throws IOException
   */
  DirectoryResults searchByDnWithRetry(String dn, String filter,
      Object[] filterArgs, String[] returnAttributes, long resultCountLimit, int retryCount)
          throws NamingException, IOException;

    /**
     * Uploads a list of users on this directory.
     * 
     * @param users
     *          map containing DN and corresponding list of attributes
     * @param password
     *          the userPassword of the users
     * @throws NamingException
     * @throws IOException
     */
    public void uploadUsers(final Map<String, List<Attribute>> users, final String password)
          throws NamingException, IOException;
}
