// Stand-in for the workflow host's API (the host is not to be had): a DATE_TIME value, written and read as ISO-8601 (2026-12-10T09:30).
package com.ralvano.runtime.service.data;

import java.time.LocalDateTime;

public class RunDateTime extends RunNonListElement<LocalDateTime>
{
  public RunDateTime()
  {
    super(null);
  }

  public RunDateTime(LocalDateTime value)
  {
    super(value);
  }

  @Override
  protected LocalDateTime parse(String text)
  {
    return LocalDateTime.parse(text.trim());
  }
}
