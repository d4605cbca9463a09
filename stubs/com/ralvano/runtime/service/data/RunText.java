// Stand-in for the workflow host's API (the host is not to be had): a TEXT value.
package com.ralvano.runtime.service.data;

public class RunText extends RunNonListElement<String>
{
  public RunText(String value)
  {
    super(value);
  }

  @Override
  protected String parse(String text)
  {
    return text;
  }
}
