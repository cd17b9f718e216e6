-- Test data: alice and bob are active SMGR users, carol is deleted.
INSERT INTO csuser (id, loginname, userupdatedatetime, updatedatetime, isdeleted, defaultcommprofilesetid,
    defaultcontactlistid, givenname, givennameascii, surname, surnameascii, displayname, displaynameascii,
    preferredlanguage, username, userpassword, description) VALUES
 (1, 'alice@example.com', '2026-01-10', '2026-01-10', false, 11, 101, 'Alice', 'Alice', 'Adams', 'Adams', 'Alice Adams',
  'Alice Adams', 'en_US', 'alice', 'pw1', 'first user'),
 (2, 'bob@example.com', '2026-03-01', '2026-03-01', false, 12, 102, 'Bob', 'Bob', 'Brown', 'Brown', 'Bob Brown',
  'Bob Brown', 'fr_FR', 'bob', 'pw2', 'second user'),
 (3, 'carol@example.com', '2026-03-05', '2026-03-05', true, 13, NULL, 'Carol', 'Carol', 'Clark', 'Clark', 'Carol Clark',
  'Carol Clark', 'en_US', 'carol', 'pw3', 'deleted user');
INSERT INTO csdomain VALUES (1, 'example.com');
INSERT INTO cshandletypeenum VALUES (1, 'sip'), (2, 'smtp'), (3, 'xmpp');
INSERT INTO cshandlesubtypeenum VALUES (1, 'username'), (2, 'e164'), (3, 'jabber');
INSERT INTO cscommprofileset VALUES (11, 1), (12, 2), (13, 3);
INSERT INTO cshandle VALUES (11, 1, 1, 1, '1234567', 'ha1alice'), (11, 1, 2, 1, '+15550001', 'ha1alicee164'),
 (11, 2, NULL, 1, 'alice.mail@example.com', NULL), (12, 1, 2, 1, '+15550002', 'ha1bob'),
 (12, 2, NULL, 1, 'bob.mail@example.com', NULL), (13, 1, 2, 1, '+15550003', 'ha1carol');
INSERT INTO cscommprofile VALUES (21, 11, 'SIP'), (22, 12, 'SIP'), (23, 13, 'SIP'), (31, 11, 'CM'), (32, 12, 'CM'),
 (41, 11, 'PS'), (42, 12, 'PS'), (51, 11, 'MMCS'), (52, 12, 'MMCS');

INSERT INTO sipentity VALUES (1, 'SM1', 'sm1.example.com'), (2, 'SM2', 'sm2.example.com'), (3, 'PS1', 'ps1.example.com'),
 (4, 'ESM1', 'esm.example.com'), (5, 'ESM2', 'esm2.example.com');
INSERT INTO listenport VALUES (1, 5061, 'TLS', true), (1, 5060, 'TCP', false), (2, 5062, 'TLS', true);
INSERT INTO asminstance VALUES (1, 1, 'sm1-mgmt.example.com', 1), (2, 2, 'sm2-mgmt.example.com', NULL);
INSERT INTO asmusercommunity VALUES (1), (2);
INSERT INTO asmusercommunityassign VALUES (1, 1, 0), (1, 2, 1), (2, 2, 0);
INSERT INTO routingorigination VALUES (1, 'Denver'), (2, 'Boston');
INSERT INTO asmcommprofile VALUES (21, 1, 1), (22, 2, 2), (23, 1, 1);
INSERT INTO asmprovparm VALUES ('ustore.enableStorageCluster', 'true'), ('other.parameter', 'x');

INSERT INTO ipt_extension VALUES (1, '4001', 1), (2, '4002', 1), (3, '5001', 1);
INSERT INTO ipt_cm_conn VALUES (1, 'cm1.example.com', 'cm2.example.com');
INSERT INTO ipt_station VALUES (1, 1, 'enabled', '6001'), (2, 2, 'disabled', '6002');
INSERT INTO cmcommprofile VALUES (31, 1), (32, 2);
INSERT INTO ipt_agent_loginid VALUES (3, 'alice@example.com');

INSERT INTO pscommprofile VALUES (41, 3, 4), (42, 3, 5);
INSERT INTO mmcscommprofile VALUES (51, 'alice@example.com', '1111', '2222', 'sc1', 'mp1', 'ec1', 'bridge1'),
 (52, 'bob@example.com', '3333', '4444', 'sc2', 'mp2', 'ec2', 'bridge2');
INSERT INTO rts_host VALUES (1, 'aads1.example.com'), (2, 'mmcs.example.com');
INSERT INTO rts_applicationsystemtype VALUES (1, 'AADS', 'Jaltatia Aura Device Services'), (2, 'MMCS', 'MMCS');
INSERT INTO rts_applicationsystem VALUES (1, 1, 1), (2, 2, 2);
INSERT INTO rts_service_profile VALUES (1, 2);
INSERT INTO rts_access_profile VALUES (1, 8443);
INSERT INTO rts_uri_access_profile VALUES (1, 'https://mmcs.example.com:8443/portal');

INSERT INTO cscontact VALUES (201, 1, 'Dan', 'Dan', 'Doe', 'Doe', NULL, 'Dan Doe', 'Dan Doe', 'en_US', '2026-02-02',
 'private contact', 'met at the fair');
INSERT INTO cscontactcategoryenum VALUES (1, 'mobile');
INSERT INTO csprivatecontactinfo VALUES (301, 1);
INSERT INTO cscontactaddress VALUES (201, NULL, 1, '+15557777', 'Dan mobile', 'Dan'),
 (NULL, 301, 1, 'alice.private@example.org', NULL, NULL);
INSERT INTO cscontactlist VALUES (101), (102);
INSERT INTO cscontactlistmember VALUES (101, 2, 'Bob work', 'Bob', true, true), (102, 1, 'Alice work', 'Alice', false, false);

INSERT INTO aads_staging_data (loginname, csuser_original_id, userupdatedatetime, aads_staging_data_update_time,
    isdeleted, defaultcommprofile, handle, credential, domainname, handletype, handlesubtype, handlejson, phonejson,
    localityjson, givenname, givennameascii, surname, surnameascii, preferredlanguage, displayname, department, fax,
    pager, businessphone, esmsrvrname, cmextension) VALUES
 ('alice@example.com', 1, '2026-01-10', 1000, false, true, '+15550001', 'ha1alicee164', 'example.com', 'sip', 'e164',
  '[{"handletype":"sip","handlesubtype":"e164","value":"+15550001@example.com","credential":"ha1alicee164","domainname":"example.com","fromDefaultCommProfile":true},{"handletype":"smtp","handlesubtype":"msexchange","value":"alice.mail@example.com","fromDefaultCommProfile":false}]',
  '[{"mobilePhone":"+15551111","homePhone":"+15552222"}]', '[{"localityName":"Denver"}]',
  'Alice', 'Alice', 'Adams', 'Adams', 'en_US', 'Alice Adams', 'Sales', '+15553333', '+15554444', '+15555555', 'ESM1', '4001'),
 ('bob@example.com', 2, '2026-03-01', 2000, false, true, '+15550002', 'ha1bob', 'example.com', 'sip', 'e164',
  '[{"handletype":"sip","handlesubtype":"e164","value":"+15550002@example.com","credential":"ha1bob","domainname":"example.com","fromDefaultCommProfile":true}]',
  '[{"workPhone":"+15556666"}]', '[{"localityName":"Boston"}]',
  'Bob', 'Bob', 'Brown', 'Brown', 'fr_FR', 'Bob Brown', 'Support', NULL, NULL, '+15556666', 'ESM1', '4002'),
 ('carol@example.com', 3, '2026-03-05', 3000, true, true, '+15550003', 'ha1carol', 'example.com', 'sip', 'e164',
  '[{"handletype":"sip","handlesubtype":"e164","value":"+15550003@example.com","credential":"ha1carol","domainname":"example.com","fromDefaultCommProfile":true}]',
  '[]', '[]', 'Carol', 'Carol', 'Clark', 'Clark', 'en_US', 'Carol Clark', 'Sales', NULL, NULL, NULL, NULL, NULL);
INSERT INTO aads_all_attribute_values VALUES ('alice@example.com'), ('bob@example.com'), ('carol@example.com');
INSERT INTO aads_user_settings_data VALUES
 ('alice@example.com', 'ha1alicee164', '+15550001', 'sip', 'e164', 'example.com', false, 'esm.example.com',
  'ps1.example.com', 'enabled', '6001', 5061, true, 'sm1.example.com', 'sm1.example.com:5061;transport=TLS', 'Denver'),
 ('alice@example.com', 'ha1alice', '1234567', 'sip', 'username', 'example.com', false, 'esm.example.com',
  'ps1.example.com', 'enabled', '6001', 5061, true, 'sm1.example.com', 'sm1.example.com:5061;transport=TLS', 'Denver'),
 ('alice@example.com', NULL, 'alice.mail@example.com', 'smtp', NULL, 'example.com', false, 'esm.example.com',
  'ps1.example.com', 'enabled', '6001', 5061, true, 'sm1.example.com', 'sm1.example.com:5061;transport=TLS', 'Denver'),
 ('alice@example.com', NULL, 'alice@im.example.com', 'xmpp', 'jabber', 'example.com', false, 'esm.example.com',
  'ps1.example.com', 'enabled', '6001', 5061, true, 'sm1.example.com', 'sm1.example.com:5061;transport=TLS', 'Denver'),
 ('bob@example.com', 'ha1bob', '+15550002', 'sip', 'e164', 'example.com', false, 'esm2.example.com', 'ps1.example.com', 'disabled',
  '6002', 5062, false, 'sm2.example.com', 'sm2.example.com:5062;transport=TLS', 'Boston'),
 ('bob@example.com', NULL, 'bob.mail@example.com', 'smtp', NULL, 'example.com', false, NULL, 'ps1.example.com',
  'disabled', '6002', 5062, false, 'sm2.example.com', 'sm2.example.com:5062;transport=TLS', 'Boston'),
 ('carol@example.com', 'ha1carol', '+15550003', 'sip', 'e164', 'example.com', true, NULL, NULL, NULL, NULL, NULL,
  false, NULL, NULL, NULL);
INSERT INTO aads_contact_update_user_info VALUES (1, 2600), (2, 500);
INSERT INTO aads_sync_status VALUES ('COMPLETED');
INSERT INTO aads_drs_health_status VALUES ('HEALTHY', 1700000000000);
INSERT INTO aads_user_community_details VALUES (2, 1, '["1"]', '["2"]', 2000), (1, 1, '', '["1","2"]', 1000),
 (3, 2, '["2"]', '["1"]', 1500);
