/*
 * Stand-in for the plug-in host: the step of the upgrade plan that it hands a plug-in.
 */
package oracle.ias.update.plan;

import java.util.Properties;

/**
 * A step of the upgrade plan, carrying the step's settings.
 */
public class PlanStep
{
  private final Properties m_settings;

  /**
   * @param settings  the step's settings, as read from the plan file.
   */
  public PlanStep(Properties settings)
  {
    m_settings = settings;
  }

  /**
   * @return the step's settings.
   */
  public Properties getSettings()
  {
    return m_settings;
  }
}
