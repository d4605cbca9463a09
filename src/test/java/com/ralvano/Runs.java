package com.ralvano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/** Starts a plug-in as the runner starts it from the shell, for the tests. */
public final class Runs
{
  private Runs()
  {
  }

  /** Runs the runner with these arguments, checks its exit status and gives back what it printed. */
  public static String run(int status, String... args)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(buf, true);
    // Both streams share one buffer, so error messages land in the returned text too; on a wrong
    // status the assertion shows that text.
    assertEquals(status, PluginRunner.run(args, out, out), buf::toString);
    return buf.toString();
  }

  /** The prefix, such as List.2, of the printed list entry that has the line ending in this FIELD=VALUE. */
  public static String entry(List<String> out, String fieldValue)
  {
    // With no line ending in .FIELD=VALUE, orElseThrow fails the test here.
    String line = out.stream().filter(printed -> printed.endsWith("." + fieldValue)).findFirst().orElseThrow();
    // Drops the dot and FIELD=VALUE: List.2.Path=a.txt with Path=a.txt gives List.2.
    return line.substring(0, line.length() - fieldValue.length() - 1);
  }
}
