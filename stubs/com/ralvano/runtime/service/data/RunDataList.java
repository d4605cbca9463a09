// Stand-in for the workflow host's API (the host is not to be had): a list of containers' values.
package com.ralvano.runtime.service.data;

import java.util.List;

public class RunDataList extends RunListElement<RunData>
{
  @Override
  public RunData[] getValues()
  {
    return values.toArray(new RunData[0]);
  }

  public void setValues(List<RunData> runDatas)
  {
    values.clear();
    values.addAll(runDatas);
  }

  public void addContainer(RunData runData)
  {
    values.add(runData);
  }
}
