/*
 * Runs the SMB jobs through Runs.run against a single smbd process. The samba-server script starts
 * it once for the whole class, and every test shares it, so each test uses its own names in the
 * one share folder. Tests set up and check files directly on disk in share, inside the samba
 * folder passed to the script. Each job reaches that folder as ShareName=share over port 445,
 * logging in as the user that runs the tests.
 */
package com.ralvano.plugin.smb;

import static com.ralvano.Runs.entry;
import static com.ralvano.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SMB jobs, each started as the runner starts it, against Samba's smbd on loopback port 445. */
class SmbJobsTest
{
  private static final String PASSWORD = "Connection.Password=secret";

  /**
   * This is static because the server starts once in BeforeAll, which needs a temporary directory
   * that lasts for the whole class.
   */
  @TempDir
  static Path dir;

  private static Path share;
  private static Process smbd;

  /** Starts src/test/samba/samba-server with the user that runs the tests, and waits for port 445. */
  @BeforeAll
  static void startSamba() throws Exception
  {
    share = dir.resolve("samba/share");
    Path log = dir.resolve("smbd.log");
    // smbd's combined output goes to smbd.log so that a failed start can be reported with its
    // text.
    smbd = new ProcessBuilder("sh", "src/test/samba/samba-server", dir.resolve("samba").toString(),
      System.getProperty("user.name"), "secret").redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // This polls up to 100 times at 100 ms, about ten seconds. A connection means smbd is
    // listening. A process that has already exited ends the wait early and falls through to the
    // failure.
    for (int tries = 0; tries < 100; tries++)
    {
      try (Socket socket = new Socket("localhost", 445))
      {
        return;
      }
      catch (IOException notYet)
      {
        if (!smbd.isAlive())
        {
          break;
        }
        Thread.sleep(100);
      }
    }
    fail("smbd did not start on port 445: " + Files.readString(log));
  }

  @AfterAll
  static void stopSamba() throws Exception
  {
    smbd.destroy();
    smbd.waitFor();
  }

  /** The arguments that start a job as the test's user on the share, then its own inputs. */
  private static String[] args(Class<?> job, String... inputs)
  {
    // Port 445 is fixed, and the password is left to each test so that wrongPasswordFails can pass
    // a different one.
    return Stream.concat(Stream.of(job.getName(), "Connection.Server=localhost", "Connection.Port=445",
      "Connection.User=" + System.getProperty("user.name"), "Connection.ShareName=share"), Stream.of(inputs))
      .toArray(String[]::new);
  }

  @Test
  void listDirGivesEachEntry() throws Exception
  {
    Files.createDirectories(share.resolve("list/sub"));
    Files.writeString(share.resolve("list/a.txt"), "abc");
    List<String> out = run(0, args(SmbListDir.class, PASSWORD, "DirPath=list")).lines().toList();
    // entry finds each listed item's prefix by its Path line, so the checks do not rely on listing
    // order; the folder is listed with a trailing slash.
    String file = entry(out, "Path=a.txt"), sub = entry(out, "Path=sub/");
    assertTrue(out.containsAll(List.of(file + ".Size=3", file + ".IsFile=true", file + ".IsDirectory=false",
      sub + ".IsFile=false", sub + ".IsDirectory=true")), out::toString);
  }

  @Test
  void getFileCopiesFromTheShare() throws Exception
  {
    Files.writeString(share.resolve("get.txt"), "abc");
    run(0, args(SmbGetFile.class, PASSWORD, "FromPath=get.txt", "ToPath=" + dir.resolve("got.txt")));
    assertEquals("abc", Files.readString(dir.resolve("got.txt")));
  }

  @Test
  void putFileCopiesToTheShare() throws Exception
  {
    Files.writeString(dir.resolve("put.txt"), "abc");
    run(0, args(SmbPutFile.class, PASSWORD, "FromPath=" + dir.resolve("put.txt"), "ToPath=put.txt"));
    assertEquals("abc", Files.readString(share.resolve("put.txt")));
  }

  @Test
  void mkDirMakesTheFolderWithItsParents()
  {
    run(0, args(SmbMkdir.class, PASSWORD, "DirPath=made/deep"));
    assertTrue(Files.isDirectory(share.resolve("made/deep")));
  }

  @Test
  void renameMovesAFileOrAFolder() throws Exception
  {
    Files.writeString(share.resolve("from.txt"), "abc");
    Files.createDirectory(share.resolve("fromDir"));
    run(0, args(SmbRename.class, PASSWORD, "FromPath=from.txt", "ToPath=to.txt"));
    // A folder is named with a trailing slash in the job's paths, here and in SmbRemove.
    run(0, args(SmbRename.class, PASSWORD, "FromPath=fromDir/", "ToPath=toDir/"));
    assertFalse(Files.exists(share.resolve("from.txt")) || Files.exists(share.resolve("fromDir")));
    assertEquals("abc", Files.readString(share.resolve("to.txt")));
    assertTrue(Files.isDirectory(share.resolve("toDir")));
  }

  @Test
  void removeDeletesAFileOrAFolderWithWhatItHolds() throws Exception
  {
    Files.writeString(share.resolve("gone.txt"), "abc");
    Files.createDirectory(share.resolve("goneDir"));
    Files.writeString(share.resolve("goneDir/a.txt"), "abc");
    run(0, args(SmbRemove.class, PASSWORD, "Path=gone.txt"));
    // This removes the folder together with the a.txt inside it.
    run(0, args(SmbRemove.class, PASSWORD, "Path=goneDir/"));
    assertFalse(Files.exists(share.resolve("gone.txt")) || Files.exists(share.resolve("goneDir")));
  }

  @Test
  void wrongPasswordFails()
  {
    // A rejected logon gives exit status 1, and the folder must not have been created.
    String out = run(1, args(SmbMkdir.class, "Connection.Password=wrong", "DirPath=never"));
    assertTrue(out.contains("Logon failure"), out);
    assertFalse(Files.exists(share.resolve("never")));
  }

  @Test
  void getFileOfAMissingPathNamesIt()
  {
    String out = run(1, args(SmbGetFile.class, PASSWORD, "FromPath=missing.txt", "ToPath=" + dir.resolve("x")));
    // The runner prints the exception's simple name before its message, and the message starts
    // with the missing path.
    assertTrue(out.contains("SmbException: missing.txt: "), out);
  }
}
