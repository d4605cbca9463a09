// Stand-in for the workflow host's API (the host is not to be had): an INTEGER value.
package com.ralvano.runtime.service.data;

public class RunInteger extends RunNonListElement<Long>
{
  public RunInteger()
  {
    super(null);
  }

  public RunInteger(Long value)
  {
    super(value);
  }

  @Override
  protected Long parse(String text)
  {
    return Long.valueOf(text.trim());
  }
}
