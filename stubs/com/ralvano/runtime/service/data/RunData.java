// Stand-in for the workflow host's API (the host is not to be had): the values of a container, by field name: a plug-in's inputs or outputs, or one nested container.
package com.ralvano.runtime.service.data;

import com.ralvano.schema.interFace.SlpFieldContainer;

import java.util.HashMap;
import java.util.Map;

public class RunData extends RunElement
{
  private final Map<String, RunElement> elements = new HashMap<String, RunElement>();
  private final SlpFieldContainer pluginInputContainer, pluginOutputContainer;

  public RunData()
  {
    this(null, null);
  }

  /** A plug-in run's inputs or outputs, with the containers that the host configured for that run. */
  public RunData(SlpFieldContainer pluginInputContainer, SlpFieldContainer pluginOutputContainer)
  {
    this.pluginInputContainer = pluginInputContainer;
    this.pluginOutputContainer = pluginOutputContainer;
  }

  public RunElement getElement(String name)
  {
    return elements.get(name);
  }

  public void setElement(String name, RunElement element)
  {
    elements.put(name, element);
  }

  public RunData getSingularContainer(String name)
  {
    return (RunData)elements.get(name);
  }

  public SlpFieldContainer getPluginInputContainer()
  {
    return pluginInputContainer;
  }

  public SlpFieldContainer getPluginOutputContainer()
  {
    return pluginOutputContainer;
  }
}
