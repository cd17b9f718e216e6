/*
 * Reads user, session-manager and CM routing data from a Postgres database over JDBC and maintains
 * a few bookkeeping tables, turning rows into SMGRDataObject, AsmInstance, KeySpaceInfo and
 * similar objects. Most public methods borrow a connection from ConnectionPoolImpl and hand it
 * back in a finally block, while the overloads that take a Connection run on the caller's
 * connection. In retrieveSMGRData(String), a staging-data query builds one object per login name.
 * retrieveCMDetails and retrieveSMDetails then fill a map keyed by login name, and
 * populateSmgrDataObject turns each entry into extra handles. Id lists enter SQL IN clauses in
 * slices of PARTITION_SIZE.
 */
package com.jaltatia.cas.drs.dao.impl;

import static com.jaltatia.cas.common.CommonUtils.closeSafely;
import static com.jaltatia.cas.common.CommonUtils.escapePostgresCharacters;
import static com.jaltatia.cas.common.CommonUtils.isAnyStringsNullOrEmpty;
import static com.jaltatia.cas.common.CommonUtils.isCollectionNotNullOrEmpty;
import static com.jaltatia.cas.common.CommonUtils.isCollectionNullOrEmpty;
import static com.jaltatia.cas.common.CommonUtils.isMapNullOrEmpty;
import static com.jaltatia.cas.common.CommonUtils.isStringNullOrEmpty;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.drs.dao.util.DRSPojoMapper;
import com.jaltatia.cas.drs.common.AADSContactData;
import com.jaltatia.cas.drs.common.AsmInstance;
import com.jaltatia.cas.drs.common.ConferenceDetails;
import com.jaltatia.cas.drs.common.DrsStatus;
import com.jaltatia.cas.drs.common.KeySpaceInfo;
import com.jaltatia.cas.drs.common.SMGRDataObject;
import com.jaltatia.cas.drs.common.SMGRHandleData;
import com.jaltatia.cas.drs.common.SmgrAddressObject;
import com.jaltatia.cas.drs.common.SmgrPhoneNumbersObject;
import com.jaltatia.cas.drs.common.UpdatedContactData;
import com.jaltatia.cas.drs.dao.DrsDAO;
import com.jaltatia.cas.drs.dao.connection.ConnectionPoolImpl;
import com.jaltatia.cas.drs.dao.util.DAOConstants;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements DrsDAO on top of AbstractDRSDAO, which supplies closeAllResources and
 * formLoginNameQuery. The class keeps no instance fields, so each call works only with the
 * connection it borrows or is handed and with its own local collections; the two static constants
 * below are the only shared values.
 */
public class DrsDAOImpl extends AbstractDRSDAO implements DrsDAO {

    private static final Logger LOGGER = LoggerManager.getLogger(DrsDAOImpl.class.getName());

    /**
     * Upper bound on how many ids go into one IN clause; Iterables.partition cuts a list of 600
     * ids into slices of 250, 250 and 100, and each slice becomes its own query.
     */
    private static final int PARTITION_SIZE = 250;
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * exists and equals "true" ignoring case. When true, the staging-data queries drop the
     * defaultcommprofile = true filter and search every comm profile.
     */
    private static final boolean ALL_COMM_PROFILE_SELECTION = Boolean
            .getBoolean("com.jaltatia.cas.smgr.commprfile.selection.ALL");

    /**
     * Returns one page of login names, fetchSize rows after skipping offSet rows; with fetchSize
     * 100 and offSet 200 the query asks for rows 201 to 300. A dateLong of 0 means no date filter,
     * otherwise only users updated at or after that instant are returned.
     */
    @Override
    public List<String> getLoginNamesForUpdatedUsers(final int fetchSize, final int offSet, final long dateLong)
            throws CommonDataStoreException {

        final List<String> loginIdList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection connection = null;

        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            // Zero is the marker for "all users"; any other value is treated as epoch
            // milliseconds, and the parameter indexes shift by one between the two statements, so
            // the binding order must follow the chosen SQL.
            if (dateLong != 0) {
                stmt = connection
                        .prepareStatement("select loginname from csuser WHERE userupdatedatetime >= ? LIMIT ? OFFSET ?");
                // The csuser column is compared as a SQL timestamp, so the epoch milliseconds are
                // wrapped in java.sql.Timestamp rather than bound as a number.
                stmt.setTimestamp(1, new Timestamp(dateLong));
                stmt.setInt(2, fetchSize);
                stmt.setInt(3, offSet);
            } else {
                stmt = connection.prepareStatement("select loginname from csuser LIMIT ? OFFSET ?");
                stmt.setInt(1, fetchSize);
                stmt.setInt(2, offSet);
            }

            LOGGER.logBuilderFiner("Built statement to get login names: ", stmt);
            rs = stmt.executeQuery();

            while (rs.next()) {
                loginIdList.add(rs.getString("loginname"));
            }
        } catch (final SQLException e) {
            LOGGER.logException(e);
            throw new CommonDataStoreException("Error acceessing the postgres database", e);
        } finally {
            // Runs on both the success and the SQLException path, so the result set, statement and
            // pooled connection are all handed to closeAllResources even when the query fails.
            closeAllResources(rs, stmt, connection);
        }
        return loginIdList;
    }

    /**
     * Adds session-manager addresses and the csuser id to retList for the login names in
     * queryCriteria, using a connection borrowed from the pool. queryCriteria must be a
     * parenthesised list of quoted lowercase names such as " ('alice','bob')", as built by
     * retrieveSMGRData; it is appended to the SQL as is.
     */
    private void retrieveSMDetails(Map<String, Map<String, List<String>>> retList, final StringBuilder queryCriteria)
            throws CommonDataStoreException {
        LOGGER.logBuilderInfo("Reading SM IP address");
        Connection connection = null;
        // The connection is taken before the try block, so if getConnection throws there is
        // nothing to release and the exception leaves the method directly.
        connection = ConnectionPoolImpl.getInstance().getConnection();
        final StringBuilder queryForSMDetails = new StringBuilder();
        // LEFT JOINs keep a row for every matching user even without a community assignment; such
        // rows carry a null fqdnoripaddr and priorityorder, which processSMIPs treats as "no
        // address" while still recording the csuser id.
        queryForSMDetails
                .append("select csuser.loginName , csuser.id as csuserid, sipentity.fqdnoripaddr, asmusercommunityassign.priorityorder from csuser ")
                .append("LEFT  JOIN cscommprofile ON cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid ")
                .append("LEFT  JOIN asmcommprofile ON asmcommprofile.id = cscommprofile.id ")
                .append("LEFT  JOIN asmusercommunity ON asmusercommunity.id=asmcommprofile.usercommunity_id ")
                .append("LEFT  JOIN asmusercommunityassign ON  asmusercommunityassign.asmusercommunity_id = asmusercommunity.id ")
                .append("LEFT  JOIN asminstance ON asminstance.id = asmusercommunityassign.asminstance_id ")
                .append("LEFT  JOIN sipentity ON sipentity.id = asminstance.sipentity_id ")
                .append("WHERE LOWER(csuser.loginName) IN ");
        // The IN clause is lower-case on the SQL side, so the names in queryCriteria must already
        // be lowercased or they will not match.
        queryForSMDetails.append(queryCriteria.toString());
        LOGGER.logBuilderFinest("Query to fetch SM Address : ", queryForSMDetails.toString());
        try (Statement stmt = connection.createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(queryForSMDetails.toString())) {
                processSMIPs(rs, retList);
            }
        } catch (final SQLException e) {
            LOGGER.logException(e, "Exception retrieving SMGR user details: ", e);
            throw new CommonDataStoreException("Error acceessing the postgres database", e);
        } finally {
            if (connection != null) {
                ConnectionPoolImpl.getInstance().releaseConnection(connection);
            }
        }
    }

    /**
     * To get SM details with external connection
     *
     * @param retList
     * @param queryCriteria
     * @param connection
     * @throws CommonDataStoreException
     */
    private void retrieveSMDetails(Map<String, Map<String, List<String>>> retList, final StringBuilder queryCriteria,
            Connection connection) throws CommonDataStoreException {
        LOGGER.logBuilderInfo("Reading SM IP address");
        final StringBuilder queryForSMDetails = new StringBuilder();
        queryForSMDetails
                .append("select csuser.loginName , csuser.id as csuserid, sipentity.fqdnoripaddr, asmusercommunityassign.priorityorder from csuser ")
                .append("LEFT  JOIN cscommprofile ON cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid ")
                .append("LEFT  JOIN asmcommprofile ON asmcommprofile.id = cscommprofile.id ")
                .append("LEFT  JOIN asmusercommunity ON asmusercommunity.id=asmcommprofile.usercommunity_id ")
                .append("LEFT  JOIN asmusercommunityassign ON  asmusercommunityassign.asmusercommunity_id = asmusercommunity.id ")
                .append("LEFT  JOIN asminstance ON asminstance.id = asmusercommunityassign.asminstance_id ")
                .append("LEFT  JOIN sipentity ON sipentity.id = asminstance.sipentity_id ")
                .append("WHERE LOWER(csuser.loginName) IN ");
        queryForSMDetails.append(queryCriteria.toString());
        LOGGER.logBuilderFinest("Query to fetch SM Address : ", queryForSMDetails.toString());
        try (Statement stmt = connection.createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(queryForSMDetails.toString())) {
                processSMIPs(rs, retList);
            }
        } catch (final SQLException e) {
            LOGGER.logException(e, "Exception retrieving SMGR user details: ", e);
            throw new CommonDataStoreException("Error acceessing the postgres database", e);
        }
    }

    /**
     * Walks every joined row and merges it into retList under the row's login name, creating the
     * inner map on first sight. Values are stored as single-element lists under fixed keys:
     * "csuserid", "primarySMAddress" and "secondarySMAddress". A later row with the same priority
     * replaces the address stored by an earlier row.
     */
    private void processSMIPs(ResultSet handleResultSet, Map<String, Map<String, List<String>>> retList)
            throws SQLException {
        LOGGER.logBuilderFine("In getUserWithSMIPs");
        String uid;
        long csuserId;
        String fqdnoripaddr;
        int priorityOrder;
        while (handleResultSet.next()) {
            uid = handleResultSet.getString("loginName");
            LOGGER.logBuilderFine("UID for which the SM  details are available ", uid);
            final Map<String, List<String>> mapList;
            fqdnoripaddr = handleResultSet.getString("fqdnoripaddr");
            // JDBC getInt returns 0 for SQL NULL, so a user without any community assignment
            // reaches the priority checks with 0.
            priorityOrder = handleResultSet.getInt("priorityorder");
            // getLong also yields 0 for NULL, which is why the positive check below is enough to
            // skip a missing id.
            csuserId = handleResultSet.getLong("csuserid");
            // Shares the inner map with whatever processResultSetForCMDetails already stored for
            // the same login, so CM and SM results accumulate in one map per user.
            if (!retList.containsKey(uid)) {
                mapList = new HashMap<>();
                retList.put(uid, mapList);
            } else {
                mapList = retList.get(uid);
            }
            LOGGER.logBuilderFinest("Csuser id fetched  ", csuserId);
            // Only positive ids are stored; with the NULL-to-zero mapping above, a row whose
            // csuser id is absent adds no "csuserid" entry.
            if (0 < csuserId) {
                mapList.put("csuserid", Arrays.asList(Long.toString(csuserId)));
            }
            // If there are any IPs, add them
            if (!isStringNullOrEmpty(fqdnoripaddr)) {
                final List<String> smIPList = new ArrayList<>();
                // The priority decides the key: a row matching SM1_PRIORITYORDER fills
                // "primarySMAddress", one matching SM2_PRIORITYORDER fills "secondarySMAddress".
                if (priorityOrder == DAOConstants.SM1_PRIORITYORDER) {
                    smIPList.add(fqdnoripaddr);
                    mapList.put("primarySMAddress", smIPList);
                } else if (priorityOrder == DAOConstants.SM2_PRIORITYORDER) {
                    smIPList.add(fqdnoripaddr);
                    mapList.put("secondarySMAddress", smIPList);
                } else {
                    // Any other priority value, including the 0 from a NULL column, is logged and
                    // dropped, so such an address never reaches the handles.
                    LOGGER.logBuilderError("Skipping SM address. Invalid SM address for user ", uid);
                }
            }
        }

    }

    /**
     * Runs one staging-data query for the SQL fragment queryCondition and returns one
     * SMGRDataObject per distinct login name. queryCondition must be non-null: calling isEmpty on
     * null throws NullPointerException. A limit of 0 or below means no LIMIT clause. Only the
     * first row seen for a login name is mapped; later rows for that name are ignored.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRData(final String queryCondition, final int limit, final int offset)
            throws CommonDataStoreException {
        ResultSet rs = null;
        Statement stmt = null;
        Connection connection = null;
        // Starts as the immutable Collections.emptyList(), so a caller that gets no matches back
        // receives a list it cannot add to.
        List<SMGRDataObject> dataObjectList = Collections.emptyList();
        // An empty condition returns before any connection is borrowed, so no SQL is sent at all.
        if (queryCondition.isEmpty()) {
            LOGGER.logBuilderFinest("query condition for searching in SMGR is empty. ");
            return Collections.emptyList();
        }
        final Map<String, SMGRDataObject> mapOfSMGRDataObjects = new HashMap<>();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            String queryForSMGRHandles;
            // Both branches select the same columns and wrap queryCondition in parentheses after
            // isdeleted=false; they differ only in whether rows are restricted to the default comm
            // profile.
            if (ALL_COMM_PROFILE_SELECTION) {
                queryForSMGRHandles = "select loginname as SMGRLoginName, "
                        + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                        + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                        + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                        + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where "
                        + " isdeleted=false and " + " (" + queryCondition + ")";
                LOGGER.logBuilderFinest("Searching in all comm profiles on smgr. ");
            } else {
                queryForSMGRHandles = "select loginname as SMGRLoginName, "
                        + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                        + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                        + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                        + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where defaultcommprofile = true and "
                        + "isdeleted=false and " + " (" + queryCondition + ")";
                LOGGER.logBuilderFinest("Searching in default comm profiles on smgr. ");
            }
            // The limit counts rows, not users, so with several rows per login name fewer than
            // limit objects can come back.
            if (limit > 0) {
                queryForSMGRHandles = queryForSMGRHandles + " LIMIT " + limit;
            }
            LOGGER.logBuilderFine("Query getting executed ", queryForSMGRHandles);
            // Only the executeQuery call is timed; reading and mapping the rows is not part of the
            // logged duration.
            final long startTime = System.currentTimeMillis();
            rs = stmt.executeQuery(queryForSMGRHandles);
            final long endTime = System.currentTimeMillis();
            final long totalTime = (endTime - startTime);
            LOGGER.logBuilderInfo("Time taken by SMGR query : ", totalTime, " and query is  ", queryForSMGRHandles);
            String loginName = null;
            SMGRDataObject object = null;
            while (rs.next()) {
                loginName = rs.getString("SMGRLoginName");
                // The map acts as the de-duplication index: a name already present skips
                // populateSMGRDataObject, so a login's fields come from the first row returned for
                // it.
                object = mapOfSMGRDataObjects.get(loginName);
                if (null == object) {
                    object = new SMGRDataObject();
                    object.setHandleData(new ArrayList<SMGRHandleData>());
                    populateSMGRDataObject(rs, object);
                    mapOfSMGRDataObjects.put(loginName, object);
                }
            } // while

        } catch (final SQLException e) {
            LOGGER.logException(e, "Unable to fetch data", e);
            throw new CommonDataStoreException(e.getMessage(), e);
        } finally {
            // Closes the result set and statement and hands the pooled connection to
            // closeAllResources on every path.
            closeAllResources(rs, stmt, connection);
        }
        if (!mapOfSMGRDataObjects.isEmpty()) {
            // The list is copied from HashMap values, so its order does not follow the row order
            // of the query.
            dataObjectList = new ArrayList<>(mapOfSMGRDataObjects.values());
        }
        LOGGER.logBuilderFine("SMGR Data Object size ", dataObjectList.size());
        return dataObjectList;
    }

    /**
     * Fills one SMGRDataObject from the current row; the column labels used here are the aliases
     * of the staging-data select, so renaming an alias there breaks the matching getString call.
     * The JSON columns are parsed first through populateHandleAndPhoneDataObject.
     */
    private void populateSMGRDataObject(ResultSet rs, SMGRDataObject object) throws SQLException {
        final List<String> attributes = new ArrayList<>();
        populateHandleAndPhoneDataObject(rs, object);
        object.setFirstName(rs.getString("FirstName"));
        object.setLastName(rs.getString("LastName"));
        object.setFirstNameASCII(rs.getString("ASCIIFirstName"));
        object.setLastNameASCII(rs.getString("ASCIILastName"));
        object.setPreferredLanguage(rs.getString("PreferredLanguage"));
        object.setSmgrLoginName(rs.getString("SMGRLoginName"));
        object.setFaxNumber(rs.getString("FaxNumber"));
        object.setWorkPhone(rs.getString("WorkPhone"));
        object.setPager(rs.getString("Pager"));
        object.setImGateway(rs.getString("ESMSRVRNAME"));
        object.setLastUpdatedTime(rs.getTimestamp("LastUpdatedTime"));
        object.setDisplayName(rs.getString("DisplayName"));
        object.setDepartment(rs.getString("Department"));
        // The attribute-label list is a fixed set of 17 names added for every object regardless of
        // which columns hold values; "Handle", "HomePhone", "MobilePhone" and "LocalityName" have
        // no direct setter call above.
        attributes.add("Handle");
        attributes.add("FirstName");
        attributes.add("LastName");
        attributes.add("ASCIIFirstName");
        attributes.add("ASCIILastName");
        attributes.add("PreferredLanguage");
        attributes.add("SMGRLoginname");
        attributes.add("FaxNumber");
        attributes.add("WorkPhone");
        attributes.add("Pager");
        attributes.add("IMGateway");
        attributes.add("HomePhone");
        attributes.add("MobilePhone");
        attributes.add("LastUpdatedTime");
        attributes.add("DisplayName");
        attributes.add("Department");
        attributes.add("LocalityName");
        object.setAttributeLabels(attributes);
    }

    /**
     * the method will process the result set to get handles , phone objects
     * from postgres column data
     *
     * @param rs
     * @param object
     * @throws SQLException
     */
    private void populateHandleAndPhoneDataObject(ResultSet rs, SMGRDataObject object) throws SQLException {
        String handlesJSON = rs.getString("handlejson");
        // Starts as an empty list so that, when parsing fails, the credential loop at the end runs
        // zero times.
        List<SMGRHandleData> listOfSMGRHandleData = new ArrayList<>();
        try {
            listOfSMGRHandleData = DRSPojoMapper.fromJson(handlesJSON,
                    new TypeReference<List<SMGRHandleData>>() {
                    });
            LOGGER.logBuilderFinest("list of smgr handle data : ", listOfSMGRHandleData);
        } catch (IOException e) {
            LOGGER.logBuilderError("IO Exception while converting json objects", e);
        }
        object.setHandleData(listOfSMGRHandleData);
        String phoneJSON = rs.getString("phonejson");
        List<SmgrPhoneNumbersObject> listOfPhoneData = null;
        try {
            listOfPhoneData = DRSPojoMapper.fromJson(phoneJSON,
                    new TypeReference<List<SmgrPhoneNumbersObject>>() {
                    });
            LOGGER.logBuilderFinest("list of phone number data : ", listOfPhoneData);
        } catch (IOException e) {
            LOGGER.logBuilderError("IO Exception while converting json objects", e);
        }
        // The phone list is set only when it holds entries, so an empty JSON array leaves whatever
        // phone list the object already had.
        if (!isCollectionNullOrEmpty(listOfPhoneData)) {
            object.setPhoneNumberList(listOfPhoneData);
        }

        String addressJSON = rs.getString("localityjson");
        List<SmgrAddressObject> listOfAddress = null;
        try {
            listOfAddress = DRSPojoMapper.fromJson(addressJSON,
                    new TypeReference<List<SmgrAddressObject>>() {
                    });
            LOGGER.logBuilderFinest("list of address data : ", listOfAddress);
        } catch (IOException e) {
            LOGGER.logBuilderError("IO Exception while converting json objects", e);
        }
        // Same rule as for phones: an empty or failed address parse leaves the address list
        // untouched.
        if (!isCollectionNullOrEmpty(listOfAddress)) {
            object.setAddressList(listOfAddress);
        }
        String credential;
        String credentialType;
        // Turns each handle that carries a credential into an entry of the object's credential
        // map, keyed by a credential type looked up from the handle's type and subtype.
        for (SMGRHandleData smgrHandleData : listOfSMGRHandleData) {
            credentialType = null;
            credential = smgrHandleData.getCredential();
            if (credential != null) {
                // The lookup key is type, subtype and "password" joined by dashes; a handle of
                // type "sip" with subtype "e164" is looked up as "sip-e164-password". A key
                // missing from DRS_TO_STAGING_HANDLE_MAPPING yields null and the credential is
                // skipped with a warning.
                credentialType = DAOConstants.DRS_TO_STAGING_HANDLE_MAPPING
                        .get(smgrHandleData.getHandleType() + "-" + smgrHandleData.getHandleSubType() + "-password");
                if (credentialType != null) {
                    object.getCredentialMap().put(credentialType, credential);
                } else {
                    LOGGER.logBuilderWarn(
                            "Eventhough credential is not null , the credential type is build but is null , so not processing");
                    continue;
                }
            }
        }
    }

    /**
     * To retrieve the CM extension and IP address details
     *
     * @param retList
     * @param queryCriteria
     */
    private void retrieveCMDetails(Map<String, Map<String, List<String>>> retList, final StringBuilder queryCriteria)
            throws SQLException, CommonDataStoreException {
        LOGGER.logBuilderInfo("Reading CM extension and IP address");
        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        final StringBuilder queryForCMDetails = new StringBuilder();
        // The implicit inner joins only return users whose default profile set holds a profile of
        // type 'CM' with a station, extension and CM connection row; users lacking any link simply
        // produce no row.
        queryForCMDetails
                .append(" select csuser.loginName,extension as cmExtension,ipt_cm_conn.ipaddress1,ipt_cm_conn.ipaddress2 from ipt_extension,")
                .append("ipt_cm_conn,ipt_station,cmcommprofile,cscommprofile,csuser ")
                .append(" where ipt_extension.id = ipt_station.extension_id")
                .append(" and ipt_station.id = cmcommprofile.station_id")
                .append(" and cmcommprofile.id = cscommprofile.id")
                .append(" and cscommprofile.commprofiletype = 'CM'")
                .append(" and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid")
                .append(" and ipt_cm_conn.cm_id = ipt_extension.cm_id ").append(" and LOWER(csuser.loginname) IN");
        queryForCMDetails.append(queryCriteria.toString());
        LOGGER.logBuilderFinest("Query to get the CM details : ", queryForCMDetails.toString());
        try (Statement stmt = connection.createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(queryForCMDetails.toString());) {
                processResultSetForCMDetails(rs, retList);
            }
        } finally {
            if (connection != null) {
                ConnectionPoolImpl.getInstance().releaseConnection(connection);
            }
        }

    }

    /**
     * To retrieve the CM extension and IP address details for external
     * connection reference
     *
     * @param retList
     * @param queryCriteria
     * @param connection
     * @throws SQLException
     * @throws CommonDataStoreException
     */
    private void retrieveCMDetails(Map<String, Map<String, List<String>>> retList, final StringBuilder queryCriteria,
            Connection connection) throws SQLException, CommonDataStoreException {
        LOGGER.logBuilderInfo("Reading CM extension and IP address");
        final StringBuilder queryForCMDetails = new StringBuilder();
        queryForCMDetails
                .append(" select csuser.loginName,extension as cmExtension,ipt_cm_conn.ipaddress1,ipt_cm_conn.ipaddress2 from ipt_extension,")
                .append("ipt_cm_conn,ipt_station,cmcommprofile,cscommprofile,csuser ")
                .append(" where ipt_extension.id = ipt_station.extension_id")
                .append(" and ipt_station.id = cmcommprofile.station_id")
                .append(" and cmcommprofile.id = cscommprofile.id")
                .append(" and cscommprofile.commprofiletype = 'CM'")
                .append(" and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid")
                .append(" and ipt_cm_conn.cm_id = ipt_extension.cm_id ").append(" and LOWER(csuser.loginname) IN");
        queryForCMDetails.append(queryCriteria.toString());
        LOGGER.logBuilderFinest("Query to get the CM details : ", queryForCMDetails.toString());
        try (Statement stmt = connection.createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(queryForCMDetails.toString());) {
                processResultSetForCMDetails(rs, retList);
            }
        }

    }

    /**
     * To process the result set of CM extension and IP address details
     *
     * @param handleResultSet
     * @param retList
     * @throws SQLException
     */
    private void processResultSetForCMDetails(ResultSet handleResultSet, Map<String, Map<String, List<String>>> retList)
            throws SQLException {
        String uid;
        List<String> cmExtensionList;
        List<String> cmipAddressList1;
        List<String> cmipAddressList2;
        Map<String, List<String>> mapList;
        String extension;
        String ipaddress1;
        String ipaddress2;
        while (handleResultSet.next()) {
            cmExtensionList = new ArrayList<>();
            uid = handleResultSet.getString("loginName");
            LOGGER.logBuilderFiner("UID for which the CM details are available", uid);
            extension = handleResultSet.getString("cmExtension");
            ipaddress1 = handleResultSet.getString("ipaddress1");
            ipaddress2 = handleResultSet.getString("ipaddress2");
            LOGGER.logBuilderFiner("CM Extns", extension, " CM IP Address1 ", ipaddress1, " CM IP Address1", ipaddress2);

            if (!retList.containsKey(uid)) {
                mapList = new HashMap<>();
                retList.put(uid, mapList);
            } else {
                mapList = retList.get(uid);
            }
            // A null or empty extension is not stored, so it never overwrites an extension
            // recorded from an earlier row.
            if (!isStringNullOrEmpty(extension)) {
                cmExtensionList.add(extension);
                mapList.put("cmExtension", cmExtensionList);
            }
            if (!isStringNullOrEmpty(ipaddress1) || !isStringNullOrEmpty(ipaddress2)) {
                cmipAddressList1 = new ArrayList<>();
                cmipAddressList2 = new ArrayList<>();
                // Each address is checked on its own, so a row with only a second address fills
                // "secondaryCMAddress" and leaves any earlier "primaryCMAddress" in place.
                if (!isStringNullOrEmpty(ipaddress1)) {
                    cmipAddressList1.add(ipaddress1);
                    mapList.put("primaryCMAddress", cmipAddressList1);
                }
                if (!isStringNullOrEmpty(ipaddress2)) {
                    cmipAddressList2.add(ipaddress2);
                    mapList.put("secondaryCMAddress", cmipAddressList2);
                }
            }
        }
    }

    /**
     * Counts csuser rows, all of them when dateLong is 0, otherwise those updated at or after that
     * epoch-millisecond instant.
     */
    @Override
    public int getUserCount(final long dateLong) throws CommonDataStoreException {
        LOGGER.info("Starting to get number of users...............");
        LOGGER.logBuilderInfo("DATE::", dateLong);
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            if (dateLong != 0) {
                stmt = connection.prepareStatement("SELECT COUNT(*) FROM CSUSER where userupdatedatetime >= ? ");
                stmt.setTimestamp(1, new Timestamp(dateLong));
            } else {
                stmt = connection.prepareStatement("SELECT COUNT(*) FROM CSUSER");
            }
            LOGGER.logBuilderFiner("Query to get total number of users", stmt);
            rs = stmt.executeQuery();
            // COUNT(*) yields one row even for an empty table, so the warning and the fallback
            // return of 0 are reached only if the driver returns no row at all.
            if (rs.next()) {
                final int userCount = rs.getInt(1);
                LOGGER.logBuilderInfo("Number of users found: ", userCount);
                return userCount;
            }
            LOGGER.warn("No result found querying for user count - Will assume 0");
        } catch (final SQLException e) {
            LOGGER.logException(e);
            throw new CommonDataStoreException("Error acceessing the postgres database", e);
        } finally {
            closeAllResources(rs, stmt, connection);
        }
        return 0;
    }

    /**
     * Collects the csuser ids whose staging data or contact-update records changed at or after
     * date; a date of 0 returns every id found in both tables. The result is a HashSet, so an id
     * present in both tables appears once.
     */
    @Override
    public Set<Long> getCSUserIdListForUpdatedUsers(final long date) throws CommonDataStoreException {
        LOGGER.info("Starting to get number of updated users...............");
        LOGGER.logBuilderInfo("Date : ", date);
        final Set<Long> csUserIds = new HashSet<>();
        Connection connection = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            // Here the time columns are bound with setLong rather than a Timestamp, so date must
            // be in the same numeric form the two tables store, unlike the timestamp comparison in
            // getUserCount.
            if (date != 0) {
                stmt = connection.prepareStatement(
                        "SELECT DISTINCT CSUSER_ORIGINAL_ID FROM AADS_STAGING_DATA WHERE aads_staging_data_update_time >= ?");
                stmt2 = connection.prepareStatement(
                        "select distinct csuserid from aads_contact_update_user_info where aadsupdatetime >= ?");
                stmt.setLong(1, date);
                stmt2.setLong(1, date);
            } else {
                stmt = connection.prepareStatement("SELECT DISTINCT CSUSER_ORIGINAL_ID FROM AADS_STAGING_DATA");
                stmt2 = connection.prepareStatement("select distinct csuserid from aads_contact_update_user_info");
            }
            LOGGER.logBuilderFiner("Query to get the updated CsUserIds statement 1 : ", stmt);
            LOGGER.logBuilderFiner("Query to get the updated CsUserIds statement 2 : ", stmt2);
            // The first query's rows are read completely before the second statement runs; both
            // feed the same set.
            rs = stmt.executeQuery();
            while (rs.next()) {
                csUserIds.add(rs.getLong(1));
            }
            rs2 = stmt2.executeQuery();
            while (rs2.next()) {
                csUserIds.add(rs2.getLong(1));
            }

        } catch (final SQLException e) {
            LOGGER.logException(e);
            throw new CommonDataStoreException("Error acceessing the postgres database", e);
        } finally {
            closeAllResources(rs, stmt, connection);
            closeAllResources(rs2, stmt2, connection);
        }
        return csUserIds;
    }

    /**
     * Full read path with a borrowed connection per step: fetch staging objects without a limit,
     * build one IN list of their login names, add CM and SM details into one shared map, then
     * attach those details as handles. An empty staging result skips the detail queries.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRData(final String queryCondition) throws CommonDataStoreException {
        final List<SMGRDataObject> smgrDataObjectList = retrieveSMGRData(queryCondition, 0, 0);
        LOGGER.logBuilderFinest("SMGR Data object fetched", smgrDataObjectList);
        if (!isCollectionNullOrEmpty(smgrDataObjectList)) {
            final StringBuilder queryCriteria = new StringBuilder();
            queryCriteria.append(" (");
            // Each login name is lowercased, passed through escapePostgresCharacters and quoted,
            // so logins "Alice" and "bob" produce " ('alice','bob',". A null name goes in
            // unchanged, and StringBuilder appends a null String as the four letters null.
            smgrDataObjectList.stream().forEach(smgrObject -> {
                queryCriteria.append("'");
                queryCriteria.append(isStringNullOrEmpty(smgrObject.getSmgrLoginName()) ? smgrObject.getSmgrLoginName()
                        : escapePostgresCharacters(smgrObject.getSmgrLoginName().toLowerCase()));
                queryCriteria.append("',");
            });
            // Replaces the last character, the trailing comma, with the closing parenthesis,
            // giving " ('alice','bob')". The list is known to be non-empty here, so there is
            // always a comma to replace.
            queryCriteria.replace(queryCriteria.length() - 1, queryCriteria.length(), ")");
            final Map<String, Map<String, List<String>>> retList = new HashMap<>();
            try {
                // Both calls write into the same retList, the CM step under its CM keys and the SM
                // step under its SM keys and "csuserid", so neither overwrites the other's
                // entries.
                retrieveCMDetails(retList, queryCriteria);
                retrieveSMDetails(retList, queryCriteria);
            } catch (final SQLException e) {
                throw new CommonDataStoreException("Failed to get the CM/SM Details", e);
            }
            populateSmgrDataObject(smgrDataObjectList, retList);
        }

        return smgrDataObjectList;
    }

    /**
     * Runs retrieveSMGRData and then adds conference details from mmcscommprofile to each returned
     * object. Login names are lowercased into a set for the IN list built by formLoginNameQuery.
     * Matching back to objects compares names ignoring case.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRDataWithConferenceDetails(String queryCondition)
            throws CommonDataStoreException {
        List<SMGRDataObject> smgrDataList = retrieveSMGRData(queryCondition);
        LOGGER.logBuilderFinest("retrieveSMGRDataWithConferenceDetails : retrieved data : ", smgrDataList);
        if (isCollectionNotNullOrEmpty(smgrDataList)) {
            // A HashSet drops names that differ only in case, so each login appears once in the IN
            // list.
            Set<String> smgrLoginNames = new HashSet<>();
            for (SMGRDataObject smgrObject : smgrDataList) {
                if (!isStringNullOrEmpty(smgrObject.getSmgrLoginName())) {
                    smgrLoginNames.add(smgrObject.getSmgrLoginName().toLowerCase());
                }
            }
            if (isCollectionNotNullOrEmpty(smgrLoginNames)) {
                ResultSet rs = null;
                Statement stmt = null;
                Connection connection = null;
                try {
                    connection = ConnectionPoolImpl.getInstance().getConnection();
                    stmt = connection.createStatement();
                    String queryCriteria = formLoginNameQuery(new ArrayList<String>(smgrLoginNames));
                    final StringBuilder queryForConferenceDetails = new StringBuilder();
                    queryForConferenceDetails.append(
                            "select loginname as loginName, securitycode, moderatorpin, eventconfcode, location from mmcscommprofile where LOWER (loginname) in ")
                            .append(queryCriteria);
                    LOGGER.logBuilderFinest(
                            "DrsDAOImpl : retrieveSMGRDataWithConferenceDetails: query : ",
                            queryForConferenceDetails.toString());
                    rs = stmt.executeQuery(queryForConferenceDetails.toString());
                    List<ConferenceDetails> conferenceDetailsList = new ArrayList<>();
                    ConferenceDetails conferenceDetails = null;
                    // Every conference row becomes its own ConferenceDetails, so a user with
                    // several mmcscommprofile rows gets several entries.
                    while (rs.next()) {
                        conferenceDetails = new ConferenceDetails();
                        conferenceDetails.setBridge(rs.getString("location"));
                        conferenceDetails.setEventConfCode(rs.getString("eventconfcode"));
                        conferenceDetails.setModeratorPin(rs.getString("moderatorpin"));
                        conferenceDetails.setSecurityCode(rs.getString("securitycode"));
                        conferenceDetails.setLoginName(rs.getString("loginName"));
                        conferenceDetailsList.add(conferenceDetails);
                    }
                    List<ConferenceDetails> conferenceDetailsInSMGR = null;
                    // Compares every object with every conference row, so 3 objects and 5 rows
                    // mean 15 comparisons; both names must be non-empty and equal ignoring case.
                    for (SMGRDataObject smgrDataObject : smgrDataList) {
                        conferenceDetailsInSMGR = null;
                        for (ConferenceDetails conferenceDetails2 : conferenceDetailsList) {
                            if (!isAnyStringsNullOrEmpty(smgrDataObject.getSmgrLoginName(),
                                            conferenceDetails2.getLoginName())
                                    && smgrDataObject.getSmgrLoginName()
                                            .equalsIgnoreCase(conferenceDetails2.getLoginName())) {
                                if (null == conferenceDetailsInSMGR) {
                                    conferenceDetailsInSMGR = new ArrayList<>();
                                }
                                conferenceDetailsInSMGR.add(conferenceDetails2);

                            }
                        }
                        LOGGER.logBuilderFinest(
                                "DrsDAOImpl : retrieveSMGRDataWithConferenceDetails: conferenceDetailsInSMGR : ",
                                conferenceDetailsInSMGR);
                        // Objects with no matching row receive null rather than an empty list, so
                        // callers must check for null.
                        smgrDataObject.setConferenceDetails(conferenceDetailsInSMGR);
                    }
                } catch (final SQLException e) {
                    LOGGER.logException(e, "Unable to fetch user details from SMGR....");
                    throw new CommonDataStoreException("Error acceessing the postgres database", e);
                } finally {
                    closeAllResources(rs, stmt, connection);
                }
            }
        }
        LOGGER.logBuilderFinest("retrieveSMGRDataWithConferenceDetails : returning data : ", smgrDataList);
        return smgrDataList;
    }

    /**
     * Converts the credential map and the CM/SM map into SMGRHandleData entries on each object,
     * all with an empty second argument. Each retList value holds one element, so only the first
     * element is used. With {"cmExtension":["1001"],"primarySMAddress":["host-a"]} for alice, the
     * object gains handles cmExtension, primarySMAddress and uid.
     */
    private void populateSmgrDataObject(List<SMGRDataObject> smgrDataObjectList,
            Map<String, Map<String, List<String>>> retList) {
        LOGGER.logBuilderFinest("RETURN LIST BEFORE  ", retList);
        smgrDataObjectList.stream().forEach(object -> {
            // Credentials are added first, so their handles precede the CM/SM handles in the
            // object's handle list.
            if (!isMapNullOrEmpty(object.getCredentialMap())) {
                object.getCredentialMap().forEach((key, value) -> {
                    object.addHandle(new SMGRHandleData(key, "", value));
                });
            }
            final String uid = object.getSmgrLoginName();
            LOGGER.logBuilderFinest("UID  ", uid);
            // The lookup uses the staging login name exactly as stored, while the map keys are the
            // csuser login names returned by the CM and SM queries.
            if (retList.containsKey(uid)) {
                final Map<String, List<String>> handles = retList.get(uid);
                LOGGER.logBuilderFinest("HANDLES MAP ", handles);
                // Writing "uid" into the shared inner map means the login name itself is added as
                // a handle alongside the CM and SM values.
                handles.put("uid", Arrays.asList(uid));
                if (!isMapNullOrEmpty(handles)) {
                    handles.forEach((key, value) -> {
                        LOGGER.logBuilderFinest("VALUE SETTING AD HANDLE  ", value.get(0), " Key is ", key);
                        object.addHandle(new SMGRHandleData(key, "", value.get(0)));
                    });
                }
            }
        });
        LOGGER.logBuilderFinest("RETURN LIST AFTER  ", retList);

    }

    /**
     * Returns the status column of the first row of AADS_SYNC_STATUS, or null when the table is
     * empty, using a borrowed connection that is released in finally.
     */
    @Override
    public String findCurrentDRSStatus() throws CommonDataStoreException {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery("SELECT status FROM public.AADS_SYNC_STATUS");
            if (!rs.next()) {
                return null;
            }
            final String status = rs.getString("status");
            LOGGER.info(" Current sync status is   " + status);
            return status;
        } catch (final SQLException e) {
            throw new CommonDataStoreException("Error while reading AADS drs sync status ", e);
        } finally {
            closeSafely(rs);
            closeSafely(stmt);
            if (connection != null) {
                ConnectionPoolImpl.getInstance().releaseConnection(connection);
            }
        }
    }

    /**
     * Same read as the pooled variant, but the finally block hands the caller's connection back to
     * the pool, so the caller must not use that connection after this returns.
     */
    @Override
    public String findCurrentDRSStatus(Connection connection) throws CommonDataStoreException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery("SELECT status FROM public.AADS_SYNC_STATUS");
            if (!rs.next()) {
                return null;
            }
            final String status = rs.getString("status");
            LOGGER.info(" Current sync status is   " + status);
            return status;
        } catch (final SQLException e) {
            throw new CommonDataStoreException("Error while reading AADS drs sync status ", e);
        } finally {
            closeSafely(rs);
            closeSafely(stmt);
            if (connection != null) {
                ConnectionPoolImpl.getInstance().releaseConnection(connection);
            }
        }
    }

    /**
     * Maps each csuser id to the ASM instances reached through its default SIP comm profile's
     * community, using one borrowed connection. An empty id list runs no query and returns an
     * empty map. A user with several community assignments gets several AsmInstance entries.
     */
    @Override
    public Map<Long, List<AsmInstance>> findAsmInstances(final List<Long> csuserIdList)
            throws CommonDataStoreException {
        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        final Map<Long, List<AsmInstance>> asmInstanceIdMap = new HashMap<>();

        // One Statement is reused for every partition; each executeQuery runs only after the
        // previous result set has been closed by its try-with-resources.
        try (Statement stmt = connection.createStatement();) {

            // With 600 ids this loop runs three queries of 250, 250 and 100 ids each.
            for (final List<Long> partition : Iterables.partition(csuserIdList, PARTITION_SIZE)) {

                // Copying the slice into a set drops repeated ids inside that slice before they
                // reach the IN clause.
                final Set<Long> set = new HashSet<>(partition);
                final StringBuilder query = new StringBuilder();
                query.append(
                        "select asminstance_id,csuser.id,asminstance.managementaccesspointhostname from asmusercommunityassign, ")
                        .append("csuser,cscommprofile,asmcommprofile,asminstance  where asmusercommunityassign.asmusercommunity_id = ")
                        .append("asmcommprofile .usercommunity_id  and  asmcommprofile.id = cscommprofile.id ")
                        .append("and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid  and asmusercommunityassign.asminstance_id = asminstance.id ")
                        .append("and cscommprofile.commprofiletype='SIP'")
                        .append("and csuser.id IN ").append(createInClause(set));

                LOGGER.logBuilderFine("Creating the querty for user ids, Query is ", query);

                try (ResultSet resultSet = stmt.executeQuery(query.toString())) {

                    while (resultSet.next()) {
                        final long asminstanceid = resultSet.getInt("asminstance_id");
                        final long userId = resultSet.getInt("id");
                        final String mgmtAccessPointHostName = resultSet.getString("managementaccesspointhostname");
                        // The third constructor argument is an empty string here, since this query
                        // selects no SM address.
                        final AsmInstance asmInstance = new AsmInstance(asminstanceid, mgmtAccessPointHostName, "");
                        LOGGER.logBuilderFinest("Fetched the asminstance id for csuser id  ", userId,
                                " asminstance is ", asmInstance);

                        // computeIfAbsent creates the list on the first row for a user and appends
                        // later rows, so every user maps to a non-empty list.
                        asmInstanceIdMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(asmInstance);
                    }
                    stmt.cancel();
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);

            LOGGER.logException(exception, "Error finding asm instance Ids");
            throw exception;
        } finally {
            // Releases the borrowed connection even when a partition query failed part way through
            // the loop.
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        return asmInstanceIdMap;
    }

    /**
     * Same partitioned lookup as above on the caller's connection; the connection is left open for
     * the caller, only the Statement is closed.
     */
    @Override
    public Map<Long, List<AsmInstance>> findAsmInstances(final List<Long> csuserIdList, Connection connection)
            throws CommonDataStoreException {
        final Map<Long, List<AsmInstance>> asmInstanceIdMap = new HashMap<>();

        try (Statement stmt = connection.createStatement();) {

            for (final List<Long> partition : Iterables.partition(csuserIdList, PARTITION_SIZE)) {

                final Set<Long> set = new HashSet<>(partition);
                final StringBuilder query = new StringBuilder();
                query.append(
                        "select asminstance_id,csuser.id,asminstance.managementaccesspointhostname from asmusercommunityassign, ")
                        .append("csuser,cscommprofile,asmcommprofile,asminstance  where asmusercommunityassign.asmusercommunity_id = ")
                        .append("asmcommprofile .usercommunity_id  and  asmcommprofile.id = cscommprofile.id ")
                        .append("and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid  and asmusercommunityassign.asminstance_id = asminstance.id ")
                        .append("and cscommprofile.commprofiletype='SIP'")
                        .append("and csuser.id IN ").append(createInClause(set));

                LOGGER.logBuilderFine("Creating the querty for user ids, Query is ", query);

                try (ResultSet resultSet = stmt.executeQuery(query.toString())) {

                    while (resultSet.next()) {
                        final long asminstanceid = resultSet.getInt("asminstance_id");
                        final long userId = resultSet.getInt("id");
                        final String mgmtAccessPointHostName = resultSet.getString("managementaccesspointhostname");
                        final AsmInstance asmInstance = new AsmInstance(asminstanceid, mgmtAccessPointHostName, "");
                        LOGGER.logBuilderFinest("Fetched the asminstance id for csuser id  ", userId,
                                " asminstance is ", asmInstance);

                        asmInstanceIdMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(asmInstance);
                    }
                    stmt.cancel();
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error finding asm instance Ids");
            throw exception;
        }
        return asmInstanceIdMap;
    }

    /**
     * Renders a set of ids as an SQL list; {3,7,9} becomes "( 3,7,9 ) ". The counter compares with
     * the set size to put commas between items but not after the last. The callers only pass
     * slices from Iterables.partition, which are never empty.
     */
    private String createInClause(final Set<Long> userSet) {
        final StringBuilder inClause = new StringBuilder();
        LOGGER.info("Size of the dataset for process " + userSet.size());
        inClause.append("( ");
        int index = 0;
        for (final Long loginname : userSet) {
            index++;
            inClause.append(loginname);
            if (index != userSet.size()) {
                inClause.append(",");
            }
        }
        inClause.append(" ) ");
        return inClause.toString();
    }

    /**
     * Quotes each string after passing it through escapePostgresCharacters and joins them, so
     * {"a","b"} becomes " ('a','b')"; an empty set yields " ()". Iteration order of the set
     * decides the order in the list.
     */
    private String createInClauseForString(final Set<String> userEmails) {
        LOGGER.finest("Size of the dataset for process " + userEmails.size());
        return userEmails.stream().map(s -> {
            return "\'" + escapePostgresCharacters(s) + "\'";
        }).collect(Collectors.joining(",", " (", ")"));
    }

    /**
     * Returns the largest aads_staging_data_update_time, or 0 when the table is empty.
     */
    @Override
    public long getLatestUpdatedTime() throws CommonDataStoreException {
        Connection connection = null;
        long lastTime = 0;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            final String query = "select max(aads_staging_data_update_time) as updated_time from aads_staging_data ";
            rs = stmt.executeQuery(query);
            // MAX over an empty table returns one row holding NULL, and getLong maps that NULL to
            // 0, which is the value returned.
            while (rs.next()) {
                lastTime = rs.getLong("updated_time");
            }

        } catch (final SQLException e) {
            LOGGER.logException(e, "SQL exception occured in DRSDAOImpl.");
            throw new CommonDataStoreException(e);
        } finally {
            closeSafely(rs);
            closeSafely(stmt);
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }

        return lastTime;
    }

    /**
     * Gathers staging changes made between lastTimeRun and latestTime and, for those users, the SM
     * and CM addresses on one Statement. Handles are registered against the login name as they are
     * read. SM and CM addresses are cleared for users flagged deleted. When no staging row falls
     * in the window, a new empty UpdatedContactData is returned before the address queries run.
     */
    @Override
    public UpdatedContactData getAADSContactEventData(final long lastTimeRun, final long latestTime)
            throws CommonDataStoreException {
        LOGGER.logBuilderInfo("DRS DAO getAADSContactEventData called");

        final UpdatedContactData updatedContactData = new UpdatedContactData();

        final StringBuilder stringOfCSUserIDName = new StringBuilder();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            // Both bounds are inclusive, so a row stamped exactly lastTimeRun or exactly
            // latestTime is picked up; the values are written into the SQL as plain numbers.
            final String queryToGetUserAfterLastTime = "select distinct(loginname), csuser_original_id, handlejson, isdeleted from aads_staging_data where aads_staging_data_update_time >= "
                    + String.valueOf(lastTimeRun) + " and aads_staging_data_update_time <= "
                    + String.valueOf(latestTime);

            rs = stmt.executeQuery(queryToGetUserAfterLastTime);

            while (rs.next()) {
                final AADSContactData aadsNewContact = new AADSContactData();
                final String loginName = rs.getString("loginName");
                final String handles = rs.getString("handlejson");
                final long csUserId = rs.getLong("csuser_original_id");
                final boolean isDeleted = rs.getBoolean("isdeleted");
                // Starts empty so that a handlejson parse failure leaves the user with no handles
                // registered, while the user itself is still recorded below.
                List<SMGRHandleData> listOfSMGRHandleData = new ArrayList<>();
                try {
                    listOfSMGRHandleData = DRSPojoMapper.fromJson(handles,
                            new TypeReference<List<SMGRHandleData>>() {
                            });
                    LOGGER.logBuilderFinest("list of smgr handle data : ", listOfSMGRHandleData);
                } catch (final IOException e) {
                    LOGGER.logBuilderError("IO Exception while converting json objects", e);
                }
                aadsNewContact.setLoginname(loginName);
                aadsNewContact.setCsUserId(csUserId);
                aadsNewContact.setDeleted(isDeleted);
                // Every handle value is registered against its login name, and sip handles with
                // subtype e164 are also registered by the part before '@'; "1234@x" maps both
                // "1234@x" and "1234".
                for (final SMGRHandleData smgrhandleData : listOfSMGRHandleData) {
                    final String handleValue = smgrhandleData.getValue();
                    final String handleType = smgrhandleData.getHandleType();
                    final String handleSubType = smgrhandleData.getHandleSubType();
                    if (!isAnyStringsNullOrEmpty(handleValue, handleType, handleSubType)
                            && handleType.equals("sip") && handleSubType.equals("e164")) {
                        final String[] handleValWithoutDomainName = handleValue.split("@");
                        updatedContactData.addHandle(handleValWithoutDomainName[0]);
                        updatedContactData.setMapHandleToLoginName(handleValWithoutDomainName[0], loginName);
                        LOGGER.logBuilderFinest("for handle updation without at", handleValWithoutDomainName[0]);
                    }
                    updatedContactData.addHandle(handleValue);
                    updatedContactData.setMapHandleToLoginName(handleValue, loginName);
                }
                LOGGER.logBuilderFinest("Login name ", loginName, " and list of handles ", listOfSMGRHandleData);
                updatedContactData.setLoginNameAADSContactData(loginName, aadsNewContact);
                // Builds the quoted, lowercased login list for the address queries; a null or
                // empty name is appended as is.
                stringOfCSUserIDName.append("'");
                stringOfCSUserIDName.append(isStringNullOrEmpty(loginName) ? loginName
                        : escapePostgresCharacters(loginName.toLowerCase()));
                stringOfCSUserIDName.append("'");
                stringOfCSUserIDName.append(",");
            }
            // StringUtils.strip removes commas from both ends, so "'a','b'," becomes "'a','b'".
            final String listOfLoginNameWithLastCommaRemoved =
                    StringUtils.strip(stringOfCSUserIDName.toString(), ",");
            if (isStringNullOrEmpty(listOfLoginNameWithLastCommaRemoved)) {
                LOGGER.logBuilderInfo("All AADS contacts SM and CM ip are already up to date!");
                return new UpdatedContactData();
            }
            final String loginNameList = "(" + listOfLoginNameWithLastCommaRemoved + ")";
            LOGGER.logBuilderFinest("AADS contacts last updated loginname ", loginNameList);
            LOGGER.logBuilderFinest("AADS contacts last updated loginname list lenght is ", loginNameList.length());

            // Re-executing the same Statement closes its previous result set, so rs can be
            // reassigned without an explicit close of the staging result.
            rs = stmt.executeQuery(
                    "select csuser.loginName , csuser.id as csuserid, sipentity.fqdnoripaddr, asmusercommunityassign.priorityorder from csuser "
                            + "LEFT  JOIN cscommprofile ON cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid "
                            + "LEFT  JOIN asmcommprofile ON asmcommprofile.id = cscommprofile.id "
                            + "LEFT  JOIN asmusercommunity ON asmusercommunity.id=asmcommprofile.usercommunity_id "
                            + "LEFT  JOIN asmusercommunityassign ON  asmusercommunityassign.asmusercommunity_id = asmusercommunity.id "
                            + "LEFT  JOIN asminstance ON asminstance.id = asmusercommunityassign.asminstance_id "
                            + "LEFT  JOIN sipentity ON sipentity.id = asminstance.sipentity_id "
                            + "WHERE LOWER(csuser.loginName) IN " + loginNameList);

            while (rs.next()) {
                final String loginName = rs.getString("loginName");
                final AADSContactData aadsContactDataForSMGRLoginName =
                        updatedContactData.getMapLoginNameAADSContactData().get(loginName);
                // The AADSContactData is looked up by the csuser login name as returned here,
                // which must equal the staging login name stored above.
                if (!aadsContactDataForSMGRLoginName.isDeleted()) {
                    final String smIpAddress = rs.getString("fqdnoripaddr");
                    final int priorityOrder = rs.getInt("priorityorder");
                    // A null address is ignored. An address whose priority matches
                    // SM1_PRIORITYORDER becomes primary, and any other priority, including the
                    // NULL-mapped 0, becomes secondary, unlike processSMIPs, which drops unknown
                    // priorities.
                    if (smIpAddress != null && priorityOrder == DAOConstants.SM1_PRIORITYORDER) {
                        aadsContactDataForSMGRLoginName.setPrimarySMAddress(smIpAddress);
                    } else if (smIpAddress != null) {
                        aadsContactDataForSMGRLoginName.setSecondarySMAddress(smIpAddress);
                    }
                    LOGGER.logBuilderFinest("AADS contact setting for loginname", loginName, " sm ip addresses ",
                            smIpAddress, " priority", priorityOrder);
                } else {
                    LOGGER.logBuilderInfo(
                            "Nulling the SM address for the user as its deleted on SMGR with loginname ", loginName);
                    aadsContactDataForSMGRLoginName.setPrimarySMAddress(null);
                    aadsContactDataForSMGRLoginName.setSecondarySMAddress(null);
                }
            }
            // Executing this third query on the same Statement closes the SM result set in turn.
            rs = stmt.executeQuery(" select csuser.loginName,extension as cmExtension,ipt_cm_conn.ipaddress1,ipt_cm_conn.ipaddress2 from ipt_extension,"
                    + "ipt_cm_conn,ipt_station,cmcommprofile,cscommprofile,csuser "
                    + " where ipt_extension.id = ipt_station.extension_id"
                    + " and ipt_station.id = cmcommprofile.station_id"
                    + " and cmcommprofile.id = cscommprofile.id"
                    + " and cscommprofile.commprofiletype = 'CM'"
                    + " and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid"
                    + " and ipt_cm_conn.cm_id = ipt_extension.cm_id "
                    + " and LOWER(csuser.loginname) IN" + loginNameList);

            while (rs.next()) {
                final String loginName = rs.getString("loginName");
                final AADSContactData aadsContactDataForSMGRLoginName =
                        updatedContactData.getMapLoginNameAADSContactData().get(loginName);
                if (!aadsContactDataForSMGRLoginName.isDeleted()) {
                    final String cmIPAddress1 = rs.getString("ipaddress1");
                    final String cmIPAddress2 = rs.getString("ipaddress2");
                    // CM addresses are copied as read, so a NULL column sets a null address rather
                    // than keeping a previous value.
                    aadsContactDataForSMGRLoginName.setPrimaryCMAddress(cmIPAddress1);
                    aadsContactDataForSMGRLoginName.setSecondaryCMAddress(cmIPAddress2);
                    LOGGER.logBuilderFinest("AADS contact setting for loginname", loginName, " cm ip addresses ",
                            cmIPAddress1, " ", cmIPAddress2);
                } else {
                    LOGGER.logBuilderInfo(
                            "Nulling the CM address for the user as its deleted on SMGR with loginname ", loginName);
                    aadsContactDataForSMGRLoginName.setPrimaryCMAddress(null);
                    aadsContactDataForSMGRLoginName.setSecondaryCMAddress(null);
                }
            }
        } catch (final SQLException e) {
            LOGGER.logException(e, "SQL exception occured in DRSDAOImpl.");
            throw new CommonDataStoreException(e);
        } finally {
            closeSafely(rs);
            closeSafely(stmt);
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        LOGGER.logBuilderFinest("Returning map of size ",
                updatedContactData.getMapLoginNameAADSContactData().size());
        return updatedContactData;
    }

    /**
     * Looks up the ASM instance whose application system runs on either of the first two addresses
     * in aadsAddresses, filtered to one application-system type by its display key. The list must
     * hold at least two entries, or get(1) throws IndexOutOfBoundsException. Returns null when
     * nothing matches.
     */
    @Override
    public AsmInstance findAsmDetailsForAADS(final List<String> aadsAddresses) throws CommonDataStoreException {

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();

        try (PreparedStatement pstmt = connection.prepareStatement(
                "select  rts_host.address as AADSAddress,  managementaccesspointhostname,sipentity.fqdnoripaddr  as SMAssedIpAddress  from rts_applicationsystemtype,rts_applicationsystem,asminstance,rts_host,sipentity "
                        + " where rts_applicationsystem.host_id = rts_host.id and asminstance.sipentity_id = sipentity.id and asminstance.aads_applicationsystem_id = rts_applicationsystem.id and "
                        + "  rts_applicationsystem.appsystemtypeid = rts_applicationsystemtype.id and "
                        + " rts_applicationsystemtype.displaykey = 'Jaltatia Aura Device Services' and (rts_host.address = ? or rts_host.address = ?) ");) {

            // This builder repeats the prepared SQL only so the text can be logged; it is never
            // executed.
            final StringBuilder query = new StringBuilder();
            query.append(
                    "select  rts_host.address as AADSAddress,  managementaccesspointhostname,sipentity.fqdnoripaddr  as SMAssedIpAddress  from rts_applicationsystemtype,rts_applicationsystem,asminstance,rts_host,sipentity ")
                    .append(" where rts_applicationsystem.host_id = rts_host.id and asminstance.sipentity_id = sipentity.id and asminstance.aads_applicationsystem_id = rts_applicationsystem.id and ")
                    .append("  rts_applicationsystem.appsystemtypeid = rts_applicationsystemtype.id and ")
                    .append(" rts_applicationsystemtype.displaykey = 'Jaltatia Aura Device Services' and (rts_host.address = ? or rts_host.address = ?) ");

            LOGGER.logBuilderFine("Creating the querty for user ids, Query is ", query, " for aads addressess ",
                    aadsAddresses);

            pstmt.setString(1, aadsAddresses.get(0));
            pstmt.setString(2, aadsAddresses.get(1));
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Returns on the first row, so with several matches the database's row order
                // decides which one is used.
                while (resultSet.next()) {
                    final String smAssetIp = resultSet.getString("smassedipaddress");
                    final String mgmtAccessPointHostName = resultSet.getString("managementaccesspointhostname");
                    // The instance id slot gets -1L because this query selects no instance id,
                    // only the management host name and the SM address.
                    final AsmInstance asmInstance = new AsmInstance(-1L, mgmtAccessPointHostName, smAssetIp);
                    LOGGER.logBuilderFinest("Fetched the asminstance details for aads id  ", aadsAddresses,
                            " asminstance is ", asmInstance);

                    return asmInstance;
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error finding asm instance Ids");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        return null;
    }

    /**
     * Runs "SELECT 1" on a borrowed connection and returns true when it succeeds. A failing query
     * is thrown as CommonDataStoreException rather than reported as false, so the method never
     * returns false.
     */
    @Override
    public boolean checkIfProstgresIsUp() throws CommonDataStoreException {

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();

        try (Statement stmt = connection.createStatement();) {
            // query db
            try (ResultSet resultSet = stmt.executeQuery("SELECT 1")) {
                // no operation, if no errors it means postsgres is UP
            }
            return true;

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error finding asm instance Ids");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * Loads every row of AADS_USER_COMMUNITY_DETAILS and groups them by csuser id as KeySpaceInfo
     * objects, each list sorted by KeySpaceInfo's own ordering. The SM id columns hold JSON arrays
     * of strings. A parse IOException propagates to the caller after the connection is released.
     */
    @Override
    public Map<Long, List<KeySpaceInfo>> findUserCommunityInfo() throws CommonDataStoreException, IOException {

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();

        final Map<Long, List<KeySpaceInfo>> communityDetailsMap = new HashMap<>();

        try (Statement stmt = connection.createStatement();) {
            // Sorting by CUSERID in SQL keeps each user's rows together as read; the per-user
            // order is fixed afterwards by the sort below.
            try (ResultSet resultSet = stmt.executeQuery("SELECT * FROM AADS_USER_COMMUNITY_DETAILS ORDER BY CUSERID")) {
                while (resultSet.next()) {
                    final Long csuserid = resultSet.getLong("cuserid");
                    final String oldSmIds = resultSet.getString("oldcommmunity_smids");
                    final String newSmIds = resultSet.getString("newcommunity_smids");
                    final Long timestamp = resultSet.getLong("timestamp");
                    final Long id = resultSet.getLong("id");

                    // An empty column gives an empty list; otherwise the JSON array is read as a
                    // list of strings and each is parsed with Long.valueOf, so '["4","9"]' becomes
                    // [4, 9].
                    final List<Long> oldSMIdsList = oldSmIds.isEmpty() ? Collections.emptyList() :
                            ((List<String>) DRSPojoMapper.fromJson(oldSmIds, List.class))
                                    .stream()
                                    .map(Long::valueOf)
                                    .collect(Collectors.toList());

                    final List<Long> newSMIdsList = newSmIds.isEmpty() ? Collections.emptyList() :
                            ((List<String>) DRSPojoMapper.fromJson(newSmIds, List.class))
                                    .stream()
                                    .map(Long::valueOf)
                                    .collect(Collectors.toList());

                    LOGGER.logBuilderFinest("Changes for user id   ", csuserid, " old asm instance ids ", oldSmIds,
                            " new asm instance ids ", newSmIds);

                    final KeySpaceInfo keySpaceInfo =
                            new KeySpaceInfo(id, csuserid, oldSMIdsList, newSMIdsList, timestamp);
                    communityDetailsMap.computeIfAbsent(csuserid, k -> new ArrayList<>()).add(keySpaceInfo);
                }

            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error finding user community changes Ids");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }

        // Sorting happens after the connection has been released, so it costs no pooled connection
        // time.
        communityDetailsMap.values().forEach(value -> Collections.sort(value));

        LOGGER.logBuilderFine("Size of user community changes  ", communityDetailsMap.size());
        return communityDetailsMap;
    }

    /**
     * Deletes community-change rows by their id in slices of PARTITION_SIZE, one DELETE per slice
     * on a fresh Statement. An empty id list issues no statement.
     */
    @Override
    public void deleteUserCommunities(final List<Long> uniqueIds) throws CommonDataStoreException, IOException {

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();

        try {
            // With 300 ids this loop issues two DELETE statements, for 250 and 50 ids, and a
            // failure in a later slice does not undo the DELETE statements already executed.
            for (final List<Long> partition : Iterables.partition(uniqueIds, PARTITION_SIZE)) {

                try (Statement stmt = connection.createStatement();) {
                    final Set<Long> set = new HashSet<>(partition);
                    final StringBuilder query = new StringBuilder();
                    query.append("DELETE FROM AADS_USER_COMMUNITY_DETAILS WHERE id IN ").append(createInClause(set));

                    LOGGER.logBuilderFine("Creating delete query for  user community change records, Query is ", query);

                    stmt.execute(query.toString());

                }
            }

        }

        catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error in deleting user community records");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }

    }

    /**
     * Tells whether any community-change row exists for csuserId.
     */
    @Override
    public boolean isUserCommunityChanged(final long csuserId) throws CommonDataStoreException {

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        boolean isUserMoved = false;
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT EXISTS (SELECT 1 FROM AADS_USER_COMMUNITY_DETAILS WHERE CUSERID = ? LIMIT 1)");) {

            final StringBuilder query =
                    new StringBuilder("SELECT EXISTS (SELECT 1 FROM AADS_USER_COMMUNITY_DETAILS WHERE CUSERID = ? LIMIT 1)");
            LOGGER.logBuilderFine("Creating query to check if user community movement has happend  ", query, " for csuser",
                    csuserId);

            pstmt.setLong(1, csuserId);
            try (ResultSet resultSet = pstmt.executeQuery();) {
                // SELECT EXISTS always yields exactly one boolean row, so the else branch and the
                // final false are reached only if the driver returns no row.
                if (resultSet.next()) {
                    isUserMoved = resultSet.getBoolean(1);
                    LOGGER.logBuilderInfo(" IsUserMoved :-", isUserMoved);
                    return isUserMoved;
                } else {
                    LOGGER.logBuilderInfo(
                            " No result fetched from the query execution for user community movement check");
                }
            }
            return false;

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error checking during isUserCommunityChanged");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * Returns the status text and update time from the first row of AADS_DRS_HEALTH_STATUS, or
     * null when the table is empty.
     */
    @Override
    public DrsStatus findDrsHealth() throws CommonDataStoreException {
        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet resultSet = stmt
                    .executeQuery("SELECT health_status,healthupdatetime FROM AADS_DRS_HEALTH_STATUS")) {
                if (resultSet.next()) {
                    LOGGER.logBuilderInfo("Getting the health status ...");
                    final String healthStatusText = resultSet.getString(1);
                    final long healthupdatetime = resultSet.getLong(2);
                    return new DrsStatus(healthStatusText, healthupdatetime);
                }

            }
        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "DRS health status", e);
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        return null;
    }

    /**
     * Resolves a login name from a contact address: first by an exact match in the users' private
     * contact addresses, then, if that finds nothing, by handle through
     * getSMGRLoginNameUsingHandle. Each stage borrows and releases its own connection.
     */
    @Override
    public String getSMGRLoginName(String address) throws CommonDataStoreException {

        String smgrloginName = null;

        LOGGER.logBuilderFinest("getSMGRLoginName using  address : ", address);
        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "select usr.loginname from cscontactaddress as addr, csprivatecontactinfo as priv, csuser as usr where usr.id = priv.csuserid and priv.id = addr.csprivatecontactinfoid and addr.address = ?");) {

            final StringBuilder query = new StringBuilder(
                    "select usr.loginname from cscontactaddress as addr, csprivatecontactinfo as priv, csuser as usr where usr.id = priv.csuserid and priv.id = addr.csprivatecontactinfoid and addr.address = ?");

            // The address is compared exactly, so case differences between stored and passed
            // addresses prevent a match in this first stage.
            pstmt.setString(1, address);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                if (resultSet.next()) {
                    smgrloginName = resultSet.getString(1);
                    LOGGER.logBuilderInfo(" smgrloginName  :-", smgrloginName);
                } else {
                    LOGGER.logBuilderInfo(" No result fetched from the query execution ", query, " address passed :", address);
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Could not get SMGR LOGIN NAME", e);
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }

        // The first connection is already back in the pool before the fallback borrows another, so
        // the two stages never hold two pooled connections at once.
        if (isStringNullOrEmpty(smgrloginName)) {
            smgrloginName = getSMGRLoginNameUsingHandle(address);
        } else {
            LOGGER.logBuilderFinest("smgrlogin name fetched in first query:", smgrloginName);
        }
        return smgrloginName;

    }

    /**
     * Finds a login name whose default profile set holds a handle equal to the whole address, or
     * equal to the part before '@' with a domain that matches the part after it ignoring case. The
     * first row wins.
     */
    private String getSMGRLoginNameUsingHandle(String address) throws CommonDataStoreException {
        LOGGER.logBuilderFinest("getSMGRLoginNameUsingHandle using  address : ", address);
        String smgrloginName = null;
        String handleValue = "";
        String domain = "";
        if (StringUtils.contains(address, "@")) {
            handleValue = StringUtils.substringBefore(address, "@");
            domain = StringUtils.substringAfter(address, "@");
        }

        final Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "select usr.loginname from csuser as usr, cshandle as hnd, csdomain as dom where (usr.defaultcommprofilesetid =hnd.cscommprofilesetid AND hnd.csdomainid = dom.id AND ((hnd.handle = ?) OR (hnd.handle = ? AND LOWER(dom.domainname)= LOWER(?))))");) {

            final StringBuilder query = new StringBuilder(
                    "select usr.loginname from csuser as usr, cshandle as hnd, csdomain as dom where (usr.defaultcommprofilesetid =hnd.cscommprofilesetid AND hnd.csdomainid = dom.id AND ((hnd.handle = ?) OR (hnd.handle = ? AND LOWER(dom.domainname)= LOWER(?))))");

            // Parameter 1 feeds the whole-address alternative; parameters 2 and 3 feed the
            // handle-plus-domain alternative.
            pstmt.setString(1, address);
            pstmt.setString(2, handleValue);
            pstmt.setString(3, domain);
            LOGGER.logBuilderInfo(" address : ", address, " handleValue : ", handleValue, " domain :", domain);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                if (resultSet.next()) {
                    smgrloginName = resultSet.getString(1);
                    LOGGER.logBuilderInfo(" smgrloginName  :-", smgrloginName);
                } else {
                    LOGGER.logBuilderInfo(" No result fetched from the query execution ", query, " address passed :",
                            address);
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Could not get SMGR LOGIN NAME using handle as address guery", e);
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }

        LOGGER.logBuilderFinest("getSMGRLoginNameUsingHandle using  address : ", address);
        return smgrloginName;
    }

    /**
     * Same lookup as the pooled variant on the caller's connection; the finally block hands that
     * connection back to the pool, so the caller must not reuse it afterwards. aadsAddresses still
     * needs at least two entries.
     */
    @Override
    public AsmInstance findAsmDetailsForAADS(final List<String> aadsAddresses, Connection connection)
            throws CommonDataStoreException {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "select  rts_host.address as AADSAddress,  managementaccesspointhostname,sipentity.fqdnoripaddr  as SMAssedIpAddress  from rts_applicationsystemtype,rts_applicationsystem,asminstance,rts_host,sipentity "
                        + " where rts_applicationsystem.host_id = rts_host.id and asminstance.sipentity_id = sipentity.id and asminstance.aads_applicationsystem_id = rts_applicationsystem.id and "
                        + "  rts_applicationsystem.appsystemtypeid = rts_applicationsystemtype.id and "
                        + " rts_applicationsystemtype.displaykey = 'Jaltatia Aura Device Services' and (rts_host.address = ? or rts_host.address = ?) ");) {

            final StringBuilder query = new StringBuilder();
            query.append(
                    "select  rts_host.address as AADSAddress,  managementaccesspointhostname,sipentity.fqdnoripaddr  as SMAssedIpAddress  from rts_applicationsystemtype,rts_applicationsystem,asminstance,rts_host,sipentity ")
                    .append(" where rts_applicationsystem.host_id = rts_host.id and asminstance.sipentity_id = sipentity.id and asminstance.aads_applicationsystem_id = rts_applicationsystem.id and ")
                    .append("  rts_applicationsystem.appsystemtypeid = rts_applicationsystemtype.id and ")
                    .append(" rts_applicationsystemtype.displaykey = 'Jaltatia Aura Device Services' and (rts_host.address = ? or rts_host.address = ?) ");

            LOGGER.logBuilderFine("Creating the querty for user ids, Query is ", query, " for aads addressess ",
                    aadsAddresses);

            pstmt.setString(1, aadsAddresses.get(0));
            pstmt.setString(2, aadsAddresses.get(1));
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    final String smAssetIp = resultSet.getString("smassedipaddress");
                    final String mgmtAccessPointHostName = resultSet.getString("managementaccesspointhostname");
                    final AsmInstance asmInstance = new AsmInstance(-1L, mgmtAccessPointHostName, smAssetIp);
                    LOGGER.logBuilderFinest("Fetched the asminstance details for aads id  ", aadsAddresses,
                            " asminstance is ", asmInstance);

                    return asmInstance;
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Error finding asm instance Ids");
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        return null;
    }

    /**
     * Reads the asmprovparm value named "ustore.enableStorageCluster" on the caller's connection
     * and returns it, or null when no row exists or the value is empty. The finally block releases
     * the caller's connection to the pool.
     */
    @Override
    public String fetchDataStorageClustering(Connection connection) throws CommonDataStoreException {
        String name = "ustore.enableStorageCluster";
        String value = null;
        LOGGER.logBuilderFinest("getDataStorageClustering using  name : ", name);
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT value FROM asmprovparm WHERE name = ?");) {

            final StringBuilder query = new StringBuilder(
                    "SELECT value FROM asmprovparm WHERE name = ?");

            pstmt.setString(1, name);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                if (resultSet.next()) {
                    value = resultSet.getString(1);
                    LOGGER.logBuilderInfo(" Value  :-", value);
                } else {
                    LOGGER.logBuilderInfo(" No result fetched from the query execution ", query, " name passed :",
                            name);
                }
            }

        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Could not get Data Storage Clustering Value", e);
            throw exception;
        } finally {
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }


        LOGGER.logBuilderFinest("Data Storage Clustering Valuee fetched in first query:", value);
        // Folding the empty case into null gives callers a single value to test for "not set".
        if (!isStringNullOrEmpty(value)) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Same staging-data query, limit handling and first-row-per-login mapping as the pooled
     * variant, but on the caller's connection, which stays open afterwards.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRData(String queryCondition, int limit, int offset, Connection connection)
            throws CommonDataStoreException {
        ResultSet rs = null;
        Statement stmt = null;
        List<SMGRDataObject> dataObjectList = Collections.emptyList();
        if (queryCondition.isEmpty()) {
            LOGGER.logBuilderFinest("query condition for searching in SMGR is empty. ");
            return Collections.emptyList();
        }
        final Map<String, SMGRDataObject> mapOfSMGRDataObjects = new HashMap<>();
        try {
            stmt = connection.createStatement();
            String queryForSMGRHandles;
            if (ALL_COMM_PROFILE_SELECTION) {
                queryForSMGRHandles = "select loginname as SMGRLoginName, "
                        + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                        + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                        + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                        + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where "
                        + " isdeleted=false and " + " (" + queryCondition + ")";
                LOGGER.logBuilderFinest("Searching in all comm profiles on smgr. ");
            } else {
                queryForSMGRHandles = "select loginname as SMGRLoginName, "
                        + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                        + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                        + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                        + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where defaultcommprofile = true and "
                        + "isdeleted=false and " + " (" + queryCondition + ")";
                LOGGER.logBuilderFinest("Searching in default comm profiles on smgr. ");
            }
            if (limit > 0) {
                queryForSMGRHandles = queryForSMGRHandles + " LIMIT " + limit;
            }
            LOGGER.logBuilderFine("Query getting executed ", queryForSMGRHandles);
            final long startTime = System.currentTimeMillis();
            rs = stmt.executeQuery(queryForSMGRHandles);
            final long endTime = System.currentTimeMillis();
            final long totalTime = (endTime - startTime);
            LOGGER.logBuilderInfo("Time taken by SMGR query : ", totalTime, " and query is  ", queryForSMGRHandles);
            String loginName = null;
            SMGRDataObject object = null;
            while (rs.next()) {
                loginName = rs.getString("SMGRLoginName");
                object = mapOfSMGRDataObjects.get(loginName);
                if (null == object) {
                    object = new SMGRDataObject();
                    object.setHandleData(new ArrayList<SMGRHandleData>());
                    populateSMGRDataObject(rs, object);
                    mapOfSMGRDataObjects.put(loginName, object);
                }
            } // while

        } catch (final SQLException e) {
            LOGGER.logException(e, "Unable to fetch data", e);
            throw new CommonDataStoreException(e.getMessage(), e);
        } finally {
            // Passing null as the connection makes closeAllResources close only the result set and
            // statement, leaving the caller's connection usable for the CM and SM queries that
            // follow.
            closeAllResources(rs, stmt, null);
        }
        if (!mapOfSMGRDataObjects.isEmpty()) {
            dataObjectList = new ArrayList<>(mapOfSMGRDataObjects.values());
        }
        LOGGER.logBuilderFine("SMGR Data Object size ", dataObjectList.size());
        return dataObjectList;
    }

    /**
     * Connection-passing counterpart of retrieveSMGRData(String): the staging query, CM query and
     * SM query all run on the caller's connection, which is never released here. The same
     * lowercase, escaped IN list is built and the same merge into handles follows.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRData(String queryCondition, Connection connection)
            throws CommonDataStoreException {
        final List<SMGRDataObject> smgrDataObjectList = retrieveSMGRData(queryCondition, 0, 0, connection);
        LOGGER.logBuilderFinest("SMGR Data object fetched", smgrDataObjectList);
        if (!isCollectionNullOrEmpty(smgrDataObjectList)) {
            final StringBuilder queryCriteria = new StringBuilder();
            queryCriteria.append(" (");
            smgrDataObjectList.stream().forEach(smgrObject -> {
                queryCriteria.append("'");
                queryCriteria.append(isStringNullOrEmpty(smgrObject.getSmgrLoginName()) ? smgrObject.getSmgrLoginName()
                        : escapePostgresCharacters(smgrObject.getSmgrLoginName().toLowerCase()));
                queryCriteria.append("',");
            });
            queryCriteria.replace(queryCriteria.length() - 1, queryCriteria.length(), ")");
            final Map<String, Map<String, List<String>>> retList = new HashMap<>();
            try {
                retrieveCMDetails(retList, queryCriteria, connection);
                retrieveSMDetails(retList, queryCriteria, connection);

            } catch (final SQLException e) {
                throw new CommonDataStoreException("Failed to get the CM/SM Details", e);
            }
            populateSmgrDataObject(smgrDataObjectList, retList);
        }

        return smgrDataObjectList;
    }

    /**
     * Records one failed email with the database's current timestamp. Any SQL or pool error is
     * only logged, so the caller never learns whether the insert happened.
     */
    @Override
    public void saveFailedUser(String email) {
        Connection connection = null;
        PreparedStatement stm = null;
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stm = connection.prepareStatement("INSERT INTO AADS_FAILED_USERS (email,date) VALUES (?,CURRENT_TIMESTAMP)");
            stm.setString(1, email);
            stm.executeUpdate();
        } catch (SQLException | CommonDataStoreException e) {
            LOGGER.logException(e, "Error saving failed users ", e, email);
        } finally {
            closeSafely(stm);
            closeSafely(connection);
        }

    }

    /**
     * Returns up to limit distinct emails from AADS_FAILED_USERS; the limit is written into the
     * SQL as a number, and 0 returns nothing. Errors are logged and whatever was read before the
     * failure is returned, so an empty set can mean either no records or a failed read.
     */
    @Override
    public Set<String> getFailedUsers(int limit) {
        Connection connection = null;
        Statement stm = null;
        Set<String> failedUsersSet = new HashSet<>();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stm = connection.createStatement();
            final StringBuilder query = new StringBuilder("SELECT EMAIL FROM AADS_FAILED_USERS LIMIT ").append(limit);
            ResultSet rs = stm.executeQuery(query.toString());
            while (rs.next()) {
                failedUsersSet.add(rs.getString("EMAIL"));
            }
        } catch (SQLException | CommonDataStoreException e) {
            LOGGER.logException(e, "Error while retrieving the failed users ", e);
        } finally {
            closeSafely(stm);
            closeSafely(connection);
        }
        return failedUsersSet;
    }

    /**
     * Deletes the given emails from AADS_FAILED_USERS in a single statement built with
     * createInClauseForString. Errors are logged with the query text and not thrown.
     */
    @Override
    public void deleteFailedUsers(Set<String> failedUserEmails) {
        Connection connection = null;
        Statement stmt = null;
        StringBuilder query = new StringBuilder();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            query.append("DELETE FROM AADS_FAILED_USERS WHERE EMAIL IN ")
                    .append(createInClauseForString(failedUserEmails));
            stmt.execute(query.toString());
        } catch (SQLException | CommonDataStoreException e) {
            LOGGER.logException(e, "Error while deleting the failed users : query is - ", query, e);
        } finally {
            closeSafely(stmt);
            closeSafely(connection);
        }
    }

    /**
     * Removes every user flagged deleted in AADS_STAGING_DATA from AADS_ALL_ATTRIBUTE_VALUES and
     * then from AADS_STAGING_DATA, all on one borrowed connection. Errors are logged and
     * swallowed.
     */
    @Override
    public void deleteDataForDeletedUser() {
        Connection connection = null;
        Statement stmt = null;
        StringBuilder query = new StringBuilder();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            // The helper reuses this connection and swallows its own errors, returning the names
            // read so far, possibly none.
            Set<String> logInNameSet = getLogInNameForDeletedStagingData(connection);
            // Returning here still runs the finally block, so the connection is closed even though
            // no statement was created.
            if (logInNameSet.isEmpty()) {
                LOGGER.finest("No deleted login names. Hence not going to delete data for any user");
                return;
            }
            stmt = connection.createStatement();
            // Attribute values go first because the staging rows are the source of the
            // deleted-name list; if this DELETE fails, the second one is never reached and the
            // staging rows remain for the next call to find again.
            query.append("DELETE FROM AADS_ALL_ATTRIBUTE_VALUES WHERE LOGINNAME IN ")
                    .append(createInClauseForString(logInNameSet));
            stmt.execute(query.toString());

            query = new StringBuilder();
            query.append("DELETE FROM AADS_STAGING_DATA WHERE LOGINNAME IN ")
                    .append(createInClauseForString(logInNameSet));
            stmt.execute(query.toString());
        } catch (SQLException | CommonDataStoreException e) {
            LOGGER.logException(e,
                    "Error while deleting the all attributes and staging data for deleted users : query is - ",
                    query, e);
        } finally {
            closeSafely(stmt);
            closeSafely(connection);
        }

    }

    /**
     * Returns which of the given login names exist in AADS_STAGING_DATA and are not flagged
     * deleted; given {a,b,c} where only a is present and not deleted, the result is {a}. SQL
     * errors are logged and rethrown as CommonDataStoreException.
     */
    @Override
    public Set<String> getLogInNameInStagingData(Set<String> logInNameSet) throws CommonDataStoreException {
        Connection connection = null;
        Statement stmt = null;
        StringBuilder query = new StringBuilder();
        Set<String> retrivedLogInNameSet = new HashSet<>();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            // An empty input returns null, not an empty set, after a connection has already been
            // borrowed; the finally block still closes it.
            if (logInNameSet.isEmpty()) {
                LOGGER.finest("No names in loginname set. Not finding any user in staging data");
                return null;
            }
            stmt = connection.createStatement();
            // Names are compared exactly after escaping, so a case difference from the stored
            // login name means no match.
            query.append("SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE ISDELETED='f' AND LOGINNAME IN ")
                    .append(createInClauseForString(logInNameSet));
            ResultSet rs = stmt.executeQuery(query.toString());
            while (rs.next()) {
                retrivedLogInNameSet.add(rs.getString("LOGINNAME"));
            }
        } catch (SQLException e) {
            LOGGER.logException(e, "Error while getting loginname from staging data for hard deleted users : query is - ",
                    query, e);
            throw new CommonDataStoreException(e);
        } catch (CommonDataStoreException e) {
            LOGGER.logException(e,
                    "Error while getting loginname from staging data for hard deleted users : query is - ", query, e);
            throw e;
        } finally {
            closeSafely(stmt);
            closeSafely(connection);
        }

        return retrivedLogInNameSet;
    }

    /**
     * Returns the login name of the first staging row whose HANDLE equals the given value exactly,
     * or null when none matches.
     */
    @Override
    public String getLogInNameFromHandleAADSStagingData(String handle) throws CommonDataStoreException {
        LOGGER.logBuilderFinest("get login name using  handle : ", handle);
        String loginname = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            pstmt = connection.prepareStatement("SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE HANDLE = ?  ");
            pstmt.setString(1, handle);
            final ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                loginname = resultSet.getString(1);
            } else {
                LOGGER.logBuilderInfo(" No result fetched from the query execution ",
                        "SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE HANDLE = ?  ", " handle passed :", handle);
            }
        } catch (final SQLException e) {
            final CommonDataStoreException exception = new CommonDataStoreException(e);
            LOGGER.logException(exception, "Could not get login name", e);
            throw exception;
        } finally {
            closeSafely(pstmt);
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        LOGGER.logBuilderFinest("Loginname fetched using handle: ", loginname);
        return loginname;
    }

    /**
     * Reads all login names flagged deleted in AADS_STAGING_DATA on the caller's connection,
     * closing only its own Statement. A SQLException is logged and the names read so far are
     * returned, so a failure looks like a short or empty list to the caller.
     */
    private Set<String> getLogInNameForDeletedStagingData(Connection connection) {
        Statement stm = null;
        Set<String> deletedLogInNameSet = new HashSet<>();
        try {
            stm = connection.createStatement();
            final StringBuilder query = new StringBuilder("SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE ISDELETED='t'");
            ResultSet rs = stm.executeQuery(query.toString());
            while (rs.next()) {
                deletedLogInNameSet.add(rs.getString("LOGINNAME"));
            }
        } catch (SQLException e) {
            LOGGER.logException(e, "Error while retrieving the login name for deleted users ", e);
        } finally {
            closeSafely(stm);
        }

        return deletedLogInNameSet;
    }

    /**
     * Searches staging data through the attribute-value table and returns one SMGRDataObject per
     * login name. With ALL_COMM_PROFILE_SELECTION a single joined query runs. Otherwise a first
     * query finds matching login names in AADS_ALL_ATTRIBUTE_VALUES and a second prepared query
     * loads their default-profile staging rows. Empty queryCondition returns an empty list without
     * borrowing a connection.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRDataForAllQuery(String queryCondition, int limit, int offset)
            throws CommonDataStoreException {
        ResultSet rs = null;
        Connection connection = null;
        PreparedStatement stmt = null;
        Statement statement = null;
        List<SMGRDataObject> dataObjectList = Collections.emptyList();
        if (queryCondition.isEmpty()) {
            LOGGER.logBuilderFinest("query condition for searching in SMGR is empty. ");
            return Collections.emptyList();
        }
        final Map<String, SMGRDataObject> mapOfSMGRDataObjects = new HashMap<>();
        final List<String> loginNames = new ArrayList<>();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            final long startTime = System.currentTimeMillis();
            String queryForSMGRHandles;
            // In this branch queryCondition is appended without parentheses after "isdeleted=false
            // and", and loginNames stays empty, so the prepared statement below runs with no bound
            // parameters.
            if (ALL_COMM_PROFILE_SELECTION) {
                queryForSMGRHandles = "select distinct(aads_staging_data.loginname) as SMGRLoginName, "
                        + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                        + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                        + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                        + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data , aads_all_attribute_values"
                        + " where " + "isdeleted=false and " + queryCondition;
                LOGGER.logBuilderFinest("Searching in all comm profiles on smgr. ");
                if (limit > 0) {
                    queryForSMGRHandles = queryForSMGRHandles + " LIMIT " + limit;
                }
            } else {
                // The limit applies to the number of distinct login names found here; limit 50
                // caps the second query at 50 names.
                queryForSMGRHandles = "select distinct(loginname) from aads_all_attribute_values where " + queryCondition;
                LOGGER.logBuilderFinest("Searching in default comm profiles on smgr. ");
                if (limit > 0) {
                    queryForSMGRHandles = queryForSMGRHandles + " LIMIT " + limit;
                }
                statement = connection.createStatement();
                rs = statement.executeQuery(queryForSMGRHandles);

                LOGGER.logBuilderFinest("SMGR Query executed first step . ", queryForSMGRHandles);
                // Collects the names into loginNames and returns one "?" per name, so the second
                // query binds the names as parameters rather than as SQL text.
                String whereClause = processResultSetToGetWhereClause(rs, loginNames);
                // When the first step finds no names, the query text is left as the first-step
                // query and is prepared and run again below with no parameters.
                if (!isStringNullOrEmpty(whereClause)) {
                    queryForSMGRHandles = " select distinct(aads_staging_data.loginname) as SMGRLoginName, "
                            + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                            + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                            + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                            + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where defaultcommprofile = true and "
                            + "isdeleted=false and loginname in  ( " + whereClause + " ) ";
                }
            }
            LOGGER.logBuilderFine("Query getting executed ", queryForSMGRHandles);
            stmt = connection.prepareStatement(queryForSMGRHandles);
            // Parameter i+1 receives loginNames.get(i), matching the order in which the
            // placeholders were produced.
            for (int i = 0; i < loginNames.size(); i++) {
                stmt.setString(i + 1, loginNames.get(i));
            }
            rs = stmt.executeQuery();
            final long endTime = System.currentTimeMillis();
            final long totalTime = (endTime - startTime);
            LOGGER.logBuilderInfo("Time taken by SMGR query : ", totalTime, " and query is  ", queryForSMGRHandles);
            String loginName = null;
            SMGRDataObject object = null;
            while (rs.next()) {
                loginName = rs.getString("SMGRLoginName");
                object = mapOfSMGRDataObjects.get(loginName);
                if (null == object) {
                    object = new SMGRDataObject();
                    object.setHandleData(new ArrayList<SMGRHandleData>());
                    populateSMGRDataObject(rs, object);
                    mapOfSMGRDataObjects.put(loginName, object);
                }
            } // while

        } catch (SQLException e) {
            LOGGER.logException(e, "Unable to fetch data", e);
            throw new CommonDataStoreException(e.getMessage(), e);
        } finally {
            // The first-step result set belongs to statement, and closing that Statement closes
            // its result set too, which matters because rs was reassigned to the second query's
            // results.
            CommonUtils.closeSafely(statement);
            closeAllResources(rs, stmt, connection);
        }
        if (!mapOfSMGRDataObjects.isEmpty()) {
            dataObjectList = new ArrayList<>(mapOfSMGRDataObjects.values());
        }
        LOGGER.logBuilderFine("SMGR Data Object size ", dataObjectList.size());
        return dataObjectList;
    }


    /**
     * Appends each first-column value of rs to loginNames and returns one "?" per value joined by
     * commas, so three names give "?,?,?". A null result set or one with no rows gives an empty
     * string.
     */
    private String processResultSetToGetWhereClause(ResultSet rs, List<String> loginNames) throws SQLException {
        List<String> resultList = new ArrayList<>();
        String loginName;
        while ((rs != null) && rs.next()) {
            loginName = rs.getString(1);
            loginNames.add(loginName);
            resultList.add("?");

        }
        if (!resultList.isEmpty()) {
            return Joiner.on(",").join(resultList);
        }
        return "";
    }

    /**
     * Runs one staging-data query limited to default comm profiles for queryCondition and maps its
     * rows through prepareSMGRData. Empty queryCondition returns an empty list before any
     * connection is borrowed. A limit of 0 or below adds no LIMIT clause.
     */
    @Override
    public List<SMGRDataObject> retrieveSMGRDataForEnhancedSearchQuery(String queryCondition, int limit,
            int offset) throws CommonDataStoreException {
        ResultSet rs = null;
        Connection connection = null;
        Statement stmt = null, statement = null;
        List<SMGRDataObject> dataObjectList = Collections.emptyList();
        if (queryCondition.isEmpty()) {
            LOGGER.logBuilderFinest("query condition for searching in SMGR is empty. ");
            return Collections.emptyList();
        }
        final Map<String, SMGRDataObject> mapOfSMGRDataObjects = new HashMap<>();
        try {
            connection = ConnectionPoolImpl.getInstance().getConnection();
            stmt = connection.createStatement();
            final long startTime = System.currentTimeMillis();
            // Unlike retrieveSMGRData, the condition is appended without its own parentheses, so
            // it joins the AND chain exactly as written.
            String queryForSMGRHandles = " select distinct(aads_staging_data.loginname) as SMGRLoginName, "
                    + "userupdatedatetime as LastUpdatedTime,phonejson, givennameascii as ASCIIFirstName, surnameascii as ASCIILastName,  "
                    + "givenname as FirstName, surname as LastName, preferredlanguage as PreferredLanguage, handle, credential, domainname, handletype,  "
                    + "handlesubtype, handlejson,  fax as FaxNumber, pager as Pager, businessphone as WorkPhone, esmsrvrname as ESMSRVRNAME, isdeleted,"
                    + "handlejson , displayname as DisplayName,  department as Department,localityjson from aads_staging_data where defaultcommprofile = true and "
                    + "isdeleted=false and  " + queryCondition;
            if (limit > 0) {
                queryForSMGRHandles = queryForSMGRHandles + " LIMIT " + limit;
            }
            LOGGER.logBuilderFine("Query getting executed in retrieveSMGRDataForEnhancedSearchQuery",
                    queryForSMGRHandles);
            rs = stmt.executeQuery(queryForSMGRHandles);
            final long endTime = System.currentTimeMillis();
            final long totalTime = (endTime - startTime);
            LOGGER.logBuilderInfo("Time taken by SMGR query : ", totalTime, " and query is  ", queryForSMGRHandles);
            // Mapping happens while the connection is still held, since the result set must be
            // read before closeAllResources runs.
            prepareSMGRData(rs, mapOfSMGRDataObjects);

        } catch (SQLException e) {
            LOGGER.logException(e, "Unable to fetch data", e);
            throw new CommonDataStoreException(e.getMessage(), e);
        } finally {
            CommonUtils.closeSafely(statement);
            closeAllResources(rs, stmt, connection);
        }
        if (!mapOfSMGRDataObjects.isEmpty()) {
            dataObjectList = new ArrayList<>(mapOfSMGRDataObjects.values());
        }
        LOGGER.logBuilderFine("SMGR Data Object size ", dataObjectList.size());
        return dataObjectList;
    }

    /**
     * Builds one SMGRDataObject per distinct login name from rs into the given map; only the first
     * row for each name is mapped and later rows are skipped.
     */
    private void prepareSMGRData(ResultSet rs, final Map<String, SMGRDataObject> mapOfSMGRDataObjects)
            throws SQLException {
        String loginName;
        SMGRDataObject object;
        while (rs.next()) {
            loginName = rs.getString("SMGRLoginName");
            object = mapOfSMGRDataObjects.get(loginName);
            if (null == object) {
                object = new SMGRDataObject();
                object.setHandleData(new ArrayList<SMGRHandleData>());
                populateSMGRDataObject(rs, object);
                mapOfSMGRDataObjects.put(loginName, object);
            }
        } // while

    }

    /**
     * Returns the CMEXTENSION stored in AADS_STAGING_DATA for one login name, or null when no row
     * matches. The name is escaped and quoted into the SQL text and compared exactly.
     */
    @Override
    public String findCMExension(String loginName) throws CommonDataStoreException {
        Statement stm = null;
        Connection connection = ConnectionPoolImpl.getInstance().getConnection();
        String cmExtension = null;
        try {
            stm = connection.createStatement();
            final StringBuilder query = new StringBuilder("SELECT CMEXTENSION FROM AADS_STAGING_DATA WHERE LOGINNAME = ")
                    .append("'").append(escapePostgresCharacters(loginName)).append("'");
            ResultSet rs = stm.executeQuery(query.toString());
            // Each row overwrites the previous value, so with several matching rows the extension
            // from the last row read is returned.
            while (rs.next()) {
                cmExtension = rs.getString("CMEXTENSION");
            }
        } catch (SQLException e) {
            LOGGER.logException(e, "Error while retrieving the login name for deleted users ", e);
            throw new CommonDataStoreException(e);
        } finally {
            closeSafely(stm);
            ConnectionPoolImpl.getInstance().releaseConnection(connection);
        }
        return cmExtension;
    }

}
