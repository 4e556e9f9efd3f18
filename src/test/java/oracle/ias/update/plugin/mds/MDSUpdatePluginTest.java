/*
 * Tests the MDS plug-in's examine() and upgrade() against a live MariaDB server, then checks the
 * registry row, column character sets and the DBA's PROCESS grant. setUp lays the schema, reads
 * the plan step and opens a root connection, which tearDown closes. Tests change the step's shared
 * settings with set() and then build a fresh plugin. The helpers read and write the database
 * through prepare() over that root connection.
 */
package oracle.ias.update.plugin.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.ias.update.UpgradeRunner;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin's jobs against this machine's MariaDB server, each on a schema laid afresh by
 * stubs/setup.sql, with the plan step of stubs/plan.properties.
 */
public class MDSUpdatePluginTest
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /**
   * The plan step read from stubs/plan.properties; set() changes its Properties in place.
   */
  private PlanStep m_step;
  /**
   * A root connection with an empty password, used only by the helpers, not by the plugin.
   */
  private Connection m_dba;

  @Before
  public void setUp() throws Exception
  {
    // The schema is laid first, so each test starts from the registry row 11.1.1.6.0 VALID.
    laySchema();
    m_step = UpgradeRunner.readPlan("stubs/plan.properties");
    // The server is reached through the plan's own MDS.connectString, so the test and the plugin
    // use the same database.
    m_dba = DriverManager.getConnection(m_step.getSettings().getProperty("MDS.connectString"), "root", "");
  }

  @After
  public void tearDown() throws Exception
  {
    m_dba.close();
  }

  @Test
  public void examineAnswersByVersionAndStatus() throws Exception
  {
    MDSUpdatePlugin plugin = new MDSUpdatePlugin(m_step);
    assertEquals(PluginStatus.SUCCESS, plugin.examine());
    assertEquals("11.1.1.6.0 VALID", row());
    // The row at 11.1.1.7.0 VALID counts as already upgraded.
    setRow("11.1.1.7.0", "VALID");
    assertEquals(PluginStatus.ALREADY_UPGRADED, plugin.examine());
    // The same version marked INVALID is a failure rather than a reason to upgrade again.
    setRow("11.1.1.7.0", "INVALID");
    assertEquals(PluginStatus.FAILURE, plugin.examine());
    // 11.1.1.1.0 is below the lowest version the plugin accepts.
    setRow("11.1.1.1.0", "VALID");
    assertEquals(PluginStatus.FAILURE, plugin.examine());
    // 11.1.1.8.0 is above the version this plan upgrades to.
    setRow("11.1.1.8.0", "VALID");
    assertEquals(PluginStatus.FAILURE, plugin.examine());

    // The row is set back to an upgradeable version, so the wrong DBA password is the only cause
    // of the failure.
    setRow("11.1.1.6.0", "VALID");
    set("MDS.dbaPassword", "wrong");
    assertEquals(PluginStatus.FAILURE, new MDSUpdatePlugin(m_step).examine());
  }

  @Test
  public void upgradeRunsTheMySQLScriptWithNvarchar() throws Exception
  {
    assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).upgrade());
    assertEquals("11.1.1.7.0 VALID", row());
    // utf8mb3 on PATH_LABEL means the script's NVARCHAR column type took effect.
    assertEquals("utf8mb3", charsetOf("PATH_LABEL"));
    // On MySQL no PROCESS grant is expected.
    assertNull(processGrant());
    // Once upgraded, a second upgrade runs no script and leaves the row.
    assertEquals(PluginStatus.ALREADY_UPGRADED, new MDSUpdatePlugin(m_step).upgrade());
    assertEquals("11.1.1.7.0 VALID", row());
  }

  @Test
  public void upgradeMarksTheSchemaInvalidWhenTheScriptFails() throws Exception
  {
    // The broken script goes under oracle_common beside the mds directory that oracleHome is set
    // to below.
    File script = new File(m_folder.getRoot(), "oracle_common/rcu/integration/mds/mysql/upgmds.sql");
    script.getParentFile().mkdirs();
    Files.write(script.toPath(), "ALTER TABLE NO_SUCH_TABLE ADD COLUMN X INT;\n".getBytes(StandardCharsets.UTF_8));
    set("oracleHome", new File(m_folder.getRoot(), "mds").getPath());
    assertEquals(PluginStatus.FAILURE, new MDSUpdatePlugin(m_step).upgrade());
    // The version is unchanged and the status becomes INVALID.
    assertEquals("11.1.1.6.0 INVALID", row());
  }

  @Test
  public void upgradeOnOracleRunsTheVpdScriptAsTheDba() throws Exception
  {
    set("MDS.databaseType", "Oracle");
    assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).upgrade());
    assertEquals("utf8mb3", charsetOf("PATH_DISPLAY_NAME"));
    // The Oracle path runs its script as the DBA, which leaves DEV_MDS with PROCESS.
    assertEquals("PROCESS", processGrant());
    assertEquals("11.1.1.7.0 VALID", row());
  }

  @Test
  public void versionRules() throws Exception
  {
    // A shorter version counts as ending in .0: 11.1.1.2 is the lowest that may be upgraded.
    setRow("11.1.1.2", "VALID");
    assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).examine());

    // An already upgraded row is still upgraded when MDS.newVersion is set higher, here from
    // 11.1.1.7.0 to 11.1.1.9.0.
    setRow("11.1.1.7.0", "VALID");
    set("MDS.newVersion", "11.1.1.9.0");
    assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).upgrade());
    assertEquals("11.1.1.9.0 VALID", row());
  }

  @Test
  public void sqlServerCharsetComesFromTheCatalog() throws Exception
  {
    set("MDS.databaseType", "Microsoft SQL Server");
    // A stand-in catalog for the plugin's one SQL Server query.
    execute("CREATE TABLE sys.columns (name VARCHAR(128), object_id INT, system_type_id INT)");
    try
    {
      // The value 167 is the type that the upgrade reads for PATH_NAME; it leads to a utf8mb4
      // column.
      execute("INSERT INTO sys.columns VALUES ('PATH_NAME', 7, 167)");
      execute("CREATE FUNCTION object_id(name VARCHAR(128), type CHAR(2)) RETURNS INT"
              + " RETURN IF(name = 'MDS_PATHS' AND type = 'U', 7, NULL)");
      execute("GRANT SELECT ON sys.columns TO 'DEV_MDS'@'%'");
      assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).upgrade());
      assertEquals("utf8mb4", charsetOf("PATH_LABEL"));
    }
    finally
    {
      // The table is dropped in finally, so a failed assertion does not leave it behind.
      execute("DROP TABLE sys.columns");
    }
    // Without the catalog the query fails, and NVARCHAR stands.
    laySchema();
    assertEquals(PluginStatus.SUCCESS, new MDSUpdatePlugin(m_step).upgrade());
    assertEquals("utf8mb3", charsetOf("PATH_LABEL"));
  }

  /** With the README's command; this drops the object_id function too. */
  private static void laySchema() throws Exception
  {
    // The mariadb client reads setup.sql on standard input; its output goes to the test's console.
    Process setup = new ProcessBuilder("mariadb", "-uroot").inheritIO().redirectInput(new File("stubs/setup.sql")).start();
    // A non-zero exit means the schema was not laid, and the test stops here.
    assertEquals(0, setup.waitFor());
  }

  private void set(String name, String value)
  {
    m_step.getSettings().setProperty(name, value);
  }

  private void setRow(String version, String status) throws Exception
  {
    execute("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?, STATUS = ?", version, status);
  }

  private String row() throws Exception
  {
    return query("SELECT CONCAT(VERSION, ' ', STATUS) FROM SCHEMA_VERSION_REGISTRY");
  }

  private String charsetOf(String column) throws Exception
  {
    return query("SELECT CHARACTER_SET_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'DEV_MDS' AND COLUMN_NAME = ?", column);
  }

  private String processGrant() throws Exception
  {
    // The grantee is matched in the quoted 'user'@'host' form that information_schema stores.
    return query("SELECT PRIVILEGE_TYPE FROM information_schema.USER_PRIVILEGES WHERE GRANTEE = ? AND PRIVILEGE_TYPE = 'PROCESS'", "'DEV_MDS'@'%'");
  }

  private void execute(String sql, String... values) throws Exception
  {
    prepare(sql, values).executeUpdate();
  }

  private String query(String sql, String... values) throws Exception
  {
    ResultSet rs = prepare(sql, values).executeQuery();
    // Only the first column of the first row is returned, or null when there are no rows.
    return rs.next() ? rs.getString(1) : null;
  }

  private PreparedStatement prepare(String sql, String... values) throws Exception
  {
    PreparedStatement ps = m_dba.prepareStatement(sql);
    // JDBC parameters are numbered from 1, so values[0] binds to the first ?.
    for (int i = 0; i < values.length; i++)
      ps.setString(i + 1, values[i]);
    return ps;
  }
}
