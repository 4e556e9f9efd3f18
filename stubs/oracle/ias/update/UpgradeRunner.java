/*
 * Stand-in for the plug-in host: it does the host's part. It reads the plan file named by its
 * argument, builds the MDS plug-in with it, calls examine() and, on SUCCESS, upgrade().
 */
package oracle.ias.update;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.update.plugin.mds.MDSUpdatePlugin;

public class UpgradeRunner
{
  public static void main(String[] args) throws IOException
  {
    MDSUpdatePlugin plugin = new MDSUpdatePlugin(readPlan(args[0]));
    PluginStatus status = plugin.examine();
    System.out.println("examine " + status);
    if (status == PluginStatus.SUCCESS)
      System.out.println("upgrade " + plugin.upgrade());
  }

  /**
   * @param file  the plan file: the step's settings, as Java properties.
   * @return the plan step.
   */
  public static PlanStep readPlan(String file) throws IOException
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      settings.load(in);
    }
    return new PlanStep(settings);
  }
}
