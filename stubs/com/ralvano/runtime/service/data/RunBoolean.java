// Stand-in for the workflow host's API (the host is not to be had): a BOOLEAN value.
package com.ralvano.runtime.service.data;

public class RunBoolean extends RunNonListElement<Boolean>
{
  public RunBoolean(Boolean value)
  {
    super(value);
  }

  @Override
  protected Boolean parse(String text)
  {
    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
      throw new IllegalArgumentException(text);
    return Boolean.valueOf(text);
  }
}
