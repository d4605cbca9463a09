// Stand-in for the workflow host's API (the host is not to be had): the plug-in interface that the host calls.
package com.ralvano;

import com.ralvano.runtime.service.data.RunData;
import com.ralvano.schema.interFace.SlpFieldContainer;

public interface PluginAPI
{
  String getName();

  String getDescription();

  /** Adds the plug-in's input and output fields to the containers that the host hands in. */
  void configureIO(SlpFieldContainer input, SlpFieldContainer output);

  void execute(RunData input, RunData output) throws Exception;
}
