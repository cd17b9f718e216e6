/*
 * Writes PPM contacts to the Cassandra table ppm_contacts in keyspace CAS_Common_Data, one row per
 * contact, and reads them back grouped by login name. savePPMData flattens each PPMData into one
 * insert per contact and stores the phone and endpoint lists as JSON text. getPPMData pages
 * through a list of logins, queries rows changed after a timestamp, and rebuilds PPMData objects.
 * getUpdatedUserCount counts changed rows, and createInitialUpgradeSteps defines the keyspace and
 * table that every query here names. Column names must stay identical across the insert, the row
 * mapping and the schema.
 */
package com.jaltatia.cas.drs.dao.impl;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.drs.common.ContactPhoneData;
import com.jaltatia.cas.drs.common.EndPointData;
import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.dao.PPMDataStore;
import com.jaltatia.cas.drs.dao.util.DRSPojoMapper;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.AbstractCassandraDataStoreBase;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.AddKeyspaceUpgradeStep;
import com.jaltatia.cas.upgrade.step.AddTableUpgradeStep;
import com.jaltatia.cas.upgrade.step.ColumnDefinition;
import com.jaltatia.cas.upgrade.step.UpgradeStep;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class stores and reads PPM contact data in the Cassandra
 * ppm_contacts table by extending the Abstract Data Store and
 * implementing individual methods.
 */
public class PPMDataStoreImpl extends AbstractCassandraDataStoreBase implements PPMDataStore {

    /**
     * Used both for the session factory and for the upgrade steps, so data access and schema
     * creation target the same keyspace.
     */
    private static final String         KEY_SPACE  = "CAS_Common_Data";

    private static final Logger LOGGER = LoggerManager.getLogger(PPMDataStoreImpl.class.getName());

    /**
     * Private so outside code goes through the no-argument constructor, which always binds the
     * session to KEY_SPACE.
     */
    private PPMDataStoreImpl(SessionFactory sessionFactory) {
        super(sessionFactory);
    }

    public PPMDataStoreImpl() {
        this(new SessionFactory(KEY_SPACE));
    }

   @Override
    public void savePPMData(List<PPMData> ppmDataList)  throws CommonDataStoreException{
        if (!CommonUtils.isCollectionNullOrEmpty(ppmDataList)) {
            List<String> cols = null;
            List<Object> vals = null;

            for (PPMData ppmData : ppmDataList) {

                // The parent's user id and login name are repeated on every contact row, because
                // the read side rebuilds the grouping from the smgrloginNm column.
                for (PPMContact ppmContact : ppmData.getContactList()) {
                    // Fresh lists for each contact keep one contact's columns out of the next
                    // insert. cols and vals are always filled together so each name stays at the
                    // same index as its value.
                    cols = new ArrayList<>();
                    vals = new ArrayList<>();
                    addToList(cols, vals, "csuserid", ppmData.getCsUserId());
                    addToList(cols, vals, "smgrloginNm", ppmData.getCsUserLoginName());
                    addToList(cols, vals, "cscontactid", ppmContact.getCsContactId());
                    addToList(cols, vals, "address", ppmContact.getCsAddress());
                    addToList(cols, vals, "fNm", ppmContact.getFirstName());
                    addToList(cols, vals, "fNmAscii", ppmContact.getFirstNameAscii());
                    addToList(cols, vals, "lNm", ppmContact.getLastName());
                    addToList(cols, vals, "lNmAscii", ppmContact.getLastNameAscii());
                    addToList(cols, vals, "mNm", ppmContact.getMiddleName());
                    addToList(cols, vals, "dispNm", ppmContact.getDisplayName());
                    addToList(cols, vals, "dispNmAscii", ppmContact.getDisplayNameAscii());
                    addToList(cols, vals, "notes", ppmContact.getNotes());
                    addToList(cols, vals, "endptdisplaynm", ppmContact.getEndPointDisplayName());
                    addToList(cols, vals, "description", ppmContact.getDescription());
                    addToList(cols, vals, "group", ppmContact.getGroup());
                    addToList(cols, vals, "parentgroup", ppmContact.getParentGroup());
                    addToList(cols, vals, "isbuddy", ppmContact.isBuddy());
                    addToList(cols, vals, "isDeleted", ppmContact.isDeleted());
                    // The column is spelled perflang here, in the row mapping and in the schema;
                    // renaming it in only one place would break reads or writes.
                    addToList(cols, vals, "perflang", ppmContact.getPrefLang());
                    addToList(cols, vals, "ppmalias", ppmContact.getPpmAlias());
                    addToList(cols, vals, "sipusername", ppmContact.getUserName());
                    addToList(cols, vals, "sipuserpassword", ppmContact.getPassword());
                    addToList(cols, vals, "videocapable", ppmContact.isVideoCapable());

                    // If JSON serialization fails, the error is logged and the column is simply
                    // left out of this insert, while the rest of the row is still written.
                    try {
                        String phoneDataJson = DRSPojoMapper.toJson(ppmContact.getPhoneData(), false);
                        addToList(cols, vals, "contactphonedata", phoneDataJson);
                    } catch (IOException e) {
                        LOGGER.logException(e);
                    }
                    
                    try {
                        String endPtDataJson = DRSPojoMapper.toJson(ppmContact.getEndPointData(), false);
                        addToList(cols, vals, "endptdata", endPtDataJson);
                    } catch (IOException e) {
                        LOGGER.logException(e);
                    }
                    
                    // lstUpDtTm is the column that getPPMData and getUpdatedUserCount filter on,
                    // so it must be set for a row to appear as changed.
                    addToList(cols, vals, "lstUpDtTm", ppmContact.getUpdateddateTime());

                    
                    // The insert pairs column names and values by position, using the two aligned
                    // lists built above.
                    executeBase(QueryBuilder.insertInto("ppm_contacts").values(cols.toArray(new String[0]), vals.toArray()));
                }

            }
        }

    }

    @Override
    public List<PPMData> getPPMData(int offSet, int fetchSize, long lastUpdated, List<String> smgrLogins) throws CommonDataStoreException {
        LOGGER.logBuilderFine("getPPMData ", smgrLogins, lastUpdated);
        Iterator<Row> resultIterator = null;
        List<PPMData> ppmDataList = new ArrayList<>();
        Map<String, PPMData> smgrAddedContact = new HashMap<>();
        PPMData ppmData = null;
        // Paging is applied to login names, not to rows. With logins [a, b, c, d], offSet 1 and
        // fetchSize 2, only b and c are queried, one query each, however many contacts each has.
        for (String smgrLoginName : smgrLogins.stream().skip(offSet).limit(fetchSize).collect(Collectors.toList())) {

            // allowFiltering lets Cassandra accept the range condition on lstUpDtTm. Because the
            // comparison is gt, a row stamped exactly lastUpdated is excluded.
            resultIterator = executeBase(
                    QueryBuilder.select().all().from("ppm_contacts").where(QueryBuilder.eq("smgrloginNm", smgrLoginName))
                            .and(QueryBuilder.gt("lstUpDtTm", lastUpdated)).allowFiltering()).iterator();
            if (resultIterator != null) {
                while (resultIterator.hasNext()) {
                    Row row = resultIterator.next();

                    // Each row becomes one PPMContact, using the same column names that
                    // savePPMData writes.
                    PPMContact ppmContact = new PPMContact();
                    ppmContact.setCsUserLoginName(row.getString("smgrloginNm"));
                    ppmContact.setCsUserId(row.getLong("csuserid"));
                    ppmContact.setCsContactId(row.getLong("cscontactid"));
                    ppmContact.setCsAddress(row.getString("address"));
                    ppmContact.setFirstName(row.getString("fNm"));
                    ppmContact.setFirstNameAscii(row.getString("fNmAscii"));
                    ppmContact.setLastName(row.getString("lNm"));
                    ppmContact.setLastNameAscii(row.getString("lNmAscii"));
                    ppmContact.setMiddleName(row.getString("mNm"));
                    ppmContact.setDisplayName(row.getString("dispNm"));
                    ppmContact.setDisplayNameAscii(row.getString("dispNmAscii"));
                    ppmContact.setEndPointDisplayName(row.getString("endptdisplaynm"));
                    ppmContact.setPrefLang(row.getString("perflang"));
                    ppmContact.setGroup(row.getString("group"));
                    ppmContact.setParentGroup(row.getString("parentgroup"));
                    ppmContact.setDeleted(row.getBool("isDeleted"));
                    ppmContact.setBuddy(row.getBool("isbuddy"));
                    ppmContact.setUserName(row.getString("sipusername"));
                    ppmContact.setPassword(row.getString("sipuserpassword"));
                    ppmContact.setNotes(row.getString("notes"));
                    
                    List<ContactPhoneData> contactPhoneData = null;
                    String contactPhoneDataJsonString = row.getString("contactphonedata");
                    // A missing JSON column leaves the list null. A parse failure is logged and
                    // also leaves it null, so one malformed row does not stop the read.
                    if (contactPhoneDataJsonString != null) {
                        try {
                            contactPhoneData = DRSPojoMapper.fromJson(contactPhoneDataJsonString, new TypeReference<List<ContactPhoneData>>() {
                            });
                        } catch (Exception e) {
                            LOGGER.error("Exception while unmarshalling Contact Phone Data User object", e);
                        }
                    }
                    
                    String endPointDataJsonString = row.getString("endptdata");
                    List<EndPointData> endPointData = null;
                    if (endPointDataJsonString != null) {
                        try {
                            endPointData = DRSPojoMapper.fromJson(endPointDataJsonString, new TypeReference<List<EndPointData>>() {
                            });
                        } catch (Exception e) {
                            LOGGER.error("Exception while unmarshalling EndPoint User object", e);
                        }
                    }
                    ppmContact.setPhoneData(contactPhoneData);
                    ppmContact.setEndPointData(endPointData);
                    ppmContact.setUpdateddateTime(row.getLong("lstUpDtTm"));
                    ppmContact.setDescription(row.getString("description"));
                    ppmContact.setPpmAlias(row.getString("ppmalias"));
                    ppmContact.setVideoCapable(row.getBool("videocapable"));
                    // The map groups contacts by login name, and the first row seen for a login
                    // creates its PPMData.
                    ppmData = smgrAddedContact.computeIfAbsent(row.getString("smgrloginNm"), k -> new PPMData());
                    ppmData.setContact(ppmContact);
                      LOGGER.logBuilderFinest("ppmContact  is  ", ppmContact);   
                      LOGGER.logBuilderFinest("ppmData  is  ", ppmData);   
                    // The group is added to the result only when its contact list holds exactly
                    // one entry. A login with several rows therefore appears once, with the user
                    // id and login of the row that made the size one.
                    if (ppmData.getContactList().size() == 1) {
                        ppmData.setCsUserId(ppmContact.getCsUserId());
                        ppmData.setCsUserLoginName(ppmContact.getCsUserLoginName());
                        ppmDataList.add(ppmData);
                    }
                }
            }
        }
        LOGGER.logBuilderFinest("ppmDataList   is  ", ppmDataList);  
        // The list follows the order in which logins were first seen, which matches the order of
        // the paged login names.
        return ppmDataList;
    }

    @Override
    public long getUpdatedUserCount(long lastUpdated) throws CommonDataStoreException {

        long totalUsers = 0;

        // Uses the same strict gt filter on lstUpDtTm as getPPMData, so the count and the fetched
        // rows agree on the cutoff.
        Select where = QueryBuilder.select().countAll().from("ppm_contacts").where(QueryBuilder.gt("lstUpDtTm", lastUpdated)).allowFiltering();
        LOGGER.logBuilderFinest("Query is ", where);
        Row row = executeBase(where).one();

        // executeBase(...).one() returns the single aggregate row, and COUNT reads the count value
        // from it.
        totalUsers = row.getLong("COUNT");

        LOGGER.logBuilderFine("There are ", totalUsers, " users update for feature ");
        return totalUsers;

    }

    /**
     * Returns two steps linked through an intermediate version, so the keyspace exists before the
     * table is created. With startingVersion "1" and resultingVersion "2", the keyspace step goes
     * from 1 to 2_a and the table step from 2_a to 2. The column list must include every column
     * name that savePPMData writes and getPPMData reads.
     */
    public static Collection<UpgradeStep> createInitialUpgradeSteps(SessionFactory sessionFactory, String startingVersion, String resultingVersion) {
        //set up the upgrade steps needed to create the initial database
        List<UpgradeStep> upgradeSteps = new LinkedList<>();

        //create the keyspace
        upgradeSteps.add(new AddKeyspaceUpgradeStep(sessionFactory, startingVersion, resultingVersion + "_a", KEY_SPACE));

        //create the ppm_contacts table
        upgradeSteps
                .add(new AddTableUpgradeStep(sessionFactory, resultingVersion + "_a", resultingVersion, KEY_SPACE, "ppm_contacts",
                        Arrays.asList(new ColumnDefinition("csuserid", DataType.bigint()), new ColumnDefinition("smgrloginNm", DataType.text()),
                                new ColumnDefinition("cscontactid", DataType.bigint()), new ColumnDefinition("address", DataType.text()),
                                new ColumnDefinition("fNm", DataType.text()), new ColumnDefinition("fNmAscii", DataType.text()),
                                new ColumnDefinition("lNm", DataType.text()), new ColumnDefinition("lNmAscii", DataType.text()),
                                new ColumnDefinition("mNm", DataType.text()), new ColumnDefinition("notes", DataType.text()),
                                new ColumnDefinition("dispNm", DataType.text()), new ColumnDefinition("dispNmAscii", DataType.text()),
                                new ColumnDefinition("endptdisplaynm", DataType.text()), new ColumnDefinition("description", DataType.text()),
                                new ColumnDefinition("group", DataType.text()), new ColumnDefinition("parentgroup", DataType.text()),
                                new ColumnDefinition("isbuddy", DataType.cboolean()), new ColumnDefinition("isDeleted", DataType.cboolean()),
                                new ColumnDefinition("perflang", DataType.text()), new ColumnDefinition("ppmaddr", DataType.text()),
                                new ColumnDefinition("ppmalias", DataType.text()), new ColumnDefinition("sipusername", DataType.text()),
                                new ColumnDefinition("sipuserpassword", DataType.text()), new ColumnDefinition("videocapable", DataType.cboolean()),
                                new ColumnDefinition("contactphonedata", DataType.text()), new ColumnDefinition("endptdata", DataType.text()),
                                new ColumnDefinition("lstUpDtTm", DataType.bigint())),
                        Arrays.asList("smgrloginNm", "cscontactid")));

        // The LinkedList keeps the steps in insertion order, so the keyspace step stays ahead of
        // the table step.
        return upgradeSteps;
    }

}
