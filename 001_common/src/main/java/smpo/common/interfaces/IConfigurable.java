/*
 * Reads and replaces a ConfigDescriptor; setConfig may throw any Exception.
 */
package smpo.common.interfaces;

import smpo.common.primitives.ConfigDescriptor;

public interface IConfigurable {

  public ConfigDescriptor getConfig();

  public void setConfig(ConfigDescriptor config) throws Exception;
}
