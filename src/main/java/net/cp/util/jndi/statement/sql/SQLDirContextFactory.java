/*
 * Builds one SQL-backed directory context shared by the whole JVM and hands it out through the
 * JNDI initial-context factory interface. The first getInitialContext call with a non-null
 * environment reads the optional database names, then creates the SQLDirContext and
 * SQLStatementExecutor and wires them together. It then installs a DNMapping that pairs
 * directory-style DNs and filters with SQL text containing {placeholder} tokens. The context,
 * executor, initialized flag and database names are static, so every factory instance shares them.
 * Later calls return the same context until shutdown clears the flag, and getServicesDataSource
 * works only while the flag is set.
 */
package net.cp.util.jndi.statement.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

import net.cp.util.jndi.statement.DNMapping;
import net.cp.util.log.Log;

import org.apache.commons.dbcp.BasicDataSource;

public class SQLDirContextFactory implements ObjectFactory, InitialContextFactory {

	private final static Log log = Log.getInstance(SQLDirContextFactory.class);

	/**
	 * Shared by all factory instances; assigned only inside the class-locked block of
	 * getInitialContext and returned to every later caller.
	 */
	private static SQLDirContext dirContext = null;

	/**
	 * Kept here as well as inside dirContext so that shutdown and getServicesDataSource can reach
	 * it without a context.
	 */
	private static SQLStatementExecutor statementExecutor = null;
	
	/**
	 * Set true only after the context is fully wired, and cleared again by shutdown, which lets
	 * the next getInitialContext rebuild everything.
	 */
	private static boolean initialized = false;
	/**
	 * Message of the IllegalArgumentException thrown by getInitialContext when env is null.
	 */
	static final String ENV_NULL_ERROR = "env cannot be null";
	
	/**
	 * Reports whether getInitialContext has completed set-up since the last shutdown.
	 */
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Environment key whose String value, if present, replaces USERS_DB before the SQL text is
	 * built.
	 */
	protected static final String usersDatabaseNameParam = "java.database.users";

	protected static final String servicesDatabaseNameParam = "java.database.services";
	
	/**
	 * Not final, so the environment can replace it; the SQL strings copy its value by
	 * concatenation in generateDNMapping, so a change made after the mapping is built does not
	 * reach existing entries.
	 */
	protected static String USERS_DB = "memova_Users";

	protected static String SERVICES_DB = "memova_Services";

	/**
	 * Unions the three service tables, which share their column layout, and tags each row with its
	 * type; ServiceID gets the same prefix so ids stay distinct across tables (ServiceID 5 in
	 * AGPServices becomes "AGP5"). UNION, not UNION ALL, drops identical rows. Protected, so a
	 * subclass can supply another view.
	 */
	protected String getMRSAGPCPSServicesView() {
		return
			    " SELECT 'MRS' ServiceType, concat('MRS',ServiceID) ServiceID, Host, ManagerPort, ManagerPassword, Version FROM "
			    + SERVICES_DB + ".MRSServices "
			  + "UNION "
			  + "SELECT 'AGP' ServiceType,concat('AGP',ServiceID) ServiceID, Host, ManagerPort, ManagerPassword, Version FROM "
			    + SERVICES_DB + ".AGPServices "
			  + "UNION "
			  + "SELECT 'CPS' ServiceType, concat('CPS',ServiceID) ServiceID, Host, ManagerPort, ManagerPassword, Version FROM "
			    + SERVICES_DB + ".CPSServices ";
	}
	
	/**
	 * Each SQLDNEntry pairs SQL text with an operation name ("getAttributes", "search" or
	 * "modifyAttributes"), a DN pattern, an optional filter pattern, primary-key attribute names
	 * and the multi-valued attribute names. The braced tokens in the SQL use the same names as
	 * those in the DN or filter of the same entry.
	 */
	protected DNMapping generateDNMapping() {
		
		DNMapping dNMapping = new DNMapping();

		// One list object is passed to every entry; these names are the aliases that recur within
		// one SELECT (objectClass) or can differ between joined rows (cpPSMAllowedApp).
		ArrayList multiValuedAttrList = new ArrayList();
		multiValuedAttrList.add("cpPSMAllowedApp");
		multiValuedAttrList.add("objectClass");
		multiValuedAttrList.add("cpLOCServiceLocation");
		
		// Wrapped in parentheses and aliased so that it can stand as a derived table in a FROM
		// clause.
		String servicesView = "( " + getMRSAGPCPSServicesView() + ") ServicesView";
		
		// Adds a synthetic row with LocaleId -1 and 'none' in every text column; the literals get
		// an explicit character set and collation. The user query joins NULL-locale users to this
		// row, so such users still return a row, with cpUSRLocaleLanguage 'none'.
		String localesView = 
			"(SELECT LocaleId, Name, LocaleCountry, LocaleLanguage, LocaleVariant FROM " + USERS_DB + ".Locales "
			  + "UNION "
			  + "SELECT -1 LocaleId, CONVERT('none' USING utf8) COLLATE utf8_general_ci AS Name, "
			          + "CONVERT('none' USING utf8) COLLATE utf8_general_ci AS LocaleCountry, "
			          + "CONVERT('none' USING utf8) COLLATE utf8_general_ci AS LocaleLanguage, "
			          + "CONVERT('none' USING utf8) COLLATE utf8_general_ci AS LocaleVariant) localesView";
		
		// Reassigned instead of cleared at the "uid" switch below, so the "cn" list given to the
		// earlier entries is never changed.
		ArrayList primaryKeyList = null;
		
//===============================================
//===== SQL DN MAPPING FOR SERVICES DATABASE ====
		
		primaryKeyList = new ArrayList();
		primaryKeyList.add("cn");
								
		// The requested id is echoed back as cn, and the WHERE clause compares it with the
		// prefixed ServiceID, so mrs_id must carry its type prefix, for example "CPS3".
		dNMapping.addDNEntry(new SQLDNEntry(
			// SQL Statement
			"SELECT DISTINCT " +
				"'{mrs_id}' cn, " +
				"'CpPEDManagerTelnetConnection' objectClass, " +
				"'root' cpPEDLDAPPrincipal, " +
				"ManagerPort  cpPEDLDAPPort, " + 
				"ManagerPassword cpPEDLDAPPassword," +
				"ManagerPort cpPEDManagerTelnetPort," +
				"ManagerPassword cpPEDManagerTelnetPassword, " +
				"Host cpPEDHost, " +
				"ServiceType cpPEDServiceType, " +
				"Version cpVersion " +
				"FROM " + servicesView + " " +                      
				"WHERE ServiceID='{mrs_id}'",
			// Type of query
			"getAttributes",
			// LDAP DN
			"cn={mrs_id},cn=services,cn=ped,cn=platform,cn=cproot",
			// LDAP filter
			null, null, multiValuedAttrList));

		// The filter escapes its parentheses with backslashes, so they are matched as literal
		// text.
		dNMapping.addDNEntry(new SQLDNEntry(
			// SQL Statement
			"SELECT DISTINCT"
				+ " ManagerPort  cpPEDLDAPPort,"
				+ " ManagerPassword cpPEDLDAPPassword,"
				+ "'{loc_id}' cn, "
				+ "ManagerPort cpPEDManagerTelnetPort,"
				+ "ManagerPassword cpPEDManagerTelnetPassword," 
				+ " Host cpPEDHost,"
				+ " Version cpVersion "
				+ "FROM " + servicesView + " "
				+ "WHERE ServiceID='{loc_id}'",
			// Type of query
			"search",
			// LDAP DN
			"cn=services,cn=ped,cn=platform,cn=cproot", 
			// LDAP filter
			"\\(cpPEDLDAPMaster={loc_id}\\)",
			primaryKeyList, multiValuedAttrList));

		// Returns every service of the requested type, one row each, with the prefixed ServiceID
		// as cn; for example "AGP" yields "AGP1", "AGP2" and so on.
		dNMapping.addDNEntry(new SQLDNEntry(
			// SQL Statement
			"SELECT DISTINCT"
				+ " ManagerPort  cpPEDLDAPPort,"
				+ " ManagerPassword cpPEDLDAPPassword,"
				+ "ServiceID cn,"
				+ "ManagerPort cpPEDManagerTelnetPort,"
				+ "ManagerPassword cpPEDManagerTelnetPassword," 
				+ " Host cpPEDHost,"
				+ " ServiceType cpPEDServiceType,"
				+ " Version cpVersion "
				+ "FROM " + servicesView + " "
				+ "WHERE ServiceType='{serviceType}'",
			// Type of query
			"search",
			// LDAP DN
			"cn=services,cn=ped,cn=platform,cn=cproot", 
			// LDAP filter
			"\\(cpPEDServiceType={serviceType}\\)",
			primaryKeyList, multiValuedAttrList));

		// The three-table join yields one row per supported app of the domain's profile;
		// cpPSMAllowedApp joins app name and content type with "_" (for example "push" and "text"
		// give "push_text"). cpSID appends "domains" to the numeric id, so DomainId 7 gives
		// "7domains".
		dNMapping.addDNEntry(new SQLDNEntry(
			// SQL Statement
			"SELECT concat(Domains.DomainId,'domains') cpSID, "
				+ "'CpUPSLoc=LOC1' cpLOCServiceLocation, "
				+ "'CpDomainConfig' objectClass, "
				+ "concat(concat(psAppName,'_'),psContentType) cpPSMAllowedApp,"
				+ "PreferredName cn,"
				+ "psPortNumber cpPSMPortNumber, "
				+ "psTokenLength cpPSMTokenLength, "
				+ "psTokenAge cpPSMTokenAge, "
				+ "psSSLSupport cpPSMSSLSupport, "
				+ "psSSLPort cpPSMSSLPort "
				+ "FROM " + USERS_DB + ".Domains, " + USERS_DB + ".psProfiles, " + USERS_DB + ".psSupportedApps "
				+ "WHERE "
				+ "Domains.psProfileId = psProfiles.psProfileId "
				+ "AND psProfiles.psAppId = psSupportedApps.psAppId "
				+ "AND PreferredName='{domain}'",
			// Type of query
			"getAttributes",
			// LDAP DN
			"cn={domain},cn=domains,cn=cproot", 
			// LDAP filter
			null,
			primaryKeyList, multiValuedAttrList));

			// Uses the same join as the entry above but answers the nested cn=domain DN; it has no
			// cpSID and emits five objectClass values per row.
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"SELECT 'CpUPSLoc=LOC1' cpLOCServiceLocation, "
						+ "'CpPSMDomainConfig' objectClass, "
						+ "'CpAGPDomainConfig' objectClass, "
						+ "'CpMRSDomainConfig' objectClass, "
						+ "'CpDomainData' objectClass, "
						+ "'CpDomainDataAbs' objectClass,"
						+ "concat(concat(psAppName,'_'),psContentType) cpPSMAllowedApp,"
						+ "PreferredName cn,"
						+ "psPortNumber cpPSMPortNumber, "
						+ "psTokenLength cpPSMTokenLength, "
						+ "psTokenAge cpPSMTokenAge,"
						+ "psSSLSupport cpPSMSSLSupport, "
						+ "psSSLPort cpPSMSSLPort "
						+ "FROM " + USERS_DB + ".Domains, " + USERS_DB + ".psProfiles, " + USERS_DB + ".psSupportedApps "
						+ "WHERE "
						+ "Domains.psProfileId = psProfiles.psProfileId "
						+ "AND psProfiles.psAppId = psSupportedApps.psAppId "
						+ "AND PreferredName='{domain}'",
					// Type of query
					"getAttributes",
					// LDAP DN
					"cn=domain,cn={domain},cn=domains,cn=cproot", 
					// LDAP filter
					null,
					primaryKeyList, multiValuedAttrList));

		
//=== cn=hosts
//===============================================
	
			dNMapping.addDNEntry(new SQLDNEntry(
				// SQL Statement
				"SELECT DISTINCT"
					+" 'some_otherhost' cn, " 
					+"3306  cpPEDLDAPPort, "
					+"'some_password' cpPEDLDAPPassword ",
				// Type of query
				"getAttributes",
				// LDAP DN
				"cn=somehost,cn=hosts,cn=ped,cn=platform,cn=cproot", 
				// LDAP filter
				null, null, multiValuedAttrList));

			
	
				// DISTINCT is needed because several services may run on one host; hosts whose
				// services use different ports or passwords still return more than one row.
				dNMapping.addDNEntry(new SQLDNEntry(
						// SQL Statement
						"SELECT DISTINCT "
						+"Host cn, "
						+"ManagerPort  cpPEDLDAPPort, " 
						+"ManagerPassword cpPEDLDAPPassword  "
						+ "FROM " + servicesView + " "
						+ "WHERE Host='{host}'",
						// Type of query
						"getAttributes",
						// LDAP DN
						"cn={host},cn=hosts,cn=ped,cn=platform,cn=cproot", 
						// LDAP filter
						null, null, multiValuedAttrList));

			
//=== Logon statistics updates
//===============================================
			
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".psUsers JOIN " + USERS_DB + ".Domains LEFT JOIN " + USERS_DB + ".MMSUserAddrs "
					+ "ON MMSUserAddrs.DomainID=Domains.DomainID AND psUsers.MMSUserId=MMSUserAddrs.MMSUserId "
					+ "SET psInvalidLogonCount={invalidLogonCount},"
					+ "psLogonCount={logonCount},"
					+ "psLastSuccessfulLogonTime=NOW() "
					+ "WHERE (MMSUserAddrs.LocalPart='{user}' "
					+ "OR (psUsers.MMSUserId IS NULL AND psUsers.DomainID=Domains.DomainID AND psUsers.psLocalPart='{user}')) "
					+ "AND Domains.PreferredName='{domain}'",
					// Type of query
					"modifyAttributes",
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"Replace attribute: cpUSRInvalidLogonCount: {invalidLogonCount}"
					+ "Replace attribute: cpUSRLogonCount: {logonCount}"
					+ "Replace attribute: cpUSRLastSuccessfulLogon: {lastSuccessfulLogon}", 
					null, multiValuedAttrList));

			// Runs the same UPDATE as the Replace entry before it, so a logon-statistics change
			// runs the same SQL whether it arrives as Add or Replace. The time comes from the
			// database's NOW(), and {lastSuccessfulLogon} appears only in the filter, never in the
			// SQL. The LEFT JOIN with the IS NULL branch also matches users that have no
			// MMSUserAddrs row, by psLocalPart.
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".psUsers JOIN " + USERS_DB + ".Domains LEFT JOIN " + USERS_DB + ".MMSUserAddrs "
					+ "ON MMSUserAddrs.DomainID=Domains.DomainID AND psUsers.MMSUserId=MMSUserAddrs.MMSUserId "
					+ "SET psInvalidLogonCount={invalidLogonCount},"
					+ "psLogonCount={logonCount},"
					+ "psLastSuccessfulLogonTime=NOW() "
					+ "WHERE (MMSUserAddrs.LocalPart='{user}' "
					+ "OR (psUsers.MMSUserId IS NULL AND psUsers.DomainID=Domains.DomainID AND psUsers.psLocalPart='{user}')) "
					+ "AND Domains.PreferredName='{domain}'",
					// Type of query
					"modifyAttributes", 
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"Add attribute: cpUSRInvalidLogonCount: {invalidLogonCount}"
					+ "Add attribute: cpUSRLogonCount: {logonCount}"
					+ "Add attribute: cpUSRLastSuccessfulLogon: {lastSuccessfulLogon}", 
					null,  multiValuedAttrList));

			// Failed logon: it sets only the invalid count and a NOW() timestamp, and the
			// {LastFailedLogonTime} value from the filter does not reach the SQL.
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".psUsers JOIN " + USERS_DB + ".Domains LEFT JOIN " + USERS_DB + ".MMSUserAddrs "
					+ "ON MMSUserAddrs.DomainID=Domains.DomainID AND psUsers.MMSUserId=MMSUserAddrs.MMSUserId "
					+ "SET psInvalidLogonCount={invalidLogonCount},"
					+ "psLastFailedLogonTime=NOW() "
					+ "WHERE (MMSUserAddrs.LocalPart='{user}' "
					+ "OR (psUsers.MMSUserId IS NULL AND psUsers.DomainID=Domains.DomainID AND psUsers.psLocalPart='{user}')) "
					+ "AND Domains.PreferredName='{domain}'",
					// Type of query
					"modifyAttributes",
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"Replace attribute: cpUSRInvalidLogonCount: {invalidLogonCount}"
					+ "Replace attribute: cpUSRLastFailedLogonTime: {LastFailedLogonTime}", 
					null, multiValuedAttrList));

			// Runs the same UPDATE as the Replace form above, for requests that arrive as Add.
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".psUsers JOIN " + USERS_DB + ".Domains LEFT JOIN " + USERS_DB + ".MMSUserAddrs "
					+ "ON MMSUserAddrs.DomainID=Domains.DomainID AND psUsers.MMSUserId=MMSUserAddrs.MMSUserId "
					+ "SET psInvalidLogonCount={invalidLogonCount},"
					+ "psLastFailedLogonTime=NOW() "
					+ "WHERE (MMSUserAddrs.LocalPart='{user}' "
					+ "OR (psUsers.MMSUserId IS NULL AND psUsers.DomainID=Domains.DomainID AND psUsers.psLocalPart='{user}')) "
					+ "AND Domains.PreferredName='{domain}'",
					// Type of query
					"modifyAttributes", 
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"Add attribute: cpUSRInvalidLogonCount: {invalidLogonCount}"
					+ "Add attribute: cpUSRLastFailedLogonTime: {LastFailedLogonTime}", 
					null,  multiValuedAttrList));

			// Entries from here on identify their rows by uid instead of cn.
			primaryKeyList = new ArrayList();
			primaryKeyList.add("uid");
			
			// The first branch serves users with an MMSUsers record and accepts {user} as either a
			// local part or an MSISDN; MSISDN "123" gives cpSID "123userguid". The second branch
			// serves users whose MMSUserId is NULL, giving a NULL cpLOCAliasFor and the locale
			// 'none'; local part "user1" in domain 4 gives "user14psguid". Both branches must keep
			// the same column count and order for the UNION to work.
			dNMapping.addDNEntry(
				new SQLDNEntry("SELECT 'CpUPSLoc=LOC1' cpLOCServiceLocation, "
					+ "MMSUserAddrs.LocalPart cpLOCAliases,"
					+ "concat(MSISDNs.MSISDN,'userguid') cpSID,"
					+ "CONVERT(concat(MSISDNs.MSISDN,'') USING utf8) COLLATE utf8_general_ci AS cpLOCAliasFor, "
					+ "'CpUSRAliasAbs' objectClass,"
					+ "'CpUSRAlias' objectClass, "
					+ "'CpMCCPrefs' objectClass,"
					+ "'CpUSRUserRecord' objectClass,"
					+ "'CpPSMPrefs' objectClass, "
					+ "'{user}' uid, "
					+ "concat(concat(psAppName,'_'),psContentType) cpPSMAllowedApp,"
					+ "CONVERT(concat(localesView.LocaleLanguage,'') USING utf8) COLLATE utf8_general_ci AS cpUSRLocaleLanguage,"
					+ "MMSUsers.Enabled cpUSREnabledFlag,"
					+ "'psDefaultApp' cpPSMDefaultApp,"
					+ "psLastSuccessfulLogonTime cpUSRLastSuccessfulLogon,"
					+ "psInvalidLogonCount cpUSRInvalidLogonCount,"
					+ "psLogonCount cpUSRLogonCount,"
					+ "psLastFailedLogonTime cpUSRLastFailedLogonTime, "
					+ "Password cpUSRPassword "
					+ "FROM " + USERS_DB + ".psProfiles, " + USERS_DB + ".MMSUsers, " + USERS_DB + ".Domains, "
						+ USERS_DB + ".psSupportedApps, " + USERS_DB + ".MMSUserAddrs, " + USERS_DB + ".psUsers, "
						+ localesView + ", " + USERS_DB + ".MSISDNs "
					+ "WHERE "
					+ "psUsers.psProfileId = psProfiles.psProfileId "
					+ "AND psProfiles.psAppId = psSupportedApps.psAppId "
					+ "AND psUsers.MMSUserId = MMSUsers.MMSUserId "
					+ "AND MMSUsers.MMSUserId = MSISDNs.MMSUserId "
					+ "AND MMSUsers.MMSUserId = MMSUserAddrs.MMSUserId "
					+ "AND Domains.PreferredName='{domain}' "
					+ "AND ( MMSUserAddrs.LocalPart='{user}' OR MSISDNs.msisdn='{user}') "
					+ "AND Domains.DomainId=MMSUserAddrs.DomainID "
					+ "AND (MMSUsers.LocaleId = localesView.LocaleId OR (MMSUsers.LocaleId IS NULL AND localesView.LocaleId = -1))"

					+ " UNION "

					+ "SELECT 'CpUPSLoc=LOC1' cpLOCServiceLocation, "
					+ "psUsers.psLocalPart cpLOCAliases,"
					+ "concat(concat(psUsers.psLocalPart,psUsers.DomainID),'psguid') cpSID,"
					+ "CONVERT(NULL USING utf8) COLLATE utf8_general_ci AS  cpLOCAliasFor, "
					+ "'CpUSRAliasAbs' objectClass,"
					+ "'CpUSRAlias' objectClass, "
					+ "'CpMCCPrefs' objectClass,"
					+ "'CpUSRUserRecord' objectClass,"
					+ "'CpPSMPrefs' objectClass, "
					+ "'{user}' uid, "
					+ "concat(concat(psAppName,'_'),psContentType) cpPSMAllowedApp,"
					+ "CONVERT('none' USING utf8) COLLATE utf8_general_ci AS  cpUSRLocaleLanguage,"
					+ "psUsers.psUserEnabled  cpUSREnabledFlag,"
					+ "'psDefaultApp' cpPSMDefaultApp,"
					+ "psLastSuccessfulLogonTime cpUSRLastSuccessfulLogon,"
					+ "psInvalidLogonCount cpUSRInvalidLogonCount,"
					+ "psLogonCount cpUSRLogonCount,"
					+ "psLastFailedLogonTime cpUSRLastFailedLogonTime, "
					+ " psPassword cpUSRPassword "
					+ "FROM " + USERS_DB + ".psProfiles, " + USERS_DB + ".Domains, " + USERS_DB + ".psSupportedApps, " + USERS_DB + ".psUsers "

					+ "WHERE  psUsers.MMSUserId IS NULL "

					+ "AND psUsers.psProfileId = psProfiles.psProfileId "
					+ "AND psProfiles.psAppId = psSupportedApps.psAppId "
					+ "AND Domains.PreferredName='{domain}' "
					+ "AND psUsers.psLocalPart='{user}' "
					+ "AND Domains.DomainId=psUsers.DomainID ",
					"getAttributes",
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot", //DN
					null,
					primaryKeyList, multiValuedAttrList));

			// Looks up the local part of a user addressed by MSISDN
			dNMapping.addDNEntry(new SQLDNEntry(
					"SELECT MMSUserAddrs.LocalPart uid "
							+ "FROM " + USERS_DB + ".MMSUsers, " + USERS_DB + ".Domains, " + USERS_DB + ".MMSUserAddrs, " + USERS_DB + ".MSISDNs "
							+ "WHERE MMSUsers.MMSUserId = MSISDNs.MMSUserId "
							+ "AND MMSUsers.MMSUserId = MMSUserAddrs.MMSUserId "
							+ "AND Domains.PreferredName='{domain}' "
							+ "AND MSISDNs.msisdn='{user}' "
							+ "AND Domains.DomainId=MMSUserAddrs.DomainID ",
					"search",
					"cn=users,cn={domain},cn=domains,cn=cproot",
					"\\(&\\(uid={user}\\*\\)\\(objectClass=CpUSRAlias\\)\\)",
					primaryKeyList,
					multiValuedAttrList));

			// The filter accepts either Add or Replace through a non-capturing group, and
			// {passwordLastUpdated} is matched but never written. Only MMSUsers.Password changes,
			// and the join requires an MMSUserAddrs row, so users without one are not updated.
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".MMSUsers," + USERS_DB + ".Domains, " + USERS_DB + ".MMSUserAddrs "
					+ "SET Password='{password}' "
					+ "WHERE MMSUserAddrs.DomainID=Domains.DomainID "
					+ "AND MMSUserAddrs.MMSUserId=MMSUsers.MMSUserId "
					+ "AND MMSUserAddrs.LocalPart='{user}' "
					+ "AND Domains.PreferredName='{domain}'",
					// Type of query
					"modifyAttributes",
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"(?:Add|Replace) attribute: cpUSRPassword: {password}"
					+ "(?:Add|Replace) attribute: cpUSRPwdLastUpdated: {passwordLastUpdated}",
					null,
					multiValuedAttrList));


			// Password change together with the invalid logon attempts count
			dNMapping.addDNEntry(new SQLDNEntry(
					// SQL Statement
					"UPDATE " + USERS_DB + ".MMSUsers," + USERS_DB + ".psUsers, " + USERS_DB + ".Domains, " + USERS_DB + ".MMSUserAddrs "
					+ "SET Password='{password}', "
					+ "psInvalidLogonCount={invalidLogonCount} "
					+ "WHERE MMSUserAddrs.DomainID=Domains.DomainID "
					+ "AND MMSUserAddrs.MMSUserId=MMSUsers.MMSUserId "
					+ "AND MMSUserAddrs.LocalPart='{user}' "
					+ "AND Domains.PreferredName='{domain}' "
					+ "AND psUsers.MMSUserId=MMSUsers.MMSUserId",
					// Type of query
					"modifyAttributes",
					// LDAP DN
					"uid={user},cn=users,cn={domain},cn=domains,cn=cproot",
					// LDAP filter
					"(?:Add|Replace) attribute: cpUSRInvalidLogonCount: {invalidLogonCount}"
					+ "(?:Add|Replace) attribute: cpUSRPassword: {password}"
					+ "(?:Add|Replace) attribute: cpUSRPwdLastUpdated: {passwordLastUpdated}",
					null,
					multiValuedAttrList));

			// Built again on every initialization, so it always reflects the USERS_DB and
			// SERVICES_DB set just before.
			return dNMapping;
	}
	
	/**
	 * When integrated with JNDI from a static context, the dirContext is created at this point
	 */
	public Context getInitialContext(Hashtable env) throws NamingException {
		
		// The guard stops env from being turned into a string when debug output is off.
		if (log.logDebug()) {
			log.debug( "Creating new SQLDirContext: " + env);
		}		
		// A null environment is rejected with an unchecked IllegalArgumentException, not a
		// NamingException.
		if (env != null) {
			// one set-up at a time: a second caller waits and gets the same context
			synchronized (SQLDirContextFactory.class) {
				// Only the first caller builds the context; later callers skip this block, and
				// their env values, database names included, are ignored.
				if (!isInitialized()) {
					if (env.containsKey(usersDatabaseNameParam)) {
						// The value is cast, so a non-String entry under this key throws
						// ClassCastException.
						USERS_DB = (String) env.get(usersDatabaseNameParam);
						log.debug("Users database value found and being set to: " + USERS_DB);
					}
					else {
						log.debug("Users database value defaulting to: " + USERS_DB);
					}
					if (env.containsKey(servicesDatabaseNameParam)) {
						SERVICES_DB = (String) env.get(servicesDatabaseNameParam);
						log.debug("Services database value found and being set to: " + SERVICES_DB);
					}
					else {
						log.debug("Services database value defaulting to: " + SERVICES_DB);
					}
					// The order matters: the database names are set first because
					// generateDNMapping builds its SQL from them. The flag is set last, so an
					// exception in any step leaves it false and the next call starts set-up again.
					dirContext = getSQLDirContext();
					dirContext.addToEnvironment(env);
					statementExecutor = getSQLStatementExecutor();
					statementExecutor.init(env);
					log.debug( "setting statementExecutor");
					dirContext.setStatementExecutor( statementExecutor);

					DNMapping dNMapping = generateDNMapping();
					dirContext.setDNMapping(dNMapping);
					initialized = true;
				}
				// Every caller, first or later, receives the same shared instance.
				return dirContext;
			}
		}
		else {
			log.error("env is null");
			throw new IllegalArgumentException( ENV_NULL_ERROR);
		}
	}
	/**
	 * Creates the directory context.
	 */
	public SQLDirContext getSQLDirContext() {
		// Called once per initialization; a subclass can override it to supply its own context.
		return new SQLDirContext();
	}
	
	/**
	 * Called once per initialization, before init(env), and can be overridden in the same way.
	 */
	public SQLStatementExecutor getSQLStatementExecutor() {
		return new SQLStatementExecutor();
	}
	
	/**
	 * Not supported; always returns null.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		log.debug("getObjectInstance");
		
		return null;
	}
	
	/**
	 * A static synchronized method locks the same class monitor as the set-up block in
	 * getInitialContext, so shutdown cannot interleave with initialization.
	 */
	public static synchronized void shutdown() {

		try {
			
			// Cleared before the executor is stopped, so a later getInitialContext rebuilds
			// everything even if shutdown fails; the old references are kept until then.
			initialized = false;
			if (statementExecutor != null) {
				log.debug( "shutting down statement executor");
				statementExecutor.shutdown();
				
			}
			else {
				log.debug( "statement executor is null, not shutting down");				
			}
		} catch (SQLException e) {
			// The SQLException is only logged and not rethrown, so callers of shutdown never see a
			// failure.
			if (log.logError()) {
				log.error( "error shutting down: " + e.toString());
			}
		}
		
	}
	
	/**
	 * Builds the result from the shared executor and the current SERVICES_DB name; before set-up
	 * or after shutdown it throws IllegalArgumentException instead.
	 */
	public static BasicDataSource getServicesDataSource() {
		if (isInitialized()) {
			return statementExecutor.setupDataSource(SERVICES_DB);
		}
		else {
			throw new IllegalArgumentException("SQLDirContextFactory has not yet been initialized");
		}
	}
}
