// Stand-in for the workflow host's API (the host is not to be had): a boolean schema value, such as a field's default.
package com.ralvano.schema.data;

public class SlpBoolean
{
  private final boolean value;

  public SlpBoolean(boolean value)
  {
    this.value = value;
  }
}
