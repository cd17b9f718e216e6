/*
 * Reads user provisioning settings from a SQL database and returns them as maps keyed by the
 * stored login name, each holding setting-name to value pairs such as SIPUSERNAME,
 * SIP_CONTROLLER_LIST or PRESENCE_SERVER. Each public lookup takes a login name and/or an email,
 * borrows a pooled connection, and runs a query that is usually wrapped by prepareRequest so that
 * its "users" join covers only the matching accounts. A per-query extractor then walks the rows,
 * skips users flagged isdeleted, and builds the maps before the statement, result set and
 * connection are closed. The constructor checks the schema once for an endpoint column, and the
 * cached answer chooses which SIP controller query runs later. ESM addresses may be resolved
 * through DNS SRV lookups when the caller asks for it.
 */
package com.jaltatia.cas.drs.dao.impl;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.common.Pair;
import com.jaltatia.cas.drs.common.SMGRHomeLocation;
import com.jaltatia.cas.drs.dao.AutoConfigDAO;
import com.jaltatia.cas.drs.dao.connection.ConnectionPoolImpl;
import com.jaltatia.cas.drs.dao.util.CommAddrHandleType;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Every method releases its result set, statement and connection through the inherited
 * closeAllResources in a finally block, or through try-with-resources. Each method opens its own
 * connection, except the email helper, which borrows its caller's.
 */
public class AutoConfigDAOImpl extends AbstractDRSDAO implements AutoConfigDAO {
    private static final Logger LOGGER = LoggerManager.getLogger(AutoConfigDAOImpl.class.getName());
    private static final String LOGIN_NAMES_EMPTY = "Both login name and email are empty. Cannot identify user on SMGR.";
    /**
     * The "users" in the last join is not a table read directly. It is the CTE that prepareRequest
     * puts in front of this text, so this query only works when passed through prepareRequest.
     * isdeleted is selected so the loop can drop deleted accounts.
     */
    private static final String HOME_LOCATIONS_QUERY = "SELECT csuser.loginname AS SMGRLoginName, routingorigination.name AS HomeLocationName, routingorigination.id AS HomeLocationId, csuser.isdeleted" + " FROM routingorigination JOIN asmcommprofile ON asmcommprofile.homelocation_id = routingorigination.id" + " JOIN cscommprofile ON cscommprofile.id = asmcommprofile.id" + " JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid" + " JOIN users AS csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id";
    /**
     * Lists every home location with no user filter, so it runs as a plain Statement without
     * prepareRequest.
     */
    private static final String ALL_HOME_LOCATIONS_QUERY = "SELECT DISTINCT routingorigination.name AS HomeLocationName, routingorigination.id AS HomeLocationId FROM routingorigination";
    /**
     * Returns one row holding true when the listenport table in the public schema has an endpoint
     * column, and no rows otherwise. isEndpointColumnExists turns "no rows" into false.
     */
    static final String ENDPOINT_COLUMN_EXISTS_QUERY = "SELECT true FROM information_schema.columns WHERE table_schema='public' AND table_name='listenport' AND column_name='endpoint'";
    /**
     * Message fragments that the logger builder joins with runtime values. They keep the wording
     * the same across the many log calls below.
     */
    private static final String STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME = "User is deleting for smgr loginname ";
    private static final String STR_MILLISECONDS = " milliseconds.";
    private static final String STR_SKIP_SIP_HANDLE = "Skip SIP handle ";
    private static final String STR_BECAUSE_ITS_TYPE = " because its type ";
    private static final String STR_FOR_USER = " for loginname ";
    private static final String STR_EMAIL = " and email: ";
    private static final String STR_EXCEPTION = ". Exception occurred: ";

    /**
     * Set once by the constructor and read only by getSipControllerList. A column added to the
     * schema afterwards is not seen until a new instance is built.
     */
    private boolean endpointColumnExists;

    public AutoConfigDAOImpl() throws CommonDataStoreException {
        // Construction already queries the database, so a pool or SQL failure here makes the
        // constructor throw CommonDataStoreException.
        this.endpointColumnExists = isEndpointColumnExists();
    }

    /**
     * Returns the connection from the pool.
     *
     * @return the database connection.
     * @throws CommonDataStoreException upon failing to obtain the connection.
     */
    private Connection getConnection() throws CommonDataStoreException {
        // Wall-clock timing of the pool borrow, logged at fine level. Pool exceptions pass through
        // unchanged because nothing is caught here.
        long startTime = System.currentTimeMillis();
        Connection conn = ConnectionPoolImpl.getInstance().getConnection();

        LOGGER.logBuilderFine(
                "Got DB connection in ",
                System.currentTimeMillis() - startTime,
                STR_MILLISECONDS
        );

        return conn;
    }

    /*
     * Retrieves the SMGR settings of all logins matching the login name or email.
     */
    @Override
    public Map<String, Map<String, String>> getAllUserSmgrSettings(
            String loginName,
            String email,
            CommAddrHandleType handleType,
            Integer handleLength,
            boolean isEsmMultisiteEnabled,
            boolean isAutoAMMlookupEnabled
    ) throws CommonDataStoreException {
        // At least one identifier is needed, since every later query matches on them. The early
        // result is the immutable empty map, so callers must not add entries to it.
        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);
            return Collections.emptyMap();
        }

        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            connection = getConnection();
            // Collects lowercased candidate login names. Being a set, it removes duplicates, for
            // example when the login name and the email are the same string.
            Set<String> logins = new HashSet<>();
            // Must run before the main query, because this set becomes its ANY(?) array. It reuses
            // this connection and leaves it open.
            retrievePotentialLoginnamesByEmail(loginName, email, connection, logins);

            // Matches rows case-insensitively against the lowered candidates. A login can return
            // several rows, one per handle, which handleResultSet merges into one map.
            stmt = connection
                    .prepareStatement(
                            "SELECT loginname, credential, handle, handletype, handlesubtype, domainname, isdeleted, "
                                    + "esm_fqdnoripaddr, ps_fqdnoripaddr, ec500state, voicemailnumber, sipport, sipsecure, "
                                    + "sipserver, sip_controller_list, location "
                                    + "FROM aads_user_settings_data "
                                    + "WHERE LOWER(loginname) = ANY(?)"
                    );
            // The whole candidate set is bound as a single SQL text array. It is never empty here,
            // because the guard above ensures a login name or an email was added.
            stmt.setArray(1, connection.createArrayOf("text", logins.toArray()));
            LOGGER.logBuilderFinest("getAllUserSmgrSettings executes the SQL ", stmt);

            rs = stmt.executeQuery();
            // The resulting keys are login names as stored in the table, not the lowercased
            // candidates, which is why the user's entry is found by a case-insensitive search
            // below.
            Map<String, Map<String, String>> settings = handleResultSet(rs, handleType, handleLength, isEsmMultisiteEnabled, isAutoAMMlookupEnabled);

            // Runs on a second pooled connection while this one is still held, and uses the same
            // candidate set.
            String agentLoginId = getAgentLoginId(logins);

            if (!CommonUtils.isStringNullOrEmpty(agentLoginId)) {
                // the user's settings entry: its stored login name, matched without case, or the one an email found
                String user = CommonUtils.isStringNullOrEmpty(loginName) ? email : loginName;
                // Example: loginName "JDoe" with a settings key "jdoe" picks "jdoe". If loginName
                // is empty and the email found exactly one login, say "asmith", that key is used
                // even though it differs from the email. Otherwise the raw input string becomes
                // the key.
                String userKey = settings.keySet().stream().filter(user::equalsIgnoreCase).findFirst().orElse(
                        CommonUtils.isStringNullOrEmpty(loginName) && settings.size() == 1 ? settings.keySet().iterator().next() : user);
                // Maps from handleResultSet are mutable HashMaps, so the agent ID can be added in
                // place. When the user had no settings rows, an entry holding only AGENT_LOGIN_ID
                // is created.
                if (settings.get(userKey) != null) {
                    settings.get(userKey).put("AGENT_LOGIN_ID", agentLoginId);
                } else {
                    HashMap<String, String> agentLoginIdSetting = new HashMap<String, String>();
                    agentLoginIdSetting.put("AGENT_LOGIN_ID", agentLoginId);
                    settings.put(userKey, agentLoginIdSetting);
                }
            }

            return settings;
        } catch (SQLException e) {
            // SQL errors are wrapped. A CommonDataStoreException from the pool is not caught here
            // and reaches the caller as is.
            throw new CommonDataStoreException(e);
        } finally {
            closeAllResources(rs, stmt, connection);
        }
    }

    /**
     * Joins agent login records to their extension and returns the first non-empty extension among
     * the rows for any candidate login. The query has no ORDER BY, so when several candidates have
     * one, the database's row order decides. With no usable row, the result is null, or the last
     * empty string read. The caller treats both the same.
     */
    private String getAgentLoginId(Set<String> logins) throws CommonDataStoreException {
        LOGGER.logBuilderFinest("getAgentLoginId for logins :  ", logins);
        String agentLoginId = null;
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            connection = getConnection();

            stmt = connection
                    .prepareStatement("select ip.extension as agentloginid from ipt_extension ip, ipt_agent_loginid ag "
                            + "where ip.id = ag.loginidext_id and LOWER(ag.agentuser) = ANY(?)");

            stmt.setArray(1, connection.createArrayOf("text", logins.toArray()));

            rs = stmt.executeQuery();
            // The rows are read in order, and the loop stops at the first non-empty value. Empty
            // values are still assigned, so a later empty row cannot replace an earlier hit only
            // because the loop has already ended.
            if (rs != null) {
                while (rs.next()) {
                    agentLoginId = rs.getString("agentloginid");
                    if (!CommonUtils.isStringNullOrEmpty(agentLoginId)) {
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new CommonDataStoreException(e);
        } finally {
            closeAllResources(rs, stmt, connection);
        }

        LOGGER.logBuilderFinest("Agent login being returned : ", agentLoginId);

        return agentLoginId;
    }

    private void retrievePotentialLoginnamesByEmail(String loginName, String email, Connection connection, Set<String> loginnames)
            throws SQLException {
        PreparedStatement stmt;
        ResultSet rs = null;

        if (!CommonUtils.isStringNullOrEmpty(loginName)) {
            loginnames.add(loginName.toLowerCase());
        }

        if (!CommonUtils.isStringNullOrEmpty(email)) {
            // Lowered once so the set entry and the bound parameter both compare against
            // LOWER(handle) and LOWER(loginname).
            email = email.toLowerCase();
            loginnames.add(email);
            stmt = connection
                    .prepareStatement("SELECT DISTINCT loginname FROM aads_user_settings_data WHERE (handletype = 'smtp' AND LOWER(handle) = ?)");
            try {
                stmt.setString(1, email);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    String additionalLoginName = rs.getString("loginName");
                    if (!CommonUtils.isStringNullOrEmpty(additionalLoginName)) {
                        loginnames.add(additionalLoginName.toLowerCase());
                    }
                }
            } finally {
                // Passes no connection, leaving the caller's connection open for its main query.
                closeAllResources(rs, stmt, null);
            }
        }

        LOGGER.logBuilderFinest("Potential logins list : ", loginnames);
    }

    /**
     * Folds every non-deleted row into one map per login. Most keys use putIfAbsent, so for each
     * setting the first row that supplies a value wins; SIPENABLED is the exception, set by
     * processHandle whenever a SIP handle is accepted. Rows arrive in database order, since the
     * query has no ORDER BY.
     */
    private Map<String, Map<String, String>> handleResultSet(
            ResultSet rs,
            CommAddrHandleType handleType,
            Integer handleLength,
            boolean isEsmMultisiteEnabled,
            boolean isAutoAMMlookupEnabled
    ) throws SQLException {
        Map<String, Map<String, String>> settings = new HashMap<>();
        // Caches the SRV result for each distinct ESM address within this call, so many users on
        // one address cause one DNS lookup. A failed lookup is cached as null, because containsKey
        // is true for it, and is not retried.
        HashMap<String, Pair<String, Integer>> esmAddresses = new HashMap<String, Pair<String, Integer>>();

        while (rs.next()) {
            String loginName = rs.getString("loginName");
            // Deleted rows are dropped before any setting is read. A login whose rows are all
            // deleted gets no entry at all.
            if (rs.getBoolean("isdeleted")) {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
                continue;
            }

            // getOrDefault does not store the new map. The put at the end of the loop body is what
            // adds first-seen logins.
            Map<String, String> userSettings = settings.getOrDefault(loginName, new HashMap<>());

            String esmAddr = rs.getString("esm_fqdnoripaddr");
            if (!CommonUtils.isStringNullOrEmpty(esmAddr)) {
                if (isAutoAMMlookupEnabled) {
                    if (!esmAddresses.containsKey(esmAddr)) {
                        esmAddresses.put(esmAddr, findESMServerAndPortByDNSSRVLookup(esmAddr));
                    }
                    Pair<String, Integer> pair = esmAddresses.get(esmAddr);
                    if (pair != null) {
                        userSettings.putIfAbsent("ESMSRVRADDRESS", pair.getLeft());
                        // A port of 0 becomes an empty string. Any other port is stored as its
                        // decimal text, so an SRV port of 5061 gives "5061".
                        userSettings.putIfAbsent("ESMPORTNUMBER", (pair.getRight() != 0) ? String.valueOf(pair.getRight()) : "");
                    }
                } else {
                    LOGGER.logBuilderFine("AUTO_AMM_LOOKUP_ENABLED is disabled for loginname : ", loginName);
                    // With SRV lookup off, the raw address is kept only when the multisite flag is
                    // set. Otherwise the user gets no ESM keys from this row.
                    if (isEsmMultisiteEnabled) {
                        LOGGER.logBuilderFine("ESM_MULTISITE_ENABLED is enabled for loginname : ", loginName);
                        userSettings.putIfAbsent("ESMSRVRADDRESS", esmAddr);
                    } else {
                        LOGGER.logBuilderFine("ESM_MULTISITE_ENABLED is disabled for loginname : ", loginName);
                    }
                }
            } else {
                LOGGER.logBuilderInfo("esmAddress is found to be null or empty for the loginname : ", loginName);
            }

            String sipContr = rs.getString("sip_controller_list");
            if (sipContr != null) {
                userSettings.putIfAbsent("SIP_CONTROLLER_LIST", sipContr);
            }

            String sipServer = rs.getString("sipserver");
            if (sipServer != null) {
                userSettings.putIfAbsent("SIPPROXYSRVR", sipServer);
                // Port is only recorded next to a server. A SQL NULL sipport reads as 0 through
                // JDBC getInt, giving "0".
                userSettings.putIfAbsent("SIPPORT", String.valueOf(rs.getInt("sipport")));
            }

            // JDBC getBoolean reads SQL NULL as false, so a missing value yields "0". The first
            // non-deleted row for a login fixes this value.
            boolean sipSecure = rs.getBoolean("sipsecure");
            userSettings.putIfAbsent("SIPSECURE", sipSecure ? "1" : "0");

            String location = rs.getString("location");
            if (location != null) {
                userSettings.putIfAbsent("location", location);
            }

            // Adds SIP or presence keys depending on the row's handle type and the caller's
            // required handle type.
            processHandle(rs, userSettings, handleType, handleLength, loginName);

            settings.put(loginName, userSettings);
        }

        return settings;
    }

    /**
     * Queries SRV records for "_http._tls." plus the address and takes the first record returned,
     * without looking at priority or weight. Example: address "esm1" queries "_http._tls.esm1"; a
     * target of "h1.esm1." with port 443 gives ("h1.esm1", 443). A null or empty address gives
     * null without any DNS traffic.
     */
    private Pair<String, Integer> findESMServerAndPortByDNSSRVLookup(String esmAddress) {
        if (CommonUtils.isStringNullOrEmpty(esmAddress)) {
            return null;
        }
        Pair<String, Integer> pair = null;

        String query = "_http._tls." + esmAddress;
        try {
            // dnsjava's run() can return null when no answer was obtained. That case falls through
            // to the warning below and yields null.
            Record[] records = new Lookup(query, Type.SRV).run();

            if (records != null) {
                for (Record record : records) {
                    // Records were requested as Type.SRV, which is why each one is cast to
                    // SRVRecord.
                    SRVRecord srv = (SRVRecord) record;
                    String hostname = srv.getTarget().toString();
                    // DNS targets are absolute names ending in a dot. chop removes that last
                    // character, so the hostname can be used as an ordinary host string.
                    if (!CommonUtils.isStringNullOrEmpty(hostname) && hostname.charAt(hostname.length() - 1) == '.') {
                        hostname = StringUtils.chop(hostname);
                    }

                    Integer port = srv.getPort();
                    pair = new Pair<String, Integer>(hostname, port);
                    break;
                }
            }
        } catch (TextParseException e) {
            LOGGER.logException(e, "Unable to do SRV lookup for ESM Address : ", esmAddress);
        }

        if (pair != null) {
            LOGGER.logBuilderFinest(
                    "Returning response for DNS SRV lookup for esm address : ",
                    esmAddress,
                    " hostname : ",
                    pair.getLeft(),
                    " port : ",
                    pair.getRight()
            );
        } else {
            LOGGER.logBuilderWarn("Nothing found in DNS SRV lookup for esmAddress : ", esmAddress);
        }

        return pair;
    }

    /**
     * Applies one row's handle to the user's map. A "sip" handle is filtered by the required
     * handle type, an "xmpp" handle becomes PRESENCEHANDLE, and any other type is ignored. "sip"
     * is matched case-sensitively, "xmpp" ignoring case.
     */
    private void processHandle(ResultSet rs, Map<String, String> userSettings, CommAddrHandleType requiredHandleType, Integer handleLength, String loginName)
            throws SQLException {
        String type = rs.getString("handletype");
        String subType = rs.getString("handlesubtype");
        String handle = rs.getString("handle");

        if ("sip".equals(type)) {
            // For the SIP username type, the handle must have subtype "username", exactly
            // handleLength characters, and consist of digits with an optional leading plus. With
            // handleLength 5, "+1234" and "12345" pass, while "1234" and "1234a" are skipped. A
            // null handleLength skips every such handle.
            if (requiredHandleType == CommAddrHandleType.JALTATIA_SIP) {
                if (
                        !"username".equals(subType) || handleLength == null || handleLength != handle.length() || !handle.matches("^(\\+)?(\\d)+$")) {
                    LOGGER.logBuilderFine(
                            "Skip SIP handle ",
                            handle,
                            STR_FOR_USER,
                            loginName,
                            STR_BECAUSE_ITS_TYPE,
                            subType,
                            " are not equals to required subtype ",
                            CommAddrHandleType.JALTATIA_SIP,
                            " (username) or its length ",
                            handle.length(),
                            " are not equals to required length ",
                            handleLength,
                            " or it is not numeric."
                    );
                    return;
                }
            } else if (requiredHandleType == CommAddrHandleType.JALTATIA_E164) {
                if (!"e164".equals(subType)) {
                    LOGGER.logBuilderFine(
                            "Skip SIP handle ",
                            handle,
                            STR_FOR_USER,
                            loginName,
                            STR_BECAUSE_ITS_TYPE,
                            subType,
                            " are not equals to required subtype ",
                            CommAddrHandleType.JALTATIA_E164,
                            " (e164)."
                    );
                    return;
                }
            } else if (requiredHandleType == null) {
                LOGGER.logBuilderWarn(STR_SKIP_SIP_HANDLE, handle, STR_FOR_USER, loginName, " because CommAddrHandleType is null");
                return;
            }

            // putIfAbsent keeps the first accepted handle's username, domain and credential when a
            // user has several. SIPENABLED is always set to "1".
            userSettings.putIfAbsent("SIPUSERNAME", handle);
            userSettings.putIfAbsent("SIPDOMAIN", rs.getString("domainname"));
            userSettings.putIfAbsent("SIPHA1", rs.getString("credential"));
            userSettings.put("SIPENABLED", "1");

            LOGGER.logBuilderFinest(
                    "Found SIP handle ",
                    handle,
                    STR_FOR_USER,
                    loginName,
                    " with type ",
                    requiredHandleType,
                    " and subType ",
                    subType
            );
        } else if ("xmpp".equalsIgnoreCase(type)) {
            // The first xmpp handle seen for a login is the one kept.
            userSettings.putIfAbsent("PRESENCEHANDLE", handle);
            LOGGER.logBuilderFinest(
                    "Found SIP handle ",
                    handle,
                    STR_FOR_USER,
                    loginName,
                    " with type ",
                    type,
                    " and subType ",
                    subType,
                    "and Required Handle type ",
                    requiredHandleType
            );
        } else {
            LOGGER.logBuilderFinest(
                    "Skip handle ",
                    handle,
                    STR_FOR_USER,
                    loginName,
                    STR_BECAUSE_ITS_TYPE,
                    type,
                    " is not equal to sip."
            );
        }
    }

    /**
     * Unlike getAllUserSmgrSettings, a null handle type is rejected up front rather than handled
     * per row. Both cases return the immutable empty map.
     */
    @Override
    public Map<String, Map<String, String>> getSIPDetails(String loginName, String email, CommAddrHandleType handleType, Integer handleLength) throws CommonDataStoreException {
        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);
            return Collections.emptyMap();
        }
        if (handleType == null) {
            LOGGER.logBuilderWarn("Cannot get SIP details. Handle type is null.");
            return Collections.emptyMap();
        }

        Map<String, Map<String, String>> sipDetails = retrieveSipDetailsFromDB(loginName, email, handleType, handleLength);

        if (sipDetails.isEmpty()) {
            LOGGER.logBuilderFinest("SIP Details not present for the specified login: ", loginName, STR_EMAIL, email);
        }

        return sipDetails;
    }

    /**
     * The connection is obtained before the try, so a pool failure propagates directly. From there
     * on, the finally block closes it on every path, including the unsupported-type return.
     */
    private Map<String, Map<String, String>> retrieveSipDetailsFromDB(String loginName, String email, CommAddrHandleType handleType, Integer handleLength)
            throws CommonDataStoreException {
        long startTime = System.currentTimeMillis();
        Connection connection = getConnection();
        LOGGER.logBuilderFine(
                "Got connection in retrieveSipDetailsFromDBMethod in ",
                System.currentTimeMillis() - startTime,
                STR_MILLISECONDS
        );

        startTime = System.currentTimeMillis();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Each supported type filters in SQL what processHandle filters in Java: E164 by
            // subtype, and the SIP username type by subtype, a digits-with-optional-plus pattern
            // and an exact length.
            switch (handleType) {
            case JALTATIA_E164:
                stmt = prepareRequest(connection, loginName, email,
                        "SELECT csuser.loginname as SMGRLoginName, cshandle.credential as SIPHA1, csdomain.domainname as SIPDOMAIN, "
                                + "cshandle.handle as SIPUSERNAME, csuser.isdeleted "
                                + "FROM cshandle JOIN csdomain ON cshandle.csdomainid = csdomain.id "
                                + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
                                + "JOIN cshandletypeenum ON cshandle.cshandletypeid = cshandletypeenum.id "
                                + "LEFT JOIN cshandlesubtypeenum ON cshandle.cshandlesubtypeid = cshandlesubtypeenum.id "
                                + "WHERE UPPER(cshandletypeenum.name) = 'SIP'AND UPPER(cshandlesubtypeenum.name)='E164'");
                break;
            case JALTATIA_SIP:
                if (handleLength != null) {
                    stmt = prepareRequest(connection, loginName, email,
                            "SELECT csuser.loginname as SMGRLoginName, cshandle.credential as SIPHA1, csdomain.domainname as SIPDOMAIN, "
                                    + "cshandle.handle as SIPUSERNAME, csuser.isdeleted "
                                    + "FROM cshandle JOIN csdomain ON cshandle.csdomainid = csdomain.id "
                                    + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
                                    + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
                                    + "JOIN cshandletypeenum ON cshandle.cshandletypeid = cshandletypeenum.id "
                                    + "LEFT JOIN cshandlesubtypeenum ON cshandle.cshandlesubtypeid = cshandlesubtypeenum.id "
                                    + "WHERE UPPER(cshandletypeenum.name) = 'SIP'AND UPPER(cshandlesubtypeenum.name)='USERNAME' "
                                    + "AND cshandle.handle ~ '^(\\+)?(\\d)+$' AND length(cshandle.handle) = ?",
                            handleLength);
                } else {
                    // Thrown inside the try, so the finally block still closes the connection. It
                    // is unchecked and not wrapped in CommonDataStoreException.
                    throw new IllegalArgumentException("Cannot get SIP details. Handle length cannot be null in case handle type is Jaltatia SIP.");
                }
                break;
            default:
                LOGGER.logBuilderWarn("Cannot get SIP details. Unsupported handle type: ", handleType);
                return Collections.emptyMap();
            }

            rs = stmt.executeQuery();

            return extractSipDetails(rs);
        } catch (SQLException e) {
            LOGGER.logException(e, "Unable to get SIP details for the specified login name: ", loginName, STR_EMAIL, email, STR_EXCEPTION, e);
            throw new CommonDataStoreException(e);
        } finally {
            closeAllResources(rs, stmt, connection);

            // Logged in the finally block so the elapsed time is recorded for failed queries too.
            LOGGER.logBuilderFine(
                    "retrieveSipDetailsFromDBMethod completed in ",
                    System.currentTimeMillis() - startTime,
                    STR_MILLISECONDS
            );
        }
    }

    /**
     * Puts "WITH users AS (...)" before baseRequest, so each base query's join on "users" only
     * sees the matched accounts. Parameter 1 is always a text array of lowercased login names.
     * When an email is given, a UNION ALL also adds users owning an smtp handle equal to the
     * email, bound at position 2. The caller's extra params follow. Callers guarantee that
     * loginName or email is non-empty; the first branch reads email.
     */
    private PreparedStatement prepareRequest(Connection connection, String loginName, String email, String baseRequest, Object... params)
            throws SQLException {
        StringBuilder requestBuilder = new StringBuilder(
                "WITH users AS ( "
                        + "SELECT csuser.loginname, csuser.id, csuser.isdeleted, csuser.defaultcommprofilesetid "
                        + "FROM csuser "
                        + "WHERE LOWER(csuser.loginname) = ANY(?) "
        );

        final PreparedStatement stmt;
        // Email only: the array holds the lowered email, for accounts whose login name is the
        // email, and the union adds owners of that smtp handle. The same user can appear twice,
        // and results keyed by login absorb such repeats.
        if (CommonUtils.isStringNullOrEmpty(loginName)) {
            requestBuilder.append("UNION ALL SELECT csuser.loginname, csuser.id, csuser.isdeleted, csuser.defaultcommprofilesetid "
                    + "FROM cshandle "
                    + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
                    + "JOIN csuser ON cscommprofileset.csuserid = csuser.id "
                    + "JOIN cshandletypeenum ON cshandletypeenum.id = cshandle.cshandletypeid "
                    + "LEFT JOIN cshandlesubtypeenum ON cshandlesubtypeenum.id = cshandle.cshandlesubtypeid "
                    + "WHERE (cshandletypeenum.name = 'smtp' AND cshandle.handle = ?)").append(")")
                    .append(baseRequest);

            stmt = connection.prepareStatement(requestBuilder.toString());
            stmt.setArray(1, connection.createArrayOf("text", new Object[] {email.toLowerCase()}));

            stmt.setString(2, email);

            applyParameters(3, stmt, params);
        } else if (CommonUtils.isStringNullOrEmpty(email)) {
            requestBuilder.append(")")
                    .append(baseRequest);

            stmt = connection.prepareStatement(requestBuilder.toString());
            stmt.setArray(1, connection.createArrayOf("text", new Object[] {loginName.toLowerCase()}));

            applyParameters(2, stmt, params);
        } else {
            requestBuilder.append("UNION ALL SELECT csuser.loginname, csuser.id, csuser.isdeleted, csuser.defaultcommprofilesetid "
                    + "FROM cshandle "
                    + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
                    + "JOIN csuser ON cscommprofileset.csuserid = csuser.id "
                    + "JOIN cshandletypeenum ON cshandletypeenum.id = cshandle.cshandletypeid "
                    + "LEFT JOIN cshandlesubtypeenum ON cshandlesubtypeenum.id = cshandle.cshandlesubtypeid "
                    + "WHERE (cshandletypeenum.name = 'smtp' AND cshandle.handle = ?)").append(")")
                    .append(baseRequest);

            stmt = connection.prepareStatement(requestBuilder.toString());
            // Both given: the array matches either string as a login name, and the union still
            // adds smtp handle owners, so the caller's params start at position 3.
            stmt.setArray(1, connection.createArrayOf("text", new Object[] {loginName.toLowerCase(), email.toLowerCase()}));

            stmt.setString(2, email);

            applyParameters(3, stmt, params);
        }
        return stmt;
    }

    /**
     * Binds params in order from the given index. Example: position 3 with params {5} puts 5 at
     * index 3. With no params, nothing is bound.
     */
    private void applyParameters(int position, PreparedStatement stmt, Object... params) throws SQLException {
        int i = position;
        for (Object param : params) {
            stmt.setObject(i++, param);
        }
    }

    /**
     * The first usable row per login wins, and later rows for it are only logged. The "already
     * present" check runs before the deleted check, so a deleted first row stores nothing and a
     * later non-deleted row for the same login can still be kept.
     */
    private Map<String, Map<String, String>> extractSipDetails(ResultSet rs) throws SQLException {
        Map<String, Map<String, String>> sipDetails = new HashMap<>();

        while (rs.next()) {
            String loginName = rs.getString("SMGRLoginName");
            if (sipDetails.containsKey(loginName)) {
                LOGGER.logBuilderFinest(
                        "Ignoring SIP record for ",
                        loginName,
                        " : ",
                        rs.getString("SIPUSERNAME"),
                        "@",
                        rs.getString("SIPDOMAIN")
                );
            } else if (rs.getBoolean("isdeleted")) {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("SIPUSERNAME", rs.getString("SIPUSERNAME"));
                map.put("SIPDOMAIN", rs.getString("SIPDOMAIN"));
                map.put("SIPHA1", rs.getString("SIPHA1"));
                map.put("SIPENABLED", "1");
                sipDetails.put(loginName, map);
            }
        }

        return sipDetails;
    }

    @Override
    public Map<String, Map<String, String>> getPresenceServerDetails(String loginName, String email) throws CommonDataStoreException {
        Map<String, Map<String, String>> presenceDetailsMap = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);
            return presenceDetailsMap;
        }

        // prepareRequest runs inside the resource list, so its SQLException is caught below.
        // Resources are closed in reverse order of opening when the block exits.
        try (
                Connection connection = getConnection();
                PreparedStatement stmt = prepareRequest(connection, loginName, email,
                        "SELECT sipentity.fqdnoripaddr AS name, csuser.loginname, csuser.isdeleted "
                                + "FROM pscommprofile JOIN cscommprofile ON cscommprofile.id = pscommprofile.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
                                + "JOIN sipentity ON sipentity.id = pscommprofile.ps_sipentity_id");
                ResultSet rs = stmt.executeQuery();
        ) {
            presenceDetailsMap = extractPresenceServerDetails(rs);
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to retrieve Presence Details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }

        if (presenceDetailsMap.isEmpty()) {
            LOGGER.logBuilderFinest("Presence Details not present for the specified login name: ", loginName, STR_EMAIL, email);
        }

        return presenceDetailsMap;
    }

    /**
     * Rows with no presence server name are ignored. For a login with several usable rows, the
     * last one overwrites the earlier ones.
     */
    private Map<String, Map<String, String>> extractPresenceServerDetails(ResultSet rs) throws SQLException {
        Map<String, Map<String, String>> presenceDetailsMap = new HashMap<>();
        while (rs.next()) {
            String psName = rs.getString("name");
            String loginName = rs.getString("loginName");
            if (psName != null) {
                if (rs.getBoolean("isdeleted")) {
                    LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
                } else {
                    Map<String, String> localMap = new HashMap<>();
                    localMap.put("ENABLE_PRESENCE", "1");
                    localMap.put("PRESENCE_SERVER", psName);
                    presenceDetailsMap.put(loginName, localMap);
                }
            }
        }

        return presenceDetailsMap;
    }

    @Override
    public Map<String, Map<String, String>> getConferenceDetails(String loginName, String email) throws CommonDataStoreException {
        Map<String, Map<String, String>> conferenceDetails = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);
            return conferenceDetails;
        }

        // The portal URI comes from system-wide tables, filtered on application system type 'MMCS'
        // and access profile port 8443, with no user parameter. So a plain Statement is used.
        try (
                Connection connection = getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(
                        "select rts_uri_access_profile.uri as CONFERENCE_PORTAL_URI "
                                + "from rts_uri_access_profile, rts_access_profile, rts_service_profile,rts_applicationsystem, rts_applicationsystemtype "
                                + "where rts_applicationsystemtype.name ='MMCS' and rts_access_profile.port = 8443 "
                                + "and rts_applicationsystemtype.id = rts_applicationsystem.appsystemtypeid "
                                + "and rts_applicationsystem.id = rts_service_profile.appsystemid "
                                + "and rts_service_profile.id = rts_access_profile.id "
                                + "and rts_access_profile.id = rts_uri_access_profile.id")
        ) {
            String uri;
            // Only the first row is used, and the query has no ORDER BY. With no row, no passcode
            // query runs and the empty map is returned.
            if (rs.next()) {
                uri = rs.getString("CONFERENCE_PORTAL_URI");
                // Opens a second pooled connection while this one is still open. Its
                // CommonDataStoreException passes through, since only SQLException is caught here.
                conferenceDetails = getPasscodes(loginName, email, uri);
            }

            if (conferenceDetails.isEmpty()) {
                LOGGER.logBuilderFinest("Conferencing Details not present for the specified login name: ", loginName, STR_EMAIL, email);
            }
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to retrieve conference details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }

        return conferenceDetails;
    }

    /**
     * Every non-deleted matched login gets the same portal URI plus its own participant and
     * moderator passcodes.
     */
    private Map<String, Map<String, String>> getPasscodes(String loginName, String email, String conferencePortalUri)
            throws CommonDataStoreException {
        try (
                Connection connection = getConnection();
                PreparedStatement stmt = prepareRequest(connection, loginName, email,
                        "SELECT mmcscommprofile.participantpasscode AS PARTICIPANTPASSCODE, "
                                + "mmcscommprofile.moderatorpasscode AS MODERATORPASSCODE,csuser.loginname AS SMGRLoginName, csuser.isdeleted "
                                + "FROM mmcscommprofile JOIN cscommprofile ON cscommprofile.id = mmcscommprofile.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id");
                ResultSet rs = stmt.executeQuery()
        ) {
            return extractPassCodes(rs, conferencePortalUri);
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to retrieve conference details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }
    }

    /**
     * A later row for the same login replaces the earlier entry.
     */
    private Map<String, Map<String, String>> extractPassCodes(ResultSet rs, String conferencePortalUri) throws SQLException {
        Map<String, Map<String, String>> passcodes = new HashMap<>();
        while (rs.next()) {
            String loginName = rs.getString("SMGRLoginName");
            if (!rs.getBoolean("isdeleted")) {
                Map<String, String> localMap = new HashMap<>();
                localMap.put("CONFERENCE_PORTAL_URI", conferencePortalUri);
                localMap.put("PARTICIPANTPASSCODE", rs.getString("PARTICIPANTPASSCODE"));
                localMap.put("MODERATORPASSCODE", rs.getString("MODERATORPASSCODE"));
                passcodes.put(loginName, localMap);
            } else {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
            }
        }

        return passcodes;
    }

    private boolean isEndpointColumnExists() throws CommonDataStoreException {
        try (
                Connection connection = getConnection();
                Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(ENDPOINT_COLUMN_EXISTS_QUERY);
        ) {
            // The query selects the literal true, so reading column 1 gives true when the row
            // exists. No row falls through to false.
            if (rs.next()) {
                return rs.getBoolean(1);
            }
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to check if column ENDPOINT exists in the table LISTENPORT in the schema PUBLIC.",
                    e
            );
            throw new CommonDataStoreException(e);
        }
        return false;
    }

    /**
     * The ESM address and name come from the SIP entity set as the IM gateway on the user's
     * presence comm profile.
     */
    @Override
    public Map<String, Map<String, String>> getAMMDetails(String loginName, String email, boolean isAutoAMMlookupEnabled) throws CommonDataStoreException {
        Map<String, Map<String, String>> ammDetails = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);

            return ammDetails;
        }

        try (
                Connection connection = getConnection();
                PreparedStatement stmt = prepareRequest(connection, loginName, email,
                        "SELECT sipentity.fqdnoripaddr AS ESMSRVRADDRESS, sipentity.name AS ESMSRVRNAME, "
                                + "csuser.loginname AS SMGRLoginName, csuser.isdeleted "
                                + "FROM sipentity JOIN pscommprofile ON pscommprofile.im_gateway_sipentity_id = sipentity.id "
                                + "JOIN cscommprofile ON cscommprofile.id = pscommprofile.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id ");
                ResultSet rs = stmt.executeQuery()
        ) {
            ammDetails = extractAMMDetails(rs, isAutoAMMlookupEnabled);
            if (ammDetails.isEmpty()) {
                LOGGER.logBuilderFinest("AMM Details not present for the specified login name: ", loginName, STR_EMAIL, email);
            }
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to get AMM Server Details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }

        return ammDetails;
    }

    private Map<String, Map<String, String>> extractAMMDetails(ResultSet rs, boolean isAutoAMMlookupEnabled) throws SQLException {
        Map<String, Map<String, String>> ammDetails = new HashMap<>();

        // Each non-deleted row replaces any earlier entry for its login. A login is stored even
        // when the map stays empty, for example when the address is empty and the name is null.
        while (rs.next()) {
            String loginName = rs.getString("SMGRLoginName");
            if (rs.getBoolean("isdeleted")) {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
            } else {
                Map<String, String> map = new HashMap<>();
                String esmSrvrAddress = rs.getString("ESMSRVRADDRESS");
                String esmSrvrName = rs.getString("ESMSRVRNAME");

                if (!CommonUtils.isStringNullOrEmpty(esmSrvrAddress)) {
                    if (isAutoAMMlookupEnabled) {
                        LOGGER.logBuilderFinest(
                                "AUTO_AMM_LOOKUP_ENABLED is enabled, so doing DNS SRV lookup for esmSrvrAddress : ",
                                esmSrvrAddress
                        );
                        // Unlike handleResultSet, results are not cached here, so each row with an
                        // address triggers its own SRV lookup. If the lookup yields nothing,
                        // neither ESMSRVRADDRESS nor ESMPORTNUMBER is set, not even the raw
                        // address.
                        Pair<String, Integer> pair = findESMServerAndPortByDNSSRVLookup(esmSrvrAddress);
                        if (pair != null) {
                            map.put("ESMSRVRADDRESS", pair.getLeft());
                            map.put("ESMPORTNUMBER", (pair.getRight() != 0) ? String.valueOf(pair.getRight()) : "");
                        }
                    } else {
                        LOGGER.logBuilderFinest(
                                "AUTO_AMM_LOOKUP_ENABLED is disabled, so no DNS SRV lookup will be done for esmSrvrAddress: ",
                                esmSrvrAddress
                        );
                        map.put("ESMSRVRADDRESS", esmSrvrAddress);
                    }
                } else {
                    LOGGER.logBuilderFinest("esmSrvrAddress is null or empty, so ESMSRVR or ESMPORT related data will not be added");
                }

                if (esmSrvrName != null) {
                    map.put("ESMSRVRNAME", esmSrvrName);
                }

                ammDetails.put(loginName, map);
            }
        }

        return ammDetails;
    }

    @Override
    public Map<String, Map<String, String>> getSipControllerList(String loginName, String email) throws CommonDataStoreException {
        Map<String, Map<String, String>> sipProxyDetails = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);

            return sipProxyDetails;
        }
        long startTime = System.currentTimeMillis();
        // Obtained before the try, so a pool failure propagates directly. Later failures,
        // including in prepareRequest, still reach the finally block that closes it.
        Connection connection = getConnection();
        LOGGER.logBuilderFine("getSIPControllerList got connection in ", System.currentTimeMillis() - startTime);

        ResultSet rs = null;
        PreparedStatement stmt = null;

        startTime = System.currentTimeMillis();
        try {
            // The cached schema flag decides between two otherwise identical queries. Only the
            // first filters on lp.endpoint, a column that may not exist in older schemas. Both
            // sort by priorityorder so the controller list comes out in priority order.
            if (this.endpointColumnExists) {
                stmt = prepareRequest(connection, loginName, email,
                        "SELECT DISTINCT u.priorityorder, se.fqdnoripaddr as SIPPROXYSRVR, lp.portnumber as SIPPORT, "
                                + "lp.transportprotocol as protocol, csuser.loginname as SMGRLoginName, csuser.isdeleted "
                                + "FROM listenport lp JOIN sipentity se ON se.id = lp.sipentity_id "
                                + "JOIN asminstance ai ON ai.sipentity_id = se.id "
                                + "JOIN asmusercommunityassign u ON u.asminstance_id = ai.id "
                                + "JOIN asmcommprofile ac ON ac.usercommunity_id = u.asmusercommunity_id "
                                + "JOIN cscommprofile cc ON cc.id = ac.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cc.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
                                + " WHERE lp.endpoint = true "
                                + " ORDER BY u.priorityorder ASC ");
            } else {
                stmt = prepareRequest(connection, loginName, email,
                        "SELECT DISTINCT u.priorityorder, se.fqdnoripaddr as SIPPROXYSRVR, lp.portnumber as SIPPORT, "
                                + "lp.transportprotocol as protocol, csuser.loginname as SMGRLoginName, csuser.isdeleted "
                                + "FROM listenport lp JOIN sipentity se ON se.id = lp.sipentity_id "
                                + "JOIN asminstance ai ON ai.sipentity_id = se.id "
                                + "JOIN asmusercommunityassign u ON u.asminstance_id = ai.id "
                                + "JOIN asmcommprofile ac ON ac.usercommunity_id = u.asmusercommunity_id "
                                + "JOIN cscommprofile cc ON cc.id = ac.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cc.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
                                + " ORDER BY u.priorityorder ASC ");
            }

            rs = stmt.executeQuery();

            sipProxyDetails = extractSipControllerList(rs);

            if (sipProxyDetails.isEmpty()) {
                LOGGER.logBuilderFinest("SIP Proxy Details not present for the specified login name: ", loginName, STR_EMAIL, email);
            }
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to get SIP Proxy Details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        } finally {
            closeAllResources(rs, stmt, connection);
            LOGGER.logBuilderFine("getSIPControllerList completed in ", System.currentTimeMillis() - startTime);
        }

        return sipProxyDetails;
    }

    /**
     * Builds, per login and in row order, a comma-separated list of
     * "server:port;transport=protocol" entries. The first row that passes the emptiness check,
     * while SIPPROXYSRVR is still unset, also fills SIPPROXYSRVR, SIPPORT and SIPSECURE. Example:
     * rows (a, 5061, TLS) then (b, 5060, TCP) give "a:5061;transport=TLS,b:5060;transport=TCP",
     * SIPPROXYSRVR a, SIPSECURE 1.
     */
    private Map<String, Map<String, String>> extractSipControllerList(ResultSet rs) throws SQLException {
        Map<String, Map<String, String>> sipProxyDetails = new HashMap<>();

        while (rs.next()) {
            String loginName = rs.getString("SMGRLoginName");
            if (rs.getBoolean("isdeleted")) {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
                continue;
            }
            String sipProxyServer = rs.getString("SIPPROXYSRVR");
            String sipPort = rs.getString("SIPPORT");
            String sipProtocol = rs.getString("protocol");

            Map<String, String> map = sipProxyDetails.get(loginName);
            StringBuilder result = new StringBuilder();

            if (map == null) {
                map = new HashMap<>();
            } else {
                // Seeds the builder with the list built so far, so this row is appended rather
                // than replacing it.
                result.append(map.get("SIP_CONTROLLER_LIST"));
            }

            if (!CommonUtils.areStringsNullOrEmpty(sipProxyServer, sipPort, sipProtocol) && !map.containsKey("SIPPROXYSRVR")) {
                map.put("SIPPROXYSRVR", sipProxyServer);
                map.put("SIPPORT", sipPort);
                // Only TLS, in any case, marks the connection as secure; every other protocol
                // gives "0".
                if (sipProtocol.equalsIgnoreCase("TLS")) {
                    map.put("SIPSECURE", "1");
                } else {
                    map.put("SIPSECURE", "0");
                }
            }

            if (result.length() > 0) {
                result.append(",");
            }
            result.append(sipProxyServer);
            result.append(":");
            result.append(sipPort);
            result.append(";transport=");
            result.append(sipProtocol);
            map.put("SIP_CONTROLLER_LIST", result.toString());
            sipProxyDetails.put(loginName, map);
        }

        return sipProxyDetails;
    }

    @Override
    public Map<String, Map<String, String>> getEC500Details(String loginName, String email) throws CommonDataStoreException {
        Map<String, Map<String, String>> ec500Details = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);

            return ec500Details;
        }

        try (
                Connection connection = getConnection();
                PreparedStatement stmt = prepareRequest(connection, loginName, email,
                        "SELECT ipt_station.ec500state AS EC500ENABLED, ipt_station.voicemailnumber AS EC500VOICEMAILNUMBER, "
                                + "csuser.loginname AS SMGRLoginName, csuser.isdeleted "
                                + "FROM ipt_station JOIN cmcommprofile ON cmcommprofile.station_id = ipt_station.id "
                                + "JOIN cscommprofile ON cscommprofile.id = cmcommprofile.id "
                                + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
                                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id");
                ResultSet rs = stmt.executeQuery()
        ) {
            ec500Details = extractEC500Details(rs);
            if (ec500Details.isEmpty()) {
                LOGGER.logBuilderFinest("EC 500 Details not present for the specified login name: ", loginName, STR_EMAIL, email);
            }
        } catch (SQLException e) {
            LOGGER.logException(
                    e,
                    "Unable to get EC500 Details for specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }

        return ec500Details;
    }

    /**
     * Only non-null values are stored. A non-deleted login with neither value still gets an empty
     * map, and later rows replace earlier ones.
     */
    private Map<String, Map<String, String>> extractEC500Details(ResultSet rs) throws SQLException {
        Map<String, Map<String, String>> ec500Details = new HashMap<>();

        while (rs.next()) {
            String loginName = rs.getString("SMGRLoginName");
            if (rs.getBoolean("isdeleted")) {
                LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, loginName);
            } else {
                Map<String, String> map = new HashMap<>();
                String ec500Enabled = rs.getString("EC500ENABLED");
                String ec500VoiceMailNumber = rs.getString("EC500VOICEMAILNUMBER");

                if (ec500Enabled != null) {
                    map.put("EC500ENABLED", ec500Enabled);
                }

                if (ec500VoiceMailNumber != null) {
                    map.put("EC500VOICEMAILNUMBER", ec500VoiceMailNumber);
                }

                ec500Details.put(loginName, map);
            }
        }

        return ec500Details;
    }

    @Override
    public Map<String, SMGRHomeLocation> getUserSMGRHomeLocations(String loginName, String email) throws CommonDataStoreException {
        Map<String, SMGRHomeLocation> smgrHomeLocations = Collections.emptyMap();

        if (CommonUtils.isStringNullOrEmpty(loginName) && CommonUtils.isStringNullOrEmpty(email)) {
            LOGGER.logBuilderFinest(LOGIN_NAMES_EMPTY);

            return smgrHomeLocations;
        }

        SMGRHomeLocation homeLocation;

        // The query is logged without its CTE prefix, which prepareRequest adds.
        LOGGER.logBuilderFinest("Query to get SMGR Home Location for users: ", HOME_LOCATIONS_QUERY);
        try (
                Connection connection = getConnection();
                PreparedStatement stmt = prepareRequest(connection, loginName, email, HOME_LOCATIONS_QUERY);
                ResultSet rs = stmt.executeQuery()
        ) {

            // Replaced with a mutable map only after the query has run, so a failure never returns
            // a half-filled result.
            smgrHomeLocations = new HashMap<>();

            // One home location per login. A later row for the same login replaces the earlier
            // one.
            while (rs.next()) {
                String login = rs.getString("SMGRLoginName");
                if (rs.getBoolean("isdeleted")) {
                    LOGGER.logBuilderFinest(STR_USER_IS_DELETING_FOR_SMGR_LOGINNAME, login);
                } else {
                    homeLocation = new SMGRHomeLocation();
                    homeLocation.setHomeLocationName(rs.getString("HomeLocationName"));
                    homeLocation.setHomeLocationId(rs.getLong("HomeLocationId"));
                    smgrHomeLocations.put(login, homeLocation);
                }
            }

            if (smgrHomeLocations.isEmpty()) {
                LOGGER.logBuilderFinest("HomeLocation Details not present for the specified login name: ", loginName, STR_EMAIL, email, ".");
            } else {
                LOGGER.logBuilderFinest("SmgrHomeLocations for users: ", smgrHomeLocations);
            }
        } catch (SQLException e) {
            // Logged only at finest level, unlike the other lookups, before being wrapped.
            LOGGER.logBuilderFinest(
                    "Error in getting Home Location details for the specified login name: ",
                    loginName,
                    STR_EMAIL,
                    email,
                    STR_EXCEPTION,
                    e
            );
            throw new CommonDataStoreException(e);
        }

        return smgrHomeLocations;
    }

    @Override
    public List<SMGRHomeLocation> getAllHomeLocations() throws CommonDataStoreException {
        SMGRHomeLocation homeLocation;

        // Returns a new list in database order, since the query has no ORDER BY. It is empty,
        // never null, when no locations exist.
        try (
                Connection connection = getConnection();
                Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(ALL_HOME_LOCATIONS_QUERY)
        ) {

            LOGGER.logBuilderFinest("Query to get All Home Locations: ", ALL_HOME_LOCATIONS_QUERY);

            List<SMGRHomeLocation> homeLocations = new ArrayList<>();

            while (rs.next()) {
                homeLocation = new SMGRHomeLocation();
                homeLocation.setHomeLocationName(rs.getString("HomeLocationName"));
                homeLocation.setHomeLocationId(rs.getLong("HomeLocationId"));
                homeLocations.add(homeLocation);
            }
            if (homeLocations.isEmpty()) {
                LOGGER.logBuilderFinest("No Home location details available.");
            } else {
                LOGGER.logBuilderFinest("All Home Locations: ", homeLocations);
            }
            return homeLocations;
        } catch (SQLException e) {
            LOGGER.logBuilderFinest("Error in getting Home Locations");
            throw new CommonDataStoreException(e);
        }
    }

    /**
     * Maps a SIP handle back to its login through the aads_staging_data table, matching the handle
     * exactly and case-sensitively. It returns the first non-empty login name and null when none
     * is found.
     */
    @Override
    public String getSmgrLoginName(String sipExtension) throws CommonDataStoreException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection connection = null;
        String queryString = "select loginname as SMGRLoginName from aads_staging_data where  handletype = 'sip' and handle = ?";

        LOGGER.logBuilderFine("Query to be executed : ", queryString);
        try {
            // Borrowed straight from the pool, without the timing log of getConnection.
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.prepareStatement(queryString);
            stmt.setString(1, sipExtension);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String loginName = rs.getString("SMGRLoginName");
                if (!CommonUtils.isStringNullOrEmpty(loginName)) {
                    // Returning here still runs the finally block, which closes the result set,
                    // statement and connection.
                    return loginName;
                }
            }
        } catch (SQLException | CommonDataStoreException e) {
            LOGGER.logException(e, e.getMessage());
            throw new CommonDataStoreException(e);
        } finally {
            closeAllResources(rs, stmt, connection);
        }

        return null;
    }
}
