// Stand-in for the workflow host's API (the host is not to be had): a list of BINARY values.
package com.ralvano.runtime.service.data;

public class RunBinaryList extends RunListElement<byte[]>
{
  @Override
  public byte[][] getValues()
  {
    return values.toArray(new byte[0][]);
  }
}
