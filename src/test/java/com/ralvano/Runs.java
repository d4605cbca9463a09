package com.ralvano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
    assertEquals(status, PluginRunner.run(args, out, out), buf::toString);
    return buf.toString();
  }
}
