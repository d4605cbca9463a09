// Stand-in for the workflow host's API (the host is not to be had): a BINARY value, as text in base64.
package com.ralvano.runtime.service.data;

import java.util.Base64;

public class RunBinary extends RunNonListElement<byte[]>
{
  public RunBinary(byte[] value)
  {
    super(value);
  }

  @Override
  protected byte[] parse(String text)
  {
    return Base64.getDecoder().decode(text);
  }

  @Override
  public String toString()
  {
    return Base64.getEncoder().encodeToString(value);
  }
}
