-- The SMGR and AADS tables the DRS DAOs read and write, in their plainest form: only the columns their queries name.

-- SMGR users, their handles and communication profiles
CREATE TABLE csuser (id bigint PRIMARY KEY, loginname text, userupdatedatetime timestamp, updatedatetime timestamp,
    isdeleted boolean DEFAULT false, defaultcommprofilesetid bigint, defaultcontactlistid bigint,
    givenname text, givennameascii text, surname text, surnameascii text, middlename text, displayname text,
    displaynameascii text, preferredlanguage text, username text, userpassword text, description text);
CREATE TABLE csdomain (id bigint PRIMARY KEY, domainname text);
CREATE TABLE cshandletypeenum (id bigint PRIMARY KEY, name text);
CREATE TABLE cshandlesubtypeenum (id bigint PRIMARY KEY, name text);
CREATE TABLE cscommprofileset (id bigint PRIMARY KEY, csuserid bigint);
CREATE TABLE cshandle (cscommprofilesetid bigint, cshandletypeid bigint, cshandlesubtypeid bigint, csdomainid bigint,
    handle text, credential text);
CREATE TABLE cscommprofile (id bigint PRIMARY KEY, cscommprofilesetid bigint, commprofiletype text);

-- Session managers, user communities and SIP entities
CREATE TABLE sipentity (id bigint PRIMARY KEY, name text, fqdnoripaddr text);
CREATE TABLE listenport (sipentity_id bigint, portnumber integer, transportprotocol text, endpoint boolean);
CREATE TABLE asminstance (id bigint PRIMARY KEY, sipentity_id bigint, managementaccesspointhostname text,
    aads_applicationsystem_id bigint);
CREATE TABLE asmusercommunity (id bigint PRIMARY KEY);
CREATE TABLE asmusercommunityassign (asmusercommunity_id bigint, asminstance_id bigint, priorityorder integer);
CREATE TABLE routingorigination (id bigint PRIMARY KEY, name text);
CREATE TABLE asmcommprofile (id bigint PRIMARY KEY, usercommunity_id bigint, homelocation_id bigint);
CREATE TABLE asmprovparm (name text, value text);

-- Communication Manager stations and extensions
CREATE TABLE ipt_extension (id bigint PRIMARY KEY, extension text, cm_id bigint);
CREATE TABLE ipt_cm_conn (cm_id bigint, ipaddress1 text, ipaddress2 text);
CREATE TABLE ipt_station (id bigint PRIMARY KEY, extension_id bigint, ec500state text, voicemailnumber text);
CREATE TABLE cmcommprofile (id bigint PRIMARY KEY, station_id bigint);
CREATE TABLE ipt_agent_loginid (loginidext_id bigint, agentuser text);

-- Presence and conferencing
CREATE TABLE pscommprofile (id bigint PRIMARY KEY, ps_sipentity_id bigint, im_gateway_sipentity_id bigint);
CREATE TABLE mmcscommprofile (id bigint PRIMARY KEY, loginname text, participantpasscode text, moderatorpasscode text,
    securitycode text, moderatorpin text, eventconfcode text, location text);
CREATE TABLE rts_host (id bigint PRIMARY KEY, address text);
CREATE TABLE rts_applicationsystemtype (id bigint PRIMARY KEY, name text, displaykey text);
CREATE TABLE rts_applicationsystem (id bigint PRIMARY KEY, host_id bigint, appsystemtypeid bigint);
CREATE TABLE rts_service_profile (id bigint PRIMARY KEY, appsystemid bigint);
CREATE TABLE rts_access_profile (id bigint PRIMARY KEY, port integer);
CREATE TABLE rts_uri_access_profile (id bigint PRIMARY KEY, uri text);

-- Contacts
CREATE TABLE cscontact (id bigint PRIMARY KEY, csuserid bigint, givenname text, givennameascii text, surname text,
    surnameascii text, middlename text, displayname text, displaynameascii text, preferredlanguage text,
    updatedatetime timestamp, description text, notes text);
CREATE TABLE cscontactcategoryenum (id bigint PRIMARY KEY, name text);
CREATE TABLE csprivatecontactinfo (id bigint PRIMARY KEY, csuserid bigint);
CREATE TABLE cscontactaddress (cscontactid bigint, csprivatecontactinfoid bigint, cscontactaddresscategoryid bigint,
    address text, label text, altlabel text);
CREATE TABLE cscontactlist (id bigint PRIMARY KEY);
CREATE TABLE cscontactlistmember (cscontactlistid bigint, cspersonid bigint, label text, altlabel text,
    isspeeddial boolean, ispresencebuddy boolean);

-- AADS data
CREATE TABLE aads_staging_data (loginname text, csuser_original_id bigint, userupdatedatetime timestamp,
    aads_staging_data_update_time bigint, isdeleted boolean DEFAULT false, defaultcommprofile boolean,
    handle text, credential text, domainname text, handletype text, handlesubtype text, handlejson text,
    phonejson text, localityjson text, givenname text, givennameascii text, surname text, surnameascii text,
    preferredlanguage text, displayname text, department text, fax text, pager text, businessphone text,
    esmsrvrname text, cmextension text);
CREATE TABLE aads_all_attribute_values (loginname text);
CREATE TABLE aads_user_settings_data (loginname text, credential text, handle text, handletype text,
    handlesubtype text, domainname text, isdeleted boolean DEFAULT false, esm_fqdnoripaddr text, ps_fqdnoripaddr text,
    ec500state text, voicemailnumber text, sipport integer, sipsecure boolean, sipserver text, sip_controller_list text,
    location text);
CREATE TABLE aads_contact_update_user_info (csuserid bigint, aadsupdatetime bigint);
CREATE TABLE aads_sync_status (status text);
CREATE TABLE aads_drs_health_status (health_status text, healthupdatetime bigint);
CREATE TABLE aads_user_community_details (id bigint PRIMARY KEY, cuserid bigint, oldcommmunity_smids text,
    newcommunity_smids text, timestamp bigint);
CREATE TABLE aads_failed_users (email text, date timestamp);
