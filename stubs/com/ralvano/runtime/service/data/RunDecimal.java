// Stand-in for the workflow host's API (the host is not to be had): a DECIMAL value.
package com.ralvano.runtime.service.data;

public class RunDecimal extends RunNonListElement<Double>
{
  public RunDecimal()
  {
    super(null);
  }

  public RunDecimal(Double value)
  {
    super(value);
  }

  @Override
  protected Double parse(String text)
  {
    return Double.valueOf(text.trim());
  }
}
