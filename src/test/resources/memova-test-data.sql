-- Made-up rows for the SQL directory tests (conf/memova-schema.sql must be loaded first).
INSERT INTO memova_Services.MRSServices VALUES (1, 'mrs1.example.net', 7101, 'mrs-pw', '1.0'),
                                               (2, 'mrs2.example.net', 7102, 'mrs-pw2', '1.1');
INSERT INTO memova_Services.AGPServices VALUES (1, 'agp1.example.net', 7201, 'agp-pw', '2.0');
INSERT INTO memova_Services.CPSServices VALUES (1, 'cps1.example.net', 7301, 'cps-pw', '3.0');

INSERT INTO memova_Users.Locales VALUES (1, 'English', 'GB', 'en', '');
INSERT INTO memova_Users.psSupportedApps VALUES (1, 'mail', 'html'), (2, 'news', 'wml');
INSERT INTO memova_Users.psProfiles VALUES (1, 1, 8080, 16, 3600, 0, 8443), (1, 2, 8080, 16, 3600, 0, 8443);
INSERT INTO memova_Users.Domains VALUES (10, 'example.com', 1);
INSERT INTO memova_Users.MMSUsers VALUES (100, 1, 1, 'secret'), (101, 1, NULL, 'carol-secret');
INSERT INTO memova_Users.MMSUserAddrs VALUES (100, 10, 'alice'), (101, 10, 'carol');
INSERT INTO memova_Users.MSISDNs VALUES ('447700900001', 100), ('447700900002', 101);
INSERT INTO memova_Users.psUsers (MMSUserId, DomainID, psLocalPart, psProfileId, psUserEnabled, psPassword)
  VALUES (100, 10, 'alice', 1, 1, 'ps-secret'), (NULL, 10, 'bob', 1, 1, 'bob-secret'),
         (101, 10, 'carol', 1, 1, 'ps-carol');
