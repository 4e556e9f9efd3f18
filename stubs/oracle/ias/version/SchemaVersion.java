/*
 * Stand-in for the plug-in host: its schema version registry, the table SCHEMA_VERSION_REGISTRY
 * (MRC_NAME, COMP_ID, OWNER, VERSION, STATUS) read and written over a JDBC connection.
 */
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The version and status of each component schema, within one namespace of the registry.
 */
public class SchemaVersion
{
  private static final String WHERE_COMPONENT = " WHERE MRC_NAME = ? AND COMP_ID = ?";
  private static final String COMPONENT_ROW = " FROM SCHEMA_VERSION_REGISTRY" + WHERE_COMPONENT;

  private final Connection m_connection;
  private String m_namespace;

  /**
   * @param connection  the connection that the registry is read and written over.
   */
  public SchemaVersion(Connection connection)
  {
    m_connection = connection;
  }

  /**
   * @return the namespace of the registry row that the schema owns, or null.
   */
  public String getMRCNamespaceForSchema(String owner) throws SQLException
  {
    return query("SELECT MRC_NAME FROM SCHEMA_VERSION_REGISTRY WHERE OWNER = ?", owner);
  }

  /**
   * Pick the namespace that the other calls work in.
   */
  public void setMRCNamespace(String namespace)
  {
    m_namespace = namespace;
  }

  public String getVersionFromRegistry(String compID) throws SQLException
  {
    return query("SELECT VERSION" + COMPONENT_ROW, m_namespace, compID);
  }

  public String getStatusFromRegistry(String compID) throws SQLException
  {
    return query("SELECT STATUS" + COMPONENT_ROW, m_namespace, compID);
  }

  public void setComponentUpgrading(String compID, String owner) throws SQLException
  {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ?" + WHERE_COMPONENT + " AND OWNER = ?", "UPGRADING", m_namespace, compID, owner);
  }

  public void setComponentUpgraded(String compID, String version) throws SQLException
  {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?, STATUS = ?" + WHERE_COMPONENT, version, "UPGRADED", m_namespace, compID);
  }

  public void setComponentValid(String compID) throws SQLException
  {
    setStatus(compID, "VALID");
  }

  public void setComponentInvalid(String compID) throws SQLException
  {
    setStatus(compID, "INVALID");
  }

  private void setStatus(String compID, String status) throws SQLException
  {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ?" + WHERE_COMPONENT, status, m_namespace, compID);
  }

  private String query(String sql, String... values) throws SQLException
  {
    try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery())
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private void update(String sql, String... values) throws SQLException
  {
    try (PreparedStatement ps = prepare(sql, values))
    {
      ps.executeUpdate();
    }
  }

  private PreparedStatement prepare(String sql, String... values) throws SQLException
  {
    PreparedStatement ps = m_connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      ps.setString(i + 1, values[i]);
    return ps;
  }
}
