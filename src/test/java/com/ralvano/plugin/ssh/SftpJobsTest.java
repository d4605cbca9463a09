/*
 * Runs the SFTP jobs through Runs.run against an Apache MINA SSHD server, started fresh for each
 * test on a loopback port that the system picks. The server's SFTP file system is rooted at root,
 * so the job path /a.txt is root/a.txt on disk. It accepts ann with password secret, or any key
 * listed in authorized_keys. startServer writes the server's host key into known_hosts, and args
 * hands that file to every job so the job can check the host. Tests set up and check files
 * directly on disk.
 */
package com.ralvano.plugin.ssh;

import static com.ralvano.Runs.entry;
import static com.ralvano.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP jobs, each started as the runner starts it, against an SFTP server (Apache MINA SSHD) on loopback. */
class SftpJobsTest
{
  private static final String PASSWORD = "Connection.Password=secret";

  @TempDir
  Path dir;

  private Path root;
  private SshServer server;

  @BeforeEach
  void startServer() throws Exception
  {
    root = Files.createDirectory(dir.resolve("root"));
    server = SshServer.setUpDefaultServer();
    server.setHost("localhost");
    // Port 0 lets the system choose. getPort is read only after start, by both the known_hosts
    // line and args.
    server.setPort(0);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> "ann".equals(user) && "secret".equals(password));
    // Tests other than the client-key test never create this file, and the server still starts;
    // that test writes the file after the server is already running.
    server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root));
    server.start();
    // loadKeys(null) gives the generated host key pair. Its public half goes into known_hosts as
    // [localhost]:port, the OpenSSH form for a port other than 22.
    String hostKey = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    Files.writeString(dir.resolve("known_hosts"), "[localhost]:" + server.getPort() + " " + hostKey + "\n");
  }

  @AfterEach
  void stopServer() throws Exception
  {
    server.stop();
  }

  /** The arguments that start a job as ann on the test's server, then its own inputs. */
  private String[] args(Class<?> job, String... inputs)
  {
    // The password is left to each test, so that a test can pass a wrong one or log in with a key.
    return Stream.concat(Stream.of(job.getName(), "Connection.Server=localhost", "Connection.Port=" + server.getPort(),
      "Connection.User=ann", "Connection.KnownHostsFile=" + dir.resolve("known_hosts")), Stream.of(inputs))
      .toArray(String[]::new);
  }

  @Test
  void listDirGivesEachEntry() throws Exception
  {
    Files.createDirectories(root.resolve("docs/old"));
    Files.writeString(root.resolve("docs/a.txt"), "abc");
    List<String> out = run(0, args(SftpListDir.class, PASSWORD, "Directory=/docs")).lines().toList();
    // entry finds each listed item's prefix by its Name line, so order does not matter; unlike
    // SMB, folder names here have no trailing slash.
    String file = entry(out, "Name=a.txt"), sub = entry(out, "Name=old");
    assertTrue(out.containsAll(List.of(file + ".Size=3", file + ".IsFile=true", file + ".IsDirectory=false",
      sub + ".IsFile=false", sub + ".IsDirectory=true")), out::toString);
  }

  @Test
  void getFileCopiesFromTheServer() throws Exception
  {
    Files.writeString(root.resolve("a.txt"), "abc");
    run(0, args(SftpGet.class, PASSWORD, "FromFile=/a.txt", "ToFile=" + dir.resolve("got.txt")));
    assertEquals("abc", Files.readString(dir.resolve("got.txt")));
  }

  @Test
  void putFileCopiesToTheServer() throws Exception
  {
    Files.writeString(dir.resolve("a.txt"), "abc");
    run(0, args(SftpPut.class, PASSWORD, "FromFile=" + dir.resolve("a.txt"), "ToFile=/put.txt"));
    assertEquals("abc", Files.readString(root.resolve("put.txt")));
  }

  @Test
  void mkDirMakesTheDirectory()
  {
    run(0, args(SftpMkdir.class, PASSWORD, "Directory=/made"));
    assertTrue(Files.isDirectory(root.resolve("made")));
  }

  @Test
  void rmDirRemovesTheDirectory() throws Exception
  {
    Files.createDirectory(root.resolve("old"));
    run(0, args(SftpRmDir.class, PASSWORD, "Directory=/old"));
    assertFalse(Files.exists(root.resolve("old")));
  }

  @Test
  void renameFileMovesTheFile() throws Exception
  {
    Files.writeString(root.resolve("a.txt"), "abc");
    run(0, args(SftpRenameFile.class, PASSWORD, "FromFile=/a.txt", "ToFile=/b.txt"));
    assertFalse(Files.exists(root.resolve("a.txt")));
    assertEquals("abc", Files.readString(root.resolve("b.txt")));
  }

  @Test
  void rmFileRemovesTheFile() throws Exception
  {
    Files.writeString(root.resolve("a.txt"), "abc");
    run(0, args(SftpRmFile.class, PASSWORD, "File=/a.txt"));
    assertFalse(Files.exists(root.resolve("a.txt")));
  }

  @Test
  void wrongPasswordFails()
  {
    String out = run(1, args(SftpMkdir.class, "Connection.Password=wrong", "Directory=/x"));
    // Auth fail is JSch's message for a rejected login; the job exits with status 1 and must not
    // create the folder.
    assertTrue(out.contains("Auth fail"), out);
    assertFalse(Files.exists(root.resolve("x")));
  }

  @Test
  void hostKeyNotInKnownHostsIsRefused() throws Exception
  {
    // An empty known_hosts makes the server's key unknown, so the job must refuse with status 1
    // and leave nothing behind.
    Files.writeString(dir.resolve("known_hosts"), "");
    String out = run(1, args(SftpMkdir.class, PASSWORD, "Directory=/x"));
    assertTrue(out.contains("UnknownHostKey"), out);
    assertFalse(Files.exists(root.resolve("x")));
  }

  @Test
  void clientCertLogsInWithOrWithoutPassphrase() throws Exception
  {
    // One ECDSA key pair is written twice: encrypted with passphrase phrase in id_ecdsa, and
    // unencrypted in id_plain. Its public half goes to the authorized_keys file the server reads,
    // so both logins work, the second with no ClientCertPass.
    KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
    key.writePrivateKey(dir.resolve("id_ecdsa").toString(), "phrase".getBytes());
    key.writePublicKey(dir.resolve("authorized_keys").toString(), "ann");
    run(0, args(SftpMkdir.class, "Connection.ClientCertFile=" + dir.resolve("id_ecdsa"), "Connection.ClientCertPass=phrase",
      "Directory=/made"));
    assertTrue(Files.isDirectory(root.resolve("made")));
    key.writePrivateKey(dir.resolve("id_plain").toString());
    run(0, args(SftpMkdir.class, "Connection.ClientCertFile=" + dir.resolve("id_plain"), "Directory=/plain"));
    assertTrue(Files.isDirectory(root.resolve("plain")));
  }
}
