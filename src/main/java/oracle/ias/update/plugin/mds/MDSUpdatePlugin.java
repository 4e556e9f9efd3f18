/*
 * Upgrades the MDS component schema. examine() only reads the registry version and status through
 * checkStatus. upgrade() repeats that check, marks the component as upgrading and runs the main
 * upgrade script; for the "Oracle" and "EBR" database types it then runs a second script as DBA.
 * It finally records the new version and marks the component valid, or marks it invalid. Script
 * paths are built from the parent directory of the component home, and the target version is
 * resolved once and cached in mUpgradeToVersion. Thrown errors end as PluginStatus.FAILURE rather
 * than escaping.
 */
package oracle.ias.update.plugin.mds;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

/**
 * This class is the upgrade plugin class associated
 * with the Metadata Services (MDS) component schema.
 *
 */
public class MDSUpdatePlugin extends UpgradePlugin
{
  /** MDS specific data **/
  static String SCHEMA_NAME_TAG = "MDS";

  /**
   * Constructor
   *
   * @param step  the Plan step associated with this plugin.
   */
  public MDSUpdatePlugin(PlanStep step)
  {
    super(step);
  }

  /**
   * Examine the Metadata Services schema
   * to ensure that it can be upgraded.  This
   * operation will not alter the schema.
   *
   * @return PluginStatus.SUCCESS if the schema can be upgraded.
   */
  @Override
  public PluginStatus examine()
  {
    final String compID = SCHEMA_NAME_TAG;
    String edition = null;
    try
    {
      // The edition is only logged when it is non-null and never affects the returned status.
      edition = getEdition(compID);
      if (edition != null)
        m_logger.log(ODLLevel.NOTIFICATION, "EDITION_NAME", new Object[] {compID, edition});
      final SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
      return checkStatus(compID, sver);
    }
    catch (Exception e)
    {
      // Any exception, including one from opening the DBA connection, ends as FAILURE without
      // being logged here.
      return PluginStatus.FAILURE;
    }
  }

  /**
   * Upgrade the Metadata Services schema
   * to the current version.  This function
   * will alter the schema.
   *
   * @return PluginStatus.SUCCESS if the schema was upgraded.
   */
  @Override
  public PluginStatus upgrade()
  {
    final String compID = SCHEMA_NAME_TAG;
    try
    {
      SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(getSchemaName(compID)));
      this.setProgressPercent(10);
      // A non-SUCCESS result such as ALREADY_UPGRADED returns before the component is marked as
      // upgrading, so a schema already at the target is left alone.
      PluginStatus status = checkStatus(compID, sver);
      if (status != PluginStatus.SUCCESS)
        return status;

      // MDS upgrade should be done under the schema.
      String schemaName = getSchemaName(SCHEMA_NAME_TAG);
      // The component is flagged as upgrading before any script runs; the branches below then move
      // it to upgraded and valid, or to invalid.
      sver.setComponentUpgrading(compID, schemaName);
      this.setProgressPercent(25);
      boolean isUpgradeSuccessful = upgradeMDS();
      String dbType = getDatabaseType(SCHEMA_NAME_TAG);
      // The VPD script runs only after the main script succeeded, and only for the two types whose
      // script path honours a custom script name.
      if (isUpgradeSuccessful && (dbType.equals("Oracle") || dbType.equals("EBR")))
        isUpgradeSuccessful = upgradeMDSVPD();
      this.setProgressPercent(75);
      if (isUpgradeSuccessful)
      {
        // The recorded version is the same cached target that checkStatus compares against, so a
        // later examine() returns ALREADY_UPGRADED once the status is VALID.
        sver.setComponentUpgraded(compID, getUpgradeToVersion());
        m_logger.log(ODLLevel.NOTIFICATION, "MDS_UPGRADED");

        sver.setComponentValid(compID);
        m_logger.log(ODLLevel.NOTIFICATION, "MDS_UPGRADE_VALID");
        this.setProgressPercent(100);
        return PluginStatus.SUCCESS;
      }

      m_logger.log(ODLLevel.ERROR, "MDS_NOT_VALID");
      sver.setComponentInvalid(compID);
      this.setProgressPercent(100);
      return PluginStatus.FAILURE;
    }
    catch (Exception e)
    {
      m_logger.log(ODLLevel.INCIDENT_ERROR, "MDS_UPGRADE_ERROR", e);
      return PluginStatus.FAILURE;
    }
  }

  // =====================================================
  //          MDS Engine Operations
  //
  // =====================================================

  private boolean upgradeMDS() throws UpgradeException
  {
    String dbType = getDatabaseType(SCHEMA_NAME_TAG);
    String upgradeScript = getAbsoluteScriptName(dbType, getComponentOracleHome(), null);
    String charSetType = getCharset(dbType);
    // The charset flag is joined to the path with a space, for example "…/MSSQL/upgmds.sql -v
    // MDS_VARCHAR=VARCHAR", and goes to the engine as one script string.
    upgradeScript = upgradeScript + " " + charSetType;
    return executeJDBCEngineScript(SCHEMA_NAME_TAG, upgradeScript);
  }

  private boolean upgradeMDSVPD() throws UpgradeException
  {
    String upgradeScript = getAbsoluteScriptName(getDatabaseType(SCHEMA_NAME_TAG),  getComponentOracleHome(), "upgmdsvpd.sql");
    // The schema name follows the path as an argument, and unlike upgradeMDS this script runs over
    // the DBA connection.
    upgradeScript = upgradeScript + " " + getSchemaName(SCHEMA_NAME_TAG);
    return executeJDBCEngineScriptAsDBA(SCHEMA_NAME_TAG, upgradeScript);
  }

  /**
   * Returns the MDS_VARCHAR flag for the upgrade script, defaulting to NVARCHAR; only the
   * "Microsoft SQL Server" type queries the live schema.
   */
  private String getCharset(String dbType) {
    String charSetType = "-v MDS_VARCHAR=NVARCHAR";
    if (dbType.equals("Microsoft SQL Server")) {
      Connection con = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        con = getSchemaConnection(SCHEMA_NAME_TAG);
        // Reads the type id of the PATH_NAME column of table MDS_PATHS, so the upgrade keeps
        // whichever character type the existing table already uses.
        ps = con.prepareStatement("select system_type_id from sys.columns where name = 'PATH_NAME' and object_id = object_id('MDS_PATHS', 'U')");
        rs = ps.executeQuery();
        // No row, or an id matching neither constant, keeps the NVARCHAR default; a query failure
        // is logged and also falls back to that default.
        if (rs.next()) {
          String charsetID = rs.getString(1);
          if (VARCHAR.equals(charsetID)) {
            charSetType = "-v MDS_VARCHAR=VARCHAR";
          } else if (NVARCHAR.equals(charsetID)) {
            charSetType = "-v MDS_VARCHAR=NVARCHAR";
          }
        }
      } catch (Exception e) {
        m_logger.log(ODLLevel.INCIDENT_ERROR, "MDS_CHARSET_CHECK_FAILED", e);
      } finally {
        try {
          if (rs != null)
            rs.close();
          if (ps != null)
            ps.close();
        } catch(SQLException e) {
          m_logger.log(ODLLevel.INCIDENT_ERROR, "MDS_RESOURCE_CLOSE_ERROR", e);
        }
      }
    }
    return charSetType;
  }

  /**
   * Builds the script path from the parent of oracleHome. For example, "/mw/oh" with type "Oracle"
   * and a null name gives "/mw/oracle_common/rcu/integration/mds/sql/upgmds.sql" when the
   * separator is "/".
   */
  private String getAbsoluteScriptName(String dbType, String oracleHome, String scriptName)
  {
    File oraHome = new File(oracleHome);
    String mwHome = oraHome.getParent();
    StringBuffer buf = new StringBuffer(mwHome);
    buf.append(File.separator);
    buf.append(JRF_HOME);
    buf.append(MDS_SCRIPTS_LOCATION);
    if (dbType.equals("Oracle"))
    {
      String fileName = (scriptName == null) ? "upgmds.sql" : scriptName;
      buf.append("sql").append(File.separator).append(fileName);
    }
    else if (dbType.equals("EBR"))
    {
      String fileName = (scriptName == null) ? "upgmds.sql" : scriptName;
      buf.append("oracle_ebr").append(File.separator).append(fileName);
    }
    else if (dbType.equals("Microsoft SQL Server"))
      buf.append("MSSQL").append(File.separator).append("upgmds.sql");
    else if (dbType.equals("DB2"))
      buf.append("db2").append(File.separator).append("upgmds-rcu.db2");
    else if (dbType.equals("MySQL"))
      buf.append("mysql").append(File.separator).append("upgmds.sql");
    return buf.toString();
  }

  /**
   * For Oracle and EBR this returns schemaUser. Otherwise it takes the value of a "DatabaseName="
   * entry in the semicolon-separated connect string, with the last such entry winning. It returns
   * null when none splits into exactly two parts, as "DatabaseName=a=b" does not.
   */
  private String getDBUserOrDBName(String dbType, String connectString, String schemaUser)
  {
    String dbUserOrDBName = null;

    if (dbType.equals("Oracle") || dbType.equals("EBR"))
    {
      dbUserOrDBName = schemaUser;
    }
    else
    {
      String dbProps[] = connectString.split(";");
      for (int i = 0; i < dbProps.length; i++)
      {
         if (dbProps[i].startsWith("DatabaseName"))
         {
           String[] dbNameProp = dbProps[i].split("=");
           if (dbNameProp.length == 2)
             dbUserOrDBName = dbNameProp[1];
         }
      }
    }
    return dbUserOrDBName;
  }


  // =====================================================
  //          MDS Schema Utilities
  //
  // =====================================================

  /**
   * Check the status of the MDS schema.
   *
   * @param sver  the SchemaVersion object used to interact with the MRC.
   * @param compID  the tag associated with the schema that we want to upgrade.
   * @return the status of the schema.
   */
  private PluginStatus checkStatus(String compID, SchemaVersion sver)
  {
    try
    {
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(getSchemaName(compID)));

      // check to see if we need to be upgraded
      String versionString = sver.getVersionFromRegistry(compID);
      String statusString = sver.getStatusFromRegistry(compID);
      // A status other than VALID is only logged here; it matters below because the
      // already-upgraded check requires VALID.
      if (!statusString.equals(VALID_STATUS))
        m_logger.log(ODLLevel.NOTIFICATION, "MDS_INVALID_STATUS");
      // For example, version "11.1.1.7.0" with status VALID gives ALREADY_UPGRADED. The same
      // version with another status fails the compatibility check, because it is not below the
      // target.
      if (checkIfAlreadyUpgraded(versionString, statusString))
        return PluginStatus.ALREADY_UPGRADED;
      if (!checkRepositoryCompatibility(versionString))
        return PluginStatus.FAILURE;
    }
    catch (Exception e)
    {
      return PluginStatus.FAILURE;
    }
    return PluginStatus.SUCCESS;
  }

  /**
   * Return a boolean indicating whether or not this schema
   * has already been upgraded.
   *
   * @param currentVersion the current registered version of the schema.
   * @param currentStatus the current registered status of the schema.
   * @return whether or not this schema has been upgraded.
   */
  private boolean checkIfAlreadyUpgraded(String currentVersion, String currentStatus)
  {
    boolean alreadyUpgraded = false;

    // check to see if we are at the version we want to be upgrade
    if (currentVersion.equals(getUpgradeToVersion()) && currentStatus.equals(VALID_STATUS))
    {
      m_logger.log(ODLLevel.NOTIFICATION, "MDS_ALREADY_UPGRADED", getUpgradeToVersion());
      alreadyUpgraded = true;
    }

    return alreadyUpgraded;
  }

  private int compareNumbers(String n1, String n2)
  {
    // An empty part, used when one version has fewer parts, counts as 0. A non-numeric part throws
    // NumberFormatException, which checkStatus turns into FAILURE.
    Integer value1 = (n1.equals("")) ? new Integer(0) : new Integer (n1);
    Integer value2 = (n2.equals("")) ? new Integer(0) : new Integer (n2);
    return value1.compareTo(value2);
  }

  /**
   * Compares dot-separated versions part by part, padding the shorter one with zeros. With
   * lessThan true it returns ver1 < ver2; with false it returns ver1 >= ver2. For example,
   * "11.1.1.2.0" against "11.1.1.7.0" first differs at 2 < 7, giving true when lessThan is true.
   */
  private boolean compareVersions(String ver1, String ver2, boolean lessThan)
  {
    String[] vn1 = ver1.split("\\.");
    String[] vn2 = ver2.split("\\.");

    for (int i = 0; i < vn1.length || i < vn2.length; i++)
    {
        String n1 = (i < vn1.length) ? vn1[i] : "";
        String n2 = (i < vn2.length) ? vn2[i] : "";
        int r = compareNumbers(n1, n2);
        if (r < 0)
          return lessThan;
        else if (r > 0)
          return !lessThan;
    }
    // Equal versions, such as "11.1" and "11.1.0", reach here and count as not less-than but
    // greater-or-equal.
    return !lessThan;
  }

  private boolean checkRepositoryCompatibility(String currentVersion)
  {
    boolean isCompatible = false;

    // The version is accepted only in the half-open range R1_PS1 <= currentVersion < target. For
    // example, "11.1.1.5.0" passes with the default target, while "11.1.1.1.0" fails.
    if (currentVersion != null
        && compareVersions(currentVersion, R1_PS1, false)
        && compareVersions(currentVersion, getUpgradeToVersion(), true))
      isCompatible = true;
    if (!isCompatible)
      m_logger.log(ODLLevel.ERROR, "MDS_INCOMPATABLE_REPOSITORY", new Object[] {currentVersion });

    return isCompatible;
  }

  private String getUpgradeToVersion()
  {
    // The target is resolved lazily and kept for the plugin's lifetime. Any exception from
    // getNewVersion is swallowed, and a null result falls back to DEFAULT_UPGRADE_TO_VERSION.
    if (mUpgradeToVersion == null)
    {
    	try {
    		mUpgradeToVersion = getNewVersion(SCHEMA_NAME_TAG);
    	} catch (Exception e) { }
    	if (mUpgradeToVersion == null)
    	{
    		mUpgradeToVersion = DEFAULT_UPGRADE_TO_VERSION;
    	}
    }
    return mUpgradeToVersion;
  }

  // =====================================================
  //          Constants Definitions
  //
  // =====================================================

  private static final String MDS_SCRIPTS_LOCATION = File.separator + "rcu" + File.separator  + "integration" + File.separator + "mds" + File.separator;

  /**
   * This is the lowest registered version checkRepositoryCompatibility accepts for upgrade.
   */
  private static final String R1_PS1 = "11.1.1.2.0";
  private static final String DEFAULT_UPGRADE_TO_VERSION = "11.1.1.7.0";
  
  private static final String VALID_STATUS = "VALID";

  private static final String JRF_HOME = "oracle_common";

  /**
   * These are compared as strings with the system_type_id that getCharset reads for PATH_NAME.
   */
  private static final String VARCHAR = "167";
  private static final String NVARCHAR = "231";

  // =====================================================
  //          Member Data
  //
  // =====================================================

  private String mUpgradeToVersion;
}
