// Stand-in for the workflow host's API (the host is not to be had): a list of TEXT values.
package com.ralvano.runtime.service.data;

public class RunTextList extends RunListElement<String>
{
  @Override
  public String[] getValues()
  {
    return values.toArray(new String[0]);
  }
}
