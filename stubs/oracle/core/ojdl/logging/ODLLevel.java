/*
 * Stand-in for the plug-in host: the log levels that it hands its plug-ins.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * The log levels that a plug-in logs at.
 */
public class ODLLevel extends Level
{
  /** A notice of what the upgrade does; at INFO's value, so it shows by default. */
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());
  /** A failure that the plug-in reports. */
  public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
  /** An unexpected failure, logged with its exception. */
  public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", Level.SEVERE.intValue() + 100);

  private ODLLevel(String name, int value)
  {
    super(name, value);
  }
}
