/*
 * Collects the SQL text, result-column labels and string fragments that a data-access layer uses
 * against a PostgreSQL database of users, handles, SIP and conference settings, and staging
 * tables. Many queries are not complete statements. Those ending in IN, =, VALUES, LIMIT or a
 * trailing and need a suffix built by the caller, which the brace, quote and comma fragments can
 * assemble. Queries that join users as csuser need SMGR_USER_DATA_CRITERIA_START, optionally
 * SMGR_USER_DATA_CRITERIA_EMAIL, and SMGR_USER_DATA_CRITERIA_END in front, because those define
 * the users table. SELECT aliases are spelled like the label constants, so renaming either side
 * breaks lookups by column name.
 */
package com.jaltatia.cas.drs.dao.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members; being final with a private constructor, it can be neither subclassed
 * nor instantiated.
 */
public final class DAOConstants {

    /**
     * Matches the SMGRLoginName alias used by HANDLE_QUERY and by the SIP, conference, EC500 and
     * staging-data queries, so it names the login column when reading their results;
     * SMGR_LOGIN_FIELD_NAME holds the same text.
     */
    public static final String SMGR_LOGIN_NAME = "SMGRLoginName";

    /**
     * Same text as ISDELETED_FIELD_NAME; it labels the csuser.isdeleted or staging isdeleted
     * column that many queries here select.
     */
    public static final String ISDELETED = "isdeleted";

    public static final String HANDLE = "handle";
    /**
     * handlejson is selected by the staging queries and by GET_AADS_CONTACT_EVENT; PHONEJSON and
     * LOCALITYJSON below are further columns of the same staging queries.
     */
    public static final String HANDLEJSON = "handlejson";

    public static final String PHONEJSON = "phonejson";

    public static final String LOCALITYJSON = "localityjson";


    public static final String PRESENCE_HANDLE = "PRESENCEHANDLE";

    /**
     * loginName and cmExtension match columns that CM_ADDRESS_QUERY returns, as IPADDRESS1 and
     * IPADDRESS2 do for its two ipt_cm_conn addresses; the primary and secondary CM and SM address
     * names also appear in nonHandleSet.
     */
    public static final String LOGINNAME = "loginName";
    public static final String CMEXTENSION = "cmExtension";
    public static final String CMIPADDRESS1 = "primaryCMAddress";
    public static final String CMIPADDRESS2 = "secondaryCMAddress";
    public static final String IPADDRESS1 = "ipaddress1";
    public static final String IPADDRESS2 = "ipaddress2";

    /**
     * Column of sipentity returned by SM_QUERY, holding a host name or IP address for each SM
     * assignment.
     */
    public static final String FQDNORIP = "fqdnoripaddr";

    public static final String SMIPADDRESS1 = "primarySMAddress";
    public static final String SMIPADDRESS2 = "secondarySMAddress";
    public static final String PRIORITYORDER = "priorityorder";
    /**
     * Values of the priorityorder column for the first and second SM; ORDER_BY_PRIORITY sorts
     * ascending, so SM1_PRIORITYORDER rows come before SM2_PRIORITYORDER rows.
     */
    public static final int SM1_PRIORITYORDER = 0;
    public static final int SM2_PRIORITYORDER = 1;

    public static final String MSEXCHANGE = "msexchange";
    public static final String XMPP = "xmpp";
    public static final String HANDLETYPE = "handletype";

    public static final String DOMAINNAME = "domainname";

    public static final String CREDENTIAL = "credential";

    public static final String HANDLESUBTYPE = "handlesubtype";
    public static final String SIP = "sip";
    public static final String E164 = "e164";
    public static final String USERNAME = "username";
    public static final String OTHER = "other";
    /**
     * HYPEN joins a handle type and subtype into a DRS_TO_STAGING_HANDLE_MAPPING key: sip + HYPEN
     * + e164 gives sip-e164. PASSWORD already starts with a hyphen, so appending it gives
     * sip-e164-password, another key of that map.
     */
    public static final String HYPEN = "-";
    public static final String ATTHERATE = "@";
    public static final String PASSWORD = "-password";

    public static final String ERROR_DB = "Error acceessing the postgres database";

    /**
     * The status values differ in case (active versus inActive), and String.equals is
     * case-sensitive, so comparisons must use these exact spellings.
     */
    public static final String USERSTATUSATTRIBUTE = "inetUserStatus";
    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inActive";
    /**
     * Ends inside an open single quote, so a timestamp literal and then QUOTE must follow;
     * WHERE_CLAUSE_ON_DATE + "<ts>" + QUOTE gives " WHERE userupdatedatetime >= '<ts>'", an
     * inclusive bound.
     */
    public static final String WHERE_CLAUSE_ON_DATE = " WHERE userupdatedatetime >= '";
    /**
     * Spaces on both sides let numbers be concatenated directly: " LIMIT " + 50 + " OFFSET " + 100
     * skips 100 rows and returns the next 50, the third page of 50.
     */
    public static final String LIMIT =  " LIMIT ";
    public static final String OFFSET =  " OFFSET ";
    /**
     * " (" + "'" + "a" + "'," + "'" + "b" + "'" + ")" gives " ('a','b')", which completes any
     * query ending in IN; the leading space covers queries that end in IN with no space. Values go
     * inside the quotes as is, so any single quote in them has to be doubled first.
     */
    public static final String OPENBRACE = " (";
    public static final String QUOTE = "'";
    public static final String QUOTEANDCOMMA = "',";
    public static final String CLOSINGBRACE = ")";
    /**
     * Matches the agentloginid alias of GET_AGENT_LOGIN_INFO; SETTING_AGENT_LOGIN_ID below is a
     * separate, uppercase name.
     */
    public static final String AGENT_LOGIN_ID = "agentloginid";

    /**
     * Parameters bind in order: the lower update-time bound, the page size, then the number of
     * rows to skip; >= keeps users updated exactly at the bound.
     */
    public static final String GET_UPDATED_USERS_PAGED =
            "SELECT CSUSER.LOGINNAME, ID FROM CSUSER WHERE userupdatedatetime >=? LIMIT ? OFFSET ?";
    public static final String GET_USERS_PAGED =
            "SELECT CSUSER.LOGINNAME, ID FROM CSUSER LIMIT ? OFFSET ?";
    public static final String GET_USERS_COUNT =
            "SELECT COUNT(*) FROM CSUSER";
    public static final String GET_USERS_COUNT_LIMIT1 =
            "SELECT COUNT(*) FROM CSUSER LIMIT 1";
    /**
     * One parameter, the same lower bound, so it counts the rows that GET_UPDATED_USERS_PAGED
     * pages through.
     */
    public static final String GET_UPDATED_USER_COUNT = "SELECT COUNT(*) FROM CSUSER where userupdatedatetime >= ? ";
    /**
     * Matches the LastUpdatedTime alias in SMGR_QUERY_ON_HANDLE and the staging queries.
     */
    public static final String LAST_UPDATED_TIME = "LastUpdatedTime";

    /**
     * Id-only reads come in pairs, one with an inclusive update-time parameter and one without;
     * the staging and contact-update pairs below use DISTINCT, which collapses a user's repeated
     * rows in those tables to one id.
     */
    public static final String GET_UPDATED_CSUSERIDS =
            "SELECT ID FROM CSUSER WHERE userupdatedatetime >= ?";
    public static final String GET_ALL_CSUSERIDS =
            "SELECT ID FROM CSUSER";

    public static final String GET_UPDATED_CSUSERIDS_FROM_STAGING_DATA =
          "SELECT DISTINCT CSUSER_ORIGINAL_ID FROM AADS_STAGING_DATA WHERE aads_staging_data_update_time >= ?";

    public static final String GET_ALL_CSUSERIDS_FROM_STAGING_DATA =
          "SELECT DISTINCT CSUSER_ORIGINAL_ID FROM AADS_STAGING_DATA";
    
    /**
     * A count above zero means some staging row holds exactly this handle; the comparison is
     * case-sensitive.
     */
    public static final String CHECK_IF_USER_PRESENT =
            "SELECT COUNT(*) FROM AADS_STAGING_DATA WHERE HANDLE = ?";

    public static final String GET_UPDATED_CSUSERIDS_FROM_CONTACT_UPDATE_USER_INFO =
            "select distinct csuserid from aads_contact_update_user_info where aadsupdatetime >= ?";

    public static final String GET_ALL_CSUSERIDS_FROM_CONTACT_UPDATE_USER_INFO =
            "select distinct csuserid from aads_contact_update_user_info";

    /**
     * Lowercase name of the staging column holding the csuser id, also selected by
     * GET_AADS_CONTACT_EVENT.
     */
    public static final String CSUSER_ORIGINAL_ID = "csuser_original_id";


    /**
     * Joins handles through every comm profile set of the user, not only the default one. Subtype
     * is a LEFT OUTER JOIN, so handles without one still appear with a null handlesubtype, while
     * the inner joins drop handles lacking a type or domain. It ends in IN with no space, so
     * OPENBRACE and a lowercase quoted list must follow.
     */
    public static final String HANDLE_QUERY = "select "
            + "csuser.isdeleted,"
            + "csuser.loginname as SMGRLoginName,"
            + "cshandle.credential,"
            + "csdomain.domainname,"
            + "cshandle.handle,"
            + "cshandletypeenum.name as handletype,"
            + "cshandlesubtypeenum.name as handlesubtype "
            + "from cshandle "
            + " INNER JOIN cshandletypeenum ON cshandletypeenum.id = cshandle.cshandletypeid "
            + "INNER JOIN csdomain ON csdomain.id = cshandle.csdomainid "
            + "INNER JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
            + "LEFT OUTER JOIN cshandlesubtypeenum ON cshandlesubtypeenum.id  = cshandle.cshandlesubtypeid "
            + "INNER JOIN csuser ON csuser.id = cscommprofileset.csuserid "
            + "where LOWER(csuser.loginname) IN";

        /**
         * Comma-joined tables tie a user's default comm profile set to a CM station, its extension
         * and the CM connection addresses; it ends like LOGINNAME_IN and needs a lowercase quoted
         * list.
         */
        public static final String CM_ADDRESS_QUERY = " select csuser.loginName,"
            + "extension as cmExtension,"
            + "ipt_cm_conn.ipaddress1,"
            + "ipt_cm_conn.ipaddress2 "
            + "from ipt_extension,"
            + "ipt_cm_conn,"
            + "ipt_station,"
            + "cmcommprofile,"
            + "cscommprofile,"
            + "csuser "
            + " where ipt_extension.id = ipt_station.extension_id and ipt_station.id = cmcommprofile.station_id and cmcommprofile.id = cscommprofile.id and cscommprofile.commprofiletype = 'CM' and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid and ipt_cm_conn.cm_id = ipt_extension.cm_id "
            + " and LOWER(csuser.loginname) IN";

        /**
         * Every join is a LEFT JOIN, so a user without an SM assignment still yields a row with
         * null fqdnoripaddr and priorityorder. loginName is compared without LOWER here, so the
         * list after IN must match the stored case.
         */
        public static final String SM_QUERY =  "select csuser.loginName , csuser.id as csuserid, sipentity.fqdnoripaddr, asmusercommunityassign.priorityorder from csuser "
            + "LEFT  JOIN cscommprofile ON cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid "
            + "LEFT  JOIN asmcommprofile ON asmcommprofile.id = cscommprofile.id "
            + "LEFT  JOIN asmusercommunity ON asmusercommunity.id=asmcommprofile.usercommunity_id "
            + "LEFT  JOIN asmusercommunityassign ON  asmusercommunityassign.asmusercommunity_id = asmusercommunity.id "
            + "LEFT  JOIN asminstance ON asminstance.id = asmusercommunityassign.asminstance_id "
            + "LEFT  JOIN sipentity ON sipentity.id = asminstance.sipentity_id "
            + "WHERE csuser.loginName IN ";

    /**
     * PostgreSQL folds unquoted identifiers to lowercase, so the loginName columns of
     * CM_ADDRESS_QUERY and SM_QUERY also come back labelled loginname.
     */
    public static final String SMGR_LOGIN = "loginname";
    public static final Integer CAPACITY = 200;

    /**
     * Same three-parameter order as GET_UPDATED_USERS_PAGED, but it returns only login names;
     * CSUSER_DATA_UPDATELOGIN_QUERY drops the date and takes just limit and offset.
     */
    public static final String CSUSER_DATA_UPDATELOGIN_QUERY_WITHDATE = "select "
            + "loginname "
            + "from csuser WHERE userupdatedatetime >= ? LIMIT ? OFFSET ?";

    /**
     * Four single-parameter lookups on client_scope, realm, client and redirect_uris;
     * INSERT_UPSINTO_CLIENT_SCOPE and INSERT_REDIRECT_URIS_AADS write the first and last of those
     * tables.
     */
    public static final String CHECK_UPS_ROLE_PRESENT = "select * from client_scope where name = ?";

    public static final String GET_SOLUTION_REALMID = "select id from realm where name = ?";

    public static final String GET_AADS_CLIENTID = "select id from client where client_id = ?";

    public static final String GET_EXISTING_URIS = "select value from redirect_uris where client_id = ?";

    public static final String CSUSER_DATA_UPDATELOGIN_QUERY = "select "
            + "loginname "
            + "from csuser LIMIT ? OFFSET ?";

    // Maps "<handletype>-<handlesubtype>" keys to the attribute names used in the staging data
    public static final Map<String, String> DRS_TO_STAGING_HANDLE_MAPPING = new HashMap<>();
    static {
        // Keys are a handle type, a hyphen and a subtype. A pair not listed, such as a type with a
        // null subtype, gives null from get, so the caller has to handle the miss. As a HashMap,
        // its iteration order is unspecified.
        DRS_TO_STAGING_HANDLE_MAPPING.put("smtp-msexchange", "smtpaddress");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-username", "sip-username-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-e164", "sip-e164-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("xmpp-googletalk", "xmpp-googletalk-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("ibm-lotusnotes", "lotus-notes-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("xmpp-jabber", "xmpp-jabber-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-msrtc", "sip-msrtc-address");
        // The four password entries map to themselves, while every address entry maps to a value
        // different from its key; sip-username-password is also in nonHandleSet.
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-msrtc-password", "sip-msrtc-password");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-username-password", "sip-username-password");
        DRS_TO_STAGING_HANDLE_MAPPING.put("xmpp-jabber-password", "xmpp-jabber-password");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-e164-password", "sip-e164-password");
        DRS_TO_STAGING_HANDLE_MAPPING.put("sip-other", "sip-other-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("smtp-other", "smtp-other-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("xmpp-other", "xmpp-other-address");
        DRS_TO_STAGING_HANDLE_MAPPING.put("uca-other", "uca-other-address");
    }

    public static final String SIP_CONTROLLER_LIST = "SIP_CONTROLLER_LIST";

    /**
     * protocol, SIPPROXYSRVR and SIPPORT are the aliases SIP_PROXIES_BASE_QUERY gives to the
     * listen-port protocol, the SIP entity address and the port number.
     */
    public static final String PROTOCOL_FIELD_NAME = "protocol";
    public static final String SIPPROXYSRVR = "SIPPROXYSRVR";
    public static final String SIPPORT = "SIPPORT";
    public static final String SIPSECURE = "SIPSECURE";
    /**
     * SIPSECURE_ON, ENABLE_PRESENCE_ON and SIPENABLED_ON are the string 1 and their off
     * counterparts 0, so these flags compare as text, not numbers.
     */
    public static final String SIPSECURE_ON = "1";
    public static final String SIPSECURE_OFF = "0";
    public static final String SIPTLS = "TLS";

    /**
     * Joined as address, COLUMN, port, TRANSPORTS_DELIMITER and protocol, these give text such as
     * host.example.com:5061;transport=TLS.
     */
    public static final String TRANSPORTS_DELIMITER = ";transport=";
    public static final String COLUMN = ":";
    /**
     * Separates quoted items inside an IN list or tuples after a VALUES keyword.
     */
    public static final String COMMA = ",";

    public static final String ISDELETED_FIELD_NAME = "isdeleted";

    public static final String DOMAIN_FIELD_NAME = "domainname";
    public static final String COMMPASSWD_FIELD_NAME = "commpassword";
    public static final String HANDLE_FIELD_NAME = "handle";
    public static final String SMGR_LOGIN_FIELD_NAME = "SMGRLoginName";

    public static final String SPACE = " ";

    /**
     * Alias that PS_ADDRESS_QUERY gives to sipentity.fqdnoripaddr.
     */
    public static final String PSNAME = "name";

    public static final String PRESENCE_SERVER = "PRESENCE_SERVER";
    public static final String ENABLE_PRESENCE = "ENABLE_PRESENCE";
    public static final String ENABLE_PRESENCE_ON = "1";
    public static final String ENABLE_PRESENCE_OFF = "0";

    /**
     * Opens the users table expression with one array parameter compared to lowercased login
     * names, so the array must hold lowercase names; binding {jdoe} finds a user stored as JDoe.
     * Appending SMGR_USER_DATA_CRITERIA_END directly gives a complete WITH users AS (...) prefix.
     */
    public static final String SMGR_USER_DATA_CRITERIA_START = "WITH users AS ( "
            + "SELECT csuser.loginname, csuser.id, csuser.isdeleted, csuser.defaultcommprofilesetid "
            + "FROM csuser "
            + "WHERE LOWER(csuser.loginname) = ANY(?) ";
    /**
     * Optional branch adding users whose smtp handle equals its parameter exactly, bound after the
     * array. UNION ALL keeps duplicates, so a user matched by both branches appears twice in
     * users, and a joined query returns that user's rows twice unless it selects DISTINCT, as
     * SIP_PROXIES_BASE_QUERY does.
     */
    public static final String SMGR_USER_DATA_CRITERIA_EMAIL = "UNION ALL "
            + "SELECT csuser.loginname, csuser.id, csuser.isdeleted, csuser.defaultcommprofilesetid "
            + "FROM cshandle "
            + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
            + "JOIN csuser ON cscommprofileset.csuserid = csuser.id "
            + "JOIN cshandletypeenum ON cshandletypeenum.id = cshandle.cshandletypeid "
            + "LEFT JOIN cshandlesubtypeenum ON cshandlesubtypeenum.id = cshandle.cshandlesubtypeid "
            + "WHERE (cshandletypeenum.name = 'smtp' AND cshandle.handle = ?)";
    /**
     * Closes the table expression. The query that reads users must follow in the same statement,
     * since the expression exists only within it.
     */
    public static final String SMGR_USER_DATA_CRITERIA_END = ")";

    /**
     * Joins each listen port through its SIP entity, SM instance assignment and comm profiles to
     * the users of the prefix. It stops after a join with no WHERE, so the endpoint variant can
     * add one.
     */
    private static final String SIP_PROXIES_BASE_QUERY = "SELECT DISTINCT u.priorityorder, "
            + "se.fqdnoripaddr as SIPPROXYSRVR, "
            + "lp.portnumber as SIPPORT, "
            + "lp.transportprotocol as protocol, "
            + "csuser.loginname as SMGRLoginName, "
            + "csuser.isdeleted "
            + "FROM listenport lp "
            + "JOIN sipentity se ON se.id = lp.sipentity_id "
            + "JOIN asminstance ai ON ai.sipentity_id = se.id "
            + "JOIN asmusercommunityassign u ON u.asminstance_id = ai.id "
            + "JOIN asmcommprofile ac ON ac.usercommunity_id = u.asmusercommunity_id "
            + "JOIN cscommprofile cc ON cc.id = ac.id "
            + "JOIN cscommprofileset ON cscommprofileset.id = cc.cscommprofilesetid "
            + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id ";
    /**
     * Appended last because ORDER BY must follow any WHERE clause.
     */
    private static final String ORDER_BY_PRIORITY = " ORDER BY u.priorityorder ASC ";

    public static final String SIP_PROXIES_QUERY = SIP_PROXIES_BASE_QUERY + ORDER_BY_PRIORITY;
    /**
     * Adds its filter before the ordering, keeping only listen ports flagged as endpoints.
     */
    public static final String SIP_PROXIES_FOR_ENDPOINT_QUERY = SIP_PROXIES_BASE_QUERY + " WHERE lp.endpoint = true " + ORDER_BY_PRIORITY;

    /**
     * Uses only the default comm profile set, unlike HANDLE_QUERY, and upper-cases the type so any
     * case of sip matches. Subtype is a LEFT JOIN, yet both variants compare its name, which drops
     * handles with no subtype, because a comparison with null is not true.
     */
    private static final String SIP_DETAILS_BASE_QUERY = "SELECT csuser.loginname as SMGRLoginName, "
            + "cshandle.credential as SIPHA1, "
            + "csdomain.domainname as SIPDOMAIN, "
            + "cshandle.handle as SIPUSERNAME, "
            + "csuser.isdeleted "
            + "FROM cshandle "
            + "JOIN csdomain ON cshandle.csdomainid = csdomain.id "
            + "JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
            + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id "
            + "JOIN cshandletypeenum ON cshandle.cshandletypeid = cshandletypeenum.id "
            + "LEFT JOIN cshandlesubtypeenum ON cshandle.cshandlesubtypeid = cshandlesubtypeenum.id "
            + "WHERE UPPER(cshandletypeenum.name) = 'SIP'";

    public static final String SIP_DETAILS_E164_QUERY = SIP_DETAILS_BASE_QUERY + "AND UPPER(cshandlesubtypeenum.name)='E164'";
    /**
     * Keeps username handles made of digits with an optional leading plus, using PostgreSQL's ~
     * regex match, whose length equals a parameter bound after the prefix parameters. With 5, both
     * +1234 and 12345 match, while 123456 and 12a45 do not.
     */
    public static final String SIP_DETAILS_JALTATIA_QUERY = SIP_DETAILS_BASE_QUERY + "AND UPPER(cshandlesubtypeenum.name)='USERNAME' AND cshandle.handle ~ '^(\\+)?(\\d)+$' AND length(cshandle.handle) = ?";

    /**
     * Reads the flattened settings table with one lowercase login-name array, in the same way as
     * SMGR_USER_DATA_CRITERIA_START, but needs no users prefix.
     */
    public static final String ALL = "SELECT "
               + "loginname, "
               + "credential, "
               + "handle, "
               + "handletype, "
               + "handlesubtype, "
               + "domainname, "
               + "isdeleted, "
               + "esm_fqdnoripaddr, "
               + "ps_fqdnoripaddr, "
               + "ec500state, "
               + "voicemailnumber, "
               + "sipport, "
               + "sipsecure, "
               + "sipserver, "
               + "sip_controller_list, "
               + "location "
               + "FROM aads_user_settings_data "
               + "WHERE LOWER(loginname) = ANY(?)";
    /**
     * Agent users are matched in lower case against the array parameter, and each linked extension
     * comes back as agentloginid.
     */
    public static final String GET_AGENT_LOGIN_INFO = "select ip.extension as agentloginid " +
            "from ipt_extension ip, ipt_agent_loginid ag " +
            "where ip.id = ag.loginidext_id and LOWER(ag.agentuser) = ANY(?)";

    /**
     * Unlike SMGR_USER_DATA_CRITERIA_EMAIL, this lowercases the stored handle, so the parameter
     * must be lowercase to match.
     */
    public static final String LOGINNAMES_BY_SMTP_HANDLE = "SELECT DISTINCT loginname FROM aads_user_settings_data WHERE (handletype = 'smtp' AND LOWER(handle) = ?)";


    /**
     * Has no WHERE clause; the users prefix alone limits rows to the selected users.
     */
    public static final String PS_ADDRESS_QUERY = "SELECT sipentity.fqdnoripaddr AS name,"
            + " csuser.loginname,"
            + " csuser.isdeleted"
            + " FROM pscommprofile"
            + " JOIN cscommprofile ON cscommprofile.id = pscommprofile.id"
            + " JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid"
            + " JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id"
            + " JOIN sipentity ON sipentity.id = pscommprofile.ps_sipentity_id";

    /**
     * Begins with and, so it fits only after a query that already has a WHERE clause, and it needs
     * a quoted list after IN.
     */
    public static final String LOGINNAME_IN = " and LOWER(csuser.loginname) IN";

    public static final String SIPENABLED = "SIPENABLED";
    /**
     * SIPHA1, SIPUSERNAME and SIPDOMAIN match the aliases SIP_DETAILS_BASE_QUERY gives to the
     * credential, handle and domain.
     */
    public static final String SIPHA1 = "SIPHA1";
    public static final String SIPUSERNAME = "SIPUSERNAME";
    public static final String SIPDOMAIN = "SIPDOMAIN";
    public static final String SIPENABLED_ON = "1";
    public static final String SIPDISABLED_OFF = "0";

    /**
     * Takes no parameters and filters on the application system type name and port 8443. Each
     * matching access profile yields a row, so more than one URI can come back.
     */
    public static final String CONFERENCE_PORTAL_URI_QUERY = "select rts_uri_access_profile.uri as CONFERENCE_PORTAL_URI "
            + "from rts_uri_access_profile, rts_access_profile, "
            + "rts_service_profile,rts_applicationsystem, rts_applicationsystemtype "
            + "where rts_applicationsystemtype.name ='MMCS' "
            + "and rts_access_profile.port = 8443 "
            + "and rts_applicationsystemtype.id = rts_applicationsystem.appsystemtypeid "
            + "and rts_applicationsystem.id = rts_service_profile.appsystemid "
            + "and rts_service_profile.id = rts_access_profile.id "
            + "and rts_access_profile.id = rts_uri_access_profile.id";

    public static final String CONFERENCE_PORTAL_URI = "CONFERENCE_PORTAL_URI";

    /**
     * Reads passcodes from each prefixed user's default comm profile set; the aliases match
     * PARTICIPANTPASSCODE and MODERATORPASSCODE.
     */
    public static final String CONFERENCE_PASSCODE_QUERY = "SELECT "
                + "mmcscommprofile.participantpasscode AS PARTICIPANTPASSCODE, "
                + "mmcscommprofile.moderatorpasscode AS MODERATORPASSCODE,"
                + "csuser.loginname AS SMGRLoginName, "
                + "csuser.isdeleted "
                + "FROM mmcscommprofile "
                + "JOIN cscommprofile ON cscommprofile.id = mmcscommprofile.id "
                + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
                + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id";

    public static final String PARTICIPANTPASSCODE = "PARTICIPANTPASSCODE";
    public static final String MODERATORPASSCODE = "MODERATORPASSCODE";

    /**
     * Joins the SIP entity referenced by pscommprofile.im_gateway_sipentity_id; ESMSRVRADDRESS and
     * ESMSRVRNAME name its two columns.
     */
    public static final String AMM_DETAILS_QUERY = "SELECT "
            + "sipentity.fqdnoripaddr AS ESMSRVRADDRESS, "
            + "sipentity.name AS ESMSRVRNAME, "
            + "csuser.loginname AS SMGRLoginName, "
            + "csuser.isdeleted "
            + "FROM sipentity "
            + "JOIN pscommprofile ON pscommprofile.im_gateway_sipentity_id = sipentity.id "
            + "JOIN cscommprofile ON cscommprofile.id = pscommprofile.id "
            + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
            + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id ";
    public static final String ESMSRVRADDRESS = "ESMSRVRADDRESS";

    public static final String ESMSRVRNAME = "ESMSRVRNAME";
    public static final String ESMPORTNUMBER = "ESMPORTNUMBER";

    public static final String SETTING_AGENT_LOGIN_ID = "AGENT_LOGIN_ID";

    /**
     * Returns the station's EC500 state and voicemail number for users whose default comm profile
     * set links a CM station.
     */
    public static final String EC500_DETAILS_QUERY = "SELECT "
            + "ipt_station.ec500state AS EC500ENABLED, "
            + "ipt_station.voicemailnumber AS EC500VOICEMAILNUMBER, "
            + "csuser.loginname AS SMGRLoginName, "
            + "csuser.isdeleted "
            + "FROM ipt_station "
            + "JOIN cmcommprofile ON cmcommprofile.station_id = ipt_station.id "
            + "JOIN cscommprofile ON cscommprofile.id = cmcommprofile.id "
            + "JOIN cscommprofileset ON cscommprofileset.id = cscommprofile.cscommprofilesetid "
            + "JOIN users as csuser ON csuser.defaultcommprofilesetid = cscommprofileset.id";
    public static final String EC500ENABLED = "EC500ENABLED";
    public static final String EC500VOICEMAILNUMBER = "EC500VOICEMAILNUMBER";

    /**
     * Like HANDLE_QUERY, it joins every comm profile set of the user and ends with IN for a
     * lowercase quoted list. It adds names and language and omits isdeleted.
     */
    public static final String SMGR_QUERY_ON_HANDLE = "select "
            + "csuser.loginname as SMGRLoginName,"
            + "csuser.userupdatedatetime as LastUpdatedTime,"
            + "csuser.givennameascii as ASCIIFirstName,"
            + "csuser.surnameascii as ASCIILastName,"
            + "csuser.givenname as FirstName,"
            + "csuser.surname as LastName,"
            + "csuser.preferredlanguage as PreferredLanguage,"
            + "cshandle.handle,"
            + "cshandle.credential,"
            + "cshandletypeenum.name as handletype,"
            + "csdomain.domainname ,"
            + "cshandlesubtypeenum.name as handlesubtype "
            + "from cshandle INNER JOIN cshandletypeenum ON cshandletypeenum.id = cshandle.cshandletypeid "
            + "INNER JOIN csdomain ON csdomain.id = cshandle.csdomainid "
            + "INNER JOIN cscommprofileset ON cshandle.cscommprofilesetid = cscommprofileset.id "
            + "LEFT OUTER JOIN cshandlesubtypeenum ON cshandlesubtypeenum.id  = cshandle.cshandlesubtypeid "
            + "INNER JOIN csuser ON cscommprofileset.csuserid = csuser.id where LOWER(csuser.loginname) IN ";

    /**
     * Ends with a trailing and, so one more condition must be appended. Only rows with isdeleted
     * false come back, and the aliases match ASCIIFIRSTNAME through WORKPHONE and ESMSRVRNAME.
     */
    public static final String SMGR_QUERY_GET_HANDLE_FROM_AADS_STAGING_DATA = "select "
            + "loginname as SMGRLoginName, "
            + "userupdatedatetime as LastUpdatedTime,"
            + "phonejson, "
            + "givennameascii as ASCIIFirstName, "
            + "surnameascii as ASCIILastName, "
            + " givenname as FirstName, "
            + "surname as LastName,"
            + " preferredlanguage as PreferredLanguage, "
            + "handle, "
            + "credential, "
            + "domainname,"
            + " handletype, "
            + " handlesubtype, "
            + "handlejson, "
            + " fax as FaxNumber, "
            + "pager as Pager, "
            + "businessphone as WorkPhone, "
            + "esmsrvrname as ESMSRVRNAME, "
            + "isdeleted,"
            + "handlejson , "
            + "displayname as DisplayName, "
            + " department as Department,"
            + "localityjson"
            + " from aads_staging_data where "
            + " isdeleted=false and ";

    /**
     * Same columns, further limited to rows with defaultcommprofile = true.
     */
    public static final String SMGR_QUERY_GET_HANDLE_FROM_AADS_STAGING_DATA_FOR_DEFAULT =
            "select "
                    + "loginname as SMGRLoginName, "
                    + "userupdatedatetime as LastUpdatedTime,"
                    + "phonejson, "
                    + "givennameascii as ASCIIFirstName, "
                    + "surnameascii as ASCIILastName, "
                    + " givenname as FirstName, "
                    + "surname as LastName,"
                    + " preferredlanguage as PreferredLanguage, "
                    + "handle, "
                    + "credential, "
                    + "domainname,"
                    + " handletype, "
                    + " handlesubtype, "
                    + "handlejson, "
                    + " fax as FaxNumber, "
                    + "pager as Pager, "
                    + "businessphone as WorkPhone, "
                    + "esmsrvrname as ESMSRVRNAME, "
                    + "isdeleted,"
                    + "handlejson , "
                    + "displayname as DisplayName, "
                    + " department as Department,"
                    + "localityjson"
                    + " from aads_staging_data where defaultcommprofile = true and "
                    + "isdeleted=false and ";

    /**
     * Lists two tables separated by a comma, so the appended condition must relate
     * aads_staging_data to aads_all_attribute_values, or every staging row pairs with every
     * attribute row. In PostgreSQL the parentheses in distinct(...) only group the first column,
     * and DISTINCT applies to the whole selected row.
     */
    public static final String SMGR_QUERY_GET_HANDLE_FROM_AADS_STAGING_DATA_FOR_DEFAULT_ALL_QUERY =
            "select distinct(aads_staging_data.loginname) as SMGRLoginName, "
                    + "userupdatedatetime as LastUpdatedTime,"
                    + "phonejson, "
                    + "givennameascii as ASCIIFirstName, "
                    + "surnameascii as ASCIILastName, "
                    + " givenname as FirstName, "
                    + "surname as LastName,"
                    + " preferredlanguage as PreferredLanguage, "
                    + "handle, "
                    + "credential, "
                    + "domainname,"
                    + " handletype, "
                    + " handlesubtype, "
                    + "handlejson, "
                    + " fax as FaxNumber, "
                    + "pager as Pager, "
                    + "businessphone as WorkPhone, "
                    + "esmsrvrname as ESMSRVRNAME, "
                    + "isdeleted,"
                    + "handlejson , "
                    + "displayname as DisplayName, "
                    + " department as Department,"
                    + "localityjson"
                    + " from aads_staging_data ,aads_all_attribute_values where defaultcommprofile = true and "
                    + "isdeleted=false and ";
    /**
     * Ends with where, so the caller supplies the whole filter; each matching login name comes
     * back once.
     */
    public static final String SMGR_QUERY_ALL_ATTRIBUTE_TABLE = "select distinct(loginname) from aads_all_attribute_values where ";

    /**
     * Returns default-profile, non-deleted staging rows for a quoted list after in; loginname is
     * not lowercased, so the match is case-sensitive.
     */
    public static final String SMGR_QUERY_AADS_STAGING_TABLE = " select distinct(aads_staging_data.loginname) as SMGRLoginName, "
            + "userupdatedatetime as LastUpdatedTime,"
            + "phonejson, "
            + "givennameascii as ASCIIFirstName, "
            + "surnameascii as ASCIILastName, "
            + " givenname as FirstName, "
            + "surname as LastName,"
            + " preferredlanguage as PreferredLanguage, "
            + "handle, "
            + "credential, "
            + "domainname,"
            + " handletype, "
            + " handlesubtype, "
            + "handlejson, "
            + " fax as FaxNumber, "
            + "pager as Pager, "
            + "businessphone as WorkPhone, "
            + "esmsrvrname as ESMSRVRNAME, "
            + "isdeleted,"
            + "handlejson , "
            + "displayname as DisplayName, "
            + " department as Department,"
            + "localityjson"
            + " from aads_staging_data "
            + "where defaultcommprofile = true and "
            + "isdeleted=false and loginname in ";


    /**
     * Like the default all-attribute query but without the defaultcommprofile filter; the comma
     * join needs the same linking condition.
     */
    public static final String SMGR_QUERY_GET_HANDLE_FROM_AADS_STAGING_DATA_ALL_QUERY = "select distinct(aads_staging_data.loginname) as SMGRLoginName, "
            + "userupdatedatetime as LastUpdatedTime,"
            + "phonejson, "
            + "givennameascii as ASCIIFirstName, "
            + "surnameascii as ASCIILastName, "
            + " givenname as FirstName, "
            + "surname as LastName,"
            + " preferredlanguage as PreferredLanguage, "
            + "handle, "
            + "credential, "
            + "domainname,"
            + " handletype, "
            + " handlesubtype, "
            + "handlejson, "
            + " fax as FaxNumber, "
            + "pager as Pager, "
            + "businessphone as WorkPhone, "
            + "esmsrvrname as ESMSRVRNAME, "
            + "isdeleted,"
            + "handlejson , "
            + "displayname as DisplayName, "
            + " department as Department,"
            + "localityjson"
            + " from aads_staging_data , aads_all_attribute_values where "
            + "isdeleted=false and ";



    /**
     * Same as SMGR_QUERY_AADS_STAGING_TABLE, but ends with a trailing and, leaving the search
     * condition to the caller.
     */
    public static final String SMGR_QUERY_FOR_ENHANCED_SEARCH_IN_AADS_STAGING_TABLE = " select distinct(aads_staging_data.loginname) as SMGRLoginName, "
            + "userupdatedatetime as LastUpdatedTime,"
            + "phonejson, "
            + "givennameascii as ASCIIFirstName, "
            + "surnameascii as ASCIILastName, "
            + " givenname as FirstName, "
            + "surname as LastName,"
            + " preferredlanguage as PreferredLanguage, "
            + "handle, "
            + "credential, "
            + "domainname,"
            + " handletype, "
            + " handlesubtype, "
            + "handlejson, "
            + " fax as FaxNumber, "
            + "pager as Pager, "
            + "businessphone as WorkPhone, "
            + "esmsrvrname as ESMSRVRNAME, "
            + "isdeleted,"
            + "handlejson , "
            + "displayname as DisplayName, "
            + " department as Department,"
            + "localityjson"
            + " from aads_staging_data "
            + "where defaultcommprofile = true and "
            + "isdeleted=false and ";

    /**
     * Matches lowercased login names, so the IN list must hold lowercase names; the columns match
     * SECURITY_CODE, MODERATOR_PIN, EVENT_CODE and LOCATION.
     */
    public static final String SMGR_QUERY_GET_CONFERENCE_DETAILS_DATA =
            "select loginname as loginName, securitycode, moderatorpin, eventconfcode, location from mmcscommprofile where LOWER (loginname) in ";

    public static final String SECURITY_CODE = "securitycode";
    public static final String MODERATOR_PIN = "moderatorpin";
    public static final String EVENT_CODE = "eventconfcode";
    public static final String LOCATION = "location";

    /**
     * These are aliases from SMGR_QUERY_ON_HANDLE and the staging queries; DISPLAYNAME,
     * DEPARTMENT, FAXNUMBER, PAGER and WORKPHONE come only from the staging ones.
     */
    public static final String ASCIIFIRSTNAME  = "ASCIIFirstName";
    public static final String ASCIILASTNAME  = "ASCIILastName";
    public static final String FIRSTNAME  ="FirstName";
    public static final String LASTNAME  = "LastName";
    public static final String DISPLAYNAME  = "DisplayName";
    public static final String DEPARTMENT  = "Department";
    public static final String PREFERREDLANGUAGE  = "PreferredLanguage";
    public static final String FAXNUMBER  = "FaxNumber";
    public static final String PAGER  = "Pager";
    public static final String WORKPHONE  = "WorkPhone";

    /**
     * Column names returned by GET_ASMINSTANCE_ID.
     */
    public static final String ASMINSTACE_ID = "asminstance_id";
    public static final String ID = "id";

    public static final String MGMTACCSPNTHSTNAME = "managementaccesspointhostname";
    public static final String HOME_LOCATION_NAME = "HomeLocationName";
    public static final String HOME_LOCATION_ID = "HomeLocationId";

    public static final String CSUSERID = "csuserid";
    /**
     * Qualified with the public schema, the same value DRS_SCHEMA holds.
     */
    public static final String DRS_SYNC_STATUS = "SELECT status FROM public.AADS_SYNC_STATUS";
    /**
     * Ends with IN and expects a list of csuser ids. Only SIP comm profiles in the default set
     * count, and a user assigned to two SM instances gives two rows.
     */
    public static final String GET_ASMINSTANCE_ID = "select asminstance_id,csuser.id,asminstance.managementaccesspointhostname "
            + "from asmusercommunityassign, csuser,cscommprofile,asmcommprofile,asminstance "
            + " where asmusercommunityassign.asmusercommunity_id = asmcommprofile .usercommunity_id "
            + " and  asmcommprofile.id = cscommprofile.id "
            + "and cscommprofile.cscommprofilesetid = csuser.defaultcommprofilesetid "
            + " and asmusercommunityassign.asminstance_id = asminstance.id "
            + "and cscommprofile.commprofiletype='SIP'"
            + "and csuser.id IN ";


    public static final String UPDATED_TIME = "updated_time";


    /**
     * max returns exactly one row, labelled updated_time as in UPDATED_TIME, and its value is null
     * when the table is empty.
     */
    public static final String GET_LATEST_UPDATED_USER = "select max(aads_staging_data_update_time) as updated_time from aads_staging_data ";

    /**
     * Built as this + lower + GET_AADS_CONTACT_EVENT_SECOND_PART + upper. Both bounds are
     * inclusive and are appended as literals, so timestamps need QUOTE on each side.
     */
    public static final String GET_AADS_CONTACT_EVENT = "select distinct(loginname), csuser_original_id, handlejson, isdeleted " +
            "from aads_staging_data where aads_staging_data_update_time >= ";

    public static final String GET_AADS_CONTACT_EVENT_SECOND_PART = " and aads_staging_data_update_time <= ";

    /**
     * PostgreSQL folds the unquoted alias SMAssedIpAddress in ASM_DETAILS_FOR_AADS to lowercase,
     * so this spelling matches the returned label.
     */
    public static final String SM_DB_IPADDRESS = "smassedipaddress";

    /**
     * The two parameters are alternative host addresses; each SM instance whose
     * aads_applicationsystem_id points to a system on either host yields a row.
     */
    public static final String ASM_DETAILS_FOR_AADS = "select  rts_host.address as AADSAddress, "
            + " managementaccesspointhostname,sipentity.fqdnoripaddr  as SMAssedIpAddress "
            + " from rts_applicationsystemtype,rts_applicationsystem,asminstance,rts_host,sipentity "
            + " where rts_applicationsystem.host_id = rts_host.id and asminstance.sipentity_id = sipentity.id and asminstance.aads_applicationsystem_id = rts_applicationsystem.id and "
            + "  rts_applicationsystem.appsystemtypeid = rts_applicationsystemtype.id and "
            + " rts_applicationsystemtype.displaykey = 'Jaltatia Aura Device Services' and (rts_host.address = ? or rts_host.address = ?) ";

    public static final String DB_RUNNING_CHECK = "SELECT 1";

    public static final String DRS_HEALTH_STATUS = "SELECT health_status,healthupdatetime FROM AADS_DRS_HEALTH_STATUS";

    /**
     * Ordered by CUSERID so one user's rows come together. DELETE_USER_COMMUNITY takes an id list
     * after IN, and the EXISTS check returns one boolean for a single CUSERID.
     */
    public static final String SELECT_USER_COMMUNITY = "SELECT * FROM AADS_USER_COMMUNITY_DETAILS ORDER BY CUSERID";
    public static final String DELETE_USER_COMMUNITY = "DELETE FROM AADS_USER_COMMUNITY_DETAILS WHERE id IN ";
    public static final String CHECK_CSUSER_USER_COMMUNITY_MOVEMENT = "SELECT EXISTS (SELECT 1 FROM AADS_USER_COMMUNITY_DETAILS WHERE CUSERID = ? LIMIT 1)";

    public static final String DRS_SCHEMA = "public";

    public static final String GET_LOGINNAME_BY_CONTACT_ADDRESS = "select usr.loginname " +
        "from cscontactaddress as addr, csprivatecontactinfo as priv, csuser as usr" +
        " where usr.id = priv.csuserid and priv.id = addr.csprivatecontactinfoid " +
        "and addr.address = ?";

    public static final String GET_LOGINNAME_BY_CONTACT_ADDRESS_AS_HANDLE = "select usr.loginname " +
        "from csuser as usr, cshandle as hnd, csdomain as dom" +
        " where (usr.defaultcommprofilesetid =hnd.cscommprofilesetid AND hnd.csdomainid = dom.id AND ((hnd.handle = ?) OR " +
        "(hnd.handle = ? AND LOWER(dom.domainname)= LOWER(?))))";


    public static final Set<String> nonHandleSet = new HashSet<>();
    static {
      // Ten names that mix staging attribute names such as sip-username-address with column labels
      // such as cmExtension and csuserid; HashSet.contains is case-sensitive.
      nonHandleSet.add("sip-username-address");
      nonHandleSet.add("sip-username-password");
      nonHandleSet.add("uid");
      nonHandleSet.add("givenname");
      nonHandleSet.add("cmExtension");
      nonHandleSet.add("primaryCMAddress");
      nonHandleSet.add("secondaryCMAddress");
      nonHandleSet.add("primarySMAddress");
      nonHandleSet.add("secondarySMAddress");
      nonHandleSet.add("csuserid");
    }

    public static final String GET_DATA_STORAGE_CLUSTERING =  "SELECT value FROM asmprovparm WHERE name = ?";

    /**
     * Ends with VALUES; append tuples built from OPENBRACE, QUOTE, QUOTEANDCOMMA and CLOSINGBRACE,
     * separated by COMMA, e.g. " ('a','b'), ('c','d')". The client_scope and redirect_uris inserts
     * are completed the same way.
     */
    public static final String INSERT_FAILED_USERS = "INSERT INTO AADS_FAILED_USERS (email,date) VALUES ";
    public static final String INSERT_UPSINTO_CLIENT_SCOPE =
            "INSERT INTO client_scope (id,name,realm_id,description,protocol) VALUES ";

    public static final String INSERT_REDIRECT_URIS_AADS =
            "INSERT INTO redirect_uris(client_id,value) VALUES ";

    /**
     * Ends with LIMIT, so a row count is appended as text; DELETE_FAILED_USERS then takes a quoted
     * email list after IN.
     */
    public static final String GET_FAILED_USERS = "SELECT EMAIL FROM AADS_FAILED_USERS LIMIT ";

    public static final String DELETE_FAILED_USERS = "DELETE FROM AADS_FAILED_USERS WHERE EMAIL IN ";

    /**
     * 't' and 'f' are PostgreSQL boolean literals, so this returns deleted login names and
     * GET_LOGINNAME_AADS_STAGING_DATA returns the non-deleted ones from a list.
     */
    public static final String GET_DELETED_LOGINNAMES =
            "SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE ISDELETED='t'";

    /**
     * Ends with = and needs one login name wrapped in QUOTE on each side.
     */
    public static final String GET_CMEXTENSION_FOR_LOGINNAMES = "SELECT CMEXTENSION FROM AADS_STAGING_DATA WHERE LOGINNAME = ";

    /**
     * Both deletes end with IN, so one quoted list can remove a user from the attribute table and
     * the staging table.
     */
    public static final String DELETE_ALL_ATTRIBUTES = "DELETE FROM AADS_ALL_ATTRIBUTE_VALUES WHERE LOGINNAME IN ";

    public static final String DELETE_AADS_STAGING_DATA = "DELETE FROM AADS_STAGING_DATA WHERE LOGINNAME IN ";

    public static final String GET_LOGINNAME_AADS_STAGING_DATA = "SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE ISDELETED='f' AND LOGINNAME IN ";

    /**
     * One exact, case-sensitive handle parameter; each matching staging row gives a login name, so
     * repeats are possible.
     */
    public static final String GET_LOGINNAME_FROM_HANDLE_AADS_STAGING_DATA = "SELECT LOGINNAME FROM AADS_STAGING_DATA WHERE HANDLE = ?  ";

    /**
     * Blocks instantiation, so the class only groups constants.
     */
    private DAOConstants() {}
}
