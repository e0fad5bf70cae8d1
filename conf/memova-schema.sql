-- The two databases that SQLDirContextFactory's built-in mapping reads and writes, with exactly
-- the tables and columns its statements use. Collation utf8_general_ci, as in those statements.

CREATE DATABASE IF NOT EXISTS memova_Services DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci;
CREATE DATABASE IF NOT EXISTS memova_Users DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci;

-- One table per service type; the mapping reads them as one view, with ids such as MRS1.
CREATE TABLE IF NOT EXISTS memova_Services.MRSServices (
  ServiceID       INT NOT NULL PRIMARY KEY,
  Host            VARCHAR(255) NOT NULL,
  ManagerPort     INT NOT NULL,
  ManagerPassword VARCHAR(255),
  Version         VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS memova_Services.AGPServices LIKE memova_Services.MRSServices;
CREATE TABLE IF NOT EXISTS memova_Services.CPSServices LIKE memova_Services.MRSServices;

CREATE TABLE IF NOT EXISTS memova_Users.Locales (
  LocaleId       INT NOT NULL PRIMARY KEY,
  Name           VARCHAR(64) NOT NULL,
  LocaleCountry  VARCHAR(8) NOT NULL,
  LocaleLanguage VARCHAR(8) NOT NULL,
  LocaleVariant  VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS memova_Users.psSupportedApps (
  psAppId       INT NOT NULL PRIMARY KEY,
  psAppName     VARCHAR(64) NOT NULL,
  psContentType VARCHAR(64) NOT NULL
);

-- A profile allows several applications: one row per application
CREATE TABLE IF NOT EXISTS memova_Users.psProfiles (
  psProfileId   INT NOT NULL,
  psAppId       INT NOT NULL,
  psPortNumber  INT,
  psTokenLength INT,
  psTokenAge    INT,
  psSSLSupport  TINYINT,
  psSSLPort     INT,
  PRIMARY KEY (psProfileId, psAppId)
);

CREATE TABLE IF NOT EXISTS memova_Users.Domains (
  DomainId      INT NOT NULL PRIMARY KEY,
  PreferredName VARCHAR(255) NOT NULL UNIQUE,
  psProfileId   INT NOT NULL
);

CREATE TABLE IF NOT EXISTS memova_Users.MMSUsers (
  MMSUserId INT NOT NULL PRIMARY KEY,
  Enabled   TINYINT NOT NULL,
  LocaleId  INT,
  Password  VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS memova_Users.MMSUserAddrs (
  MMSUserId INT NOT NULL,
  DomainID  INT NOT NULL,
  LocalPart VARCHAR(255) NOT NULL,
  PRIMARY KEY (DomainID, LocalPart)
);

CREATE TABLE IF NOT EXISTS memova_Users.MSISDNs (
  MSISDN    VARCHAR(32) NOT NULL PRIMARY KEY,
  MMSUserId INT NOT NULL
);

-- Users of the PS applications; MMSUserId is NULL for those without an MMS account
CREATE TABLE IF NOT EXISTS memova_Users.psUsers (
  MMSUserId                 INT,
  DomainID                  INT NOT NULL,
  psLocalPart               VARCHAR(255) NOT NULL,
  psProfileId               INT NOT NULL,
  psUserEnabled             TINYINT NOT NULL,
  psPassword                VARCHAR(255),
  psLogonCount              INT NOT NULL DEFAULT 0,
  psInvalidLogonCount       INT NOT NULL DEFAULT 0,
  psLastSuccessfulLogonTime DATETIME,
  psLastFailedLogonTime     DATETIME,
  PRIMARY KEY (DomainID, psLocalPart)
);
