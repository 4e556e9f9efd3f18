/*
 * Stand-in for the plug-in host: the base class of its upgrade plug-ins. It answers their calls
 * from the plan step's settings and runs their SQL scripts over JDBC.
 */
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;

/**
 * The base class of an upgrade plug-in, built by the host with its plan step.
 */
public abstract class UpgradePlugin
{
  /** What examine() and upgrade() answer. */
  public enum PluginStatus
  {
    SUCCESS, FAILURE, ALREADY_UPGRADED
  }

  /** The plug-in's logger, with the resource bundle of the plug-in's class name plus Messages. */
  protected Logger m_logger;

  private final PlanStep m_step;
  private final Map<String, Connection> m_connections = new HashMap<String, Connection>();

  /**
   * @param step  the plan step associated with this plug-in.
   */
  public UpgradePlugin(PlanStep step)
  {
    m_step = step;
    m_logger = Logger.getLogger(getClass().getName(), getClass().getName() + "Messages");
  }

  public abstract PluginStatus examine();

  public abstract PluginStatus upgrade();

  protected String getDatabaseType(String compID)
  {
    return getSetting(compID + ".databaseType");
  }

  protected String getSchemaName(String compID)
  {
    return getSetting(compID + ".schemaName");
  }

  protected String getEdition(String compID)
  {
    return getSetting(compID + ".edition");
  }

  protected String getNewVersion(String compID)
  {
    return getSetting(compID + ".newVersion");
  }

  protected String getComponentOracleHome()
  {
    return getSetting("oracleHome");
  }

  /**
   * @return the component's connection as its schema (as the DBA below); the same one on each call.
   */
  protected Connection getSchemaConnection(String compID) throws SQLException
  {
    return getConnection(compID + ".schema", compID, getSchemaName(compID), getSetting(compID + ".schemaPassword"));
  }

  protected Connection getDBAConnection(String compID) throws SQLException
  {
    return getConnection(compID + ".dba", compID, getSetting(compID + ".dbaUser"), getSetting(compID + ".dbaPassword"));
  }

  /**
   * Run a script as the component's schema.
   *
   * @param command  the script's path, then its arguments: -v NAME=VALUE replaces $(NAME), and
   *                 each other word replaces &amp;1, &amp;2, ... in turn.
   * @return true when each statement ran; false at the first that failed.
   */
  protected boolean executeJDBCEngineScript(String compID, String command) throws UpgradeException
  {
    return executeScript(compID, false, command);
  }

  /** Run a script as the DBA. */
  protected boolean executeJDBCEngineScriptAsDBA(String compID, String command) throws UpgradeException
  {
    return executeScript(compID, true, command);
  }

  protected void setProgressPercent(int percent)
  {
    m_logger.log(ODLLevel.NOTIFICATION, "Progress: {0}%", percent);
  }

  private String getSetting(String name)
  {
    return m_step.getSettings().getProperty(name);
  }

  private Connection getConnection(String key, String compID, String user, String password) throws SQLException
  {
    Connection con = m_connections.get(key);
    if (con == null)
    {
      con = DriverManager.getConnection(getSetting(compID + ".connectString"), user, password);
      m_connections.put(key, con);
    }
    return con;
  }

  private boolean executeScript(String compID, boolean asDBA, String command) throws UpgradeException
  {
    String[] words = command.trim().split("\\s+");
    String script;
    Connection con;
    try
    {
      script = new String(Files.readAllBytes(Paths.get(words[0])), StandardCharsets.UTF_8);
      con = asDBA ? getDBAConnection(compID) : getSchemaConnection(compID);
    }
    catch (IOException | SQLException e)
    {
      throw new UpgradeException("Cannot run the script " + words[0], e);
    }
    List<String> args = new ArrayList<String>();
    for (int i = 1; i < words.length; i++)
    {
      if (words[i].equals("-v") && i + 1 < words.length)
      {
        String[] variable = words[++i].split("=", 2);
        script = script.replace("$(" + variable[0] + ")", variable[1]);
      }
      else
        args.add(words[i]);
    }
    // The highest first, so that &1 does not eat the start of &10.
    for (int i = args.size(); i > 0; i--)
      script = script.replace("&" + i, args.get(i - 1));

    StringBuilder statement = new StringBuilder();
    for (String line : script.split("\r?\n"))
    {
      if (line.trim().startsWith("--"))
        continue;
      statement.append(line).append('\n');
      String sql = statement.toString().trim();
      if (!sql.endsWith(";"))
        continue;
      statement.setLength(0);
      try (Statement stmt = con.createStatement())
      {
        stmt.execute(sql.substring(0, sql.length() - 1));
      }
      catch (SQLException e)
      {
        m_logger.log(ODLLevel.ERROR, "Script " + words[0] + " failed at: " + sql, e);
        return false;
      }
    }
    return true;
  }
}
