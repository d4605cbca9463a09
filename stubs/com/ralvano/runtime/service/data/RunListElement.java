// Stand-in for the workflow host's API (the host is not to be had): an element that holds a list of values.
package com.ralvano.runtime.service.data;

import java.util.ArrayList;
import java.util.List;

public class RunListElement<T> extends RunElement
{
  protected final List<T> values = new ArrayList<T>();

  public Object[] getValues()
  {
    return values.toArray();
  }

  public List<T> getValuesAsList()
  {
    return values;
  }
}
