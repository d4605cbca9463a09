/*
 * Runs the LDAP authentication job through Runs.run against an UnboundID in-memory directory on a
 * loopback port that the system picks, holding one entry for ann with password secret. BeforeEach
 * gives each test a fresh server and AfterEach shuts it down. One test swaps that server for one
 * that turns empty-password binds into anonymous ones. Every case expects exit status 0 and reads
 * Authenticated from the printed text, so a failed login is reported as false, not as an error.
 */
package com.ralvano.plugin.ldap;

import static com.ralvano.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ldap:authenticateUser, started as the runner starts it, against an in-memory LDAP server on loopback. */
class LdapJobsTest
{
  private static final String JOB = LdapAuthenticateUser.class.getName(), ANN = "Principal=uid=ann,dc=example,dc=com";

  private InMemoryDirectoryServer server;
  /**
   * The server's threads add messages here while the test thread streams over them, which is why a
   * CopyOnWriteArrayList is used.
   */
  private final List<String> accessLog = new CopyOnWriteArrayList<String>();

  @BeforeEach
  void startServer() throws Exception
  {
    startServer(false);
  }

  /** Starts the directory with ann in it; allowUnauthenticated takes a DN with an empty password as anonymous. */
  private void startServer(boolean allowUnauthenticated) throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system choose a free port, which ldapServer reads back with getListenPort
    // once listening has started.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0,
      null));
    if (allowUnauthenticated)
      config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
      {
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
        {
          // A DN with an empty password becomes an anonymous bind, which the server accepts, so a
          // false result here comes from the job and not from the server.
          if (request.getRequest().getPassword().getValue().length == 0)
            request.setRequest(new SimpleBindRequest());
        }
      });
    config.setAccessLogHandler(new Handler()
    {
      @Override
      public void publish(LogRecord record)
      {
        // Each message is one access-log line; the DISCONNECT check searches these lines.
        accessLog.add(record.getMessage());
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    });
    server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: Smith",
      "userPassword: secret");
    server.startListening();
  }

  @AfterEach
  void stopServer()
  {
    server.shutDown(true);
  }

  private String ldapServer()
  {
    return "LdapServer=localhost:" + server.getListenPort();
  }

  @Test
  void rightPasswordAuthenticatesAndTheConnectionIsClosed() throws Exception
  {
    String out = run(0, JOB, ANN, "Password=secret", ldapServer());
    assertTrue(out.contains("Authenticated=true"), out);
    // The disconnect can be logged after run has returned, so this polls up to 50 times at 100 ms,
    // about five seconds, before asserting.
    for (int wait = 0; wait < 50 && accessLog.stream().noneMatch(line -> line.contains(" DISCONNECT ")); wait++)
      Thread.sleep(100);
    assertTrue(accessLog.stream().anyMatch(line -> line.contains(" DISCONNECT ")), accessLog::toString);
  }

  @Test
  void wrongPasswordDoesNotAuthenticate()
  {
    String out = run(0, JOB, ANN, "Password=wrong", ldapServer());
    assertTrue(out.contains("Authenticated=false"), out);
  }

  @Test
  void noPasswordDoesNotAuthenticate() throws Exception
  {
    // The BeforeEach server is replaced here, and AfterEach then shuts down the replacement that
    // server now holds.
    server.shutDown(true);
    startServer(true);
    // The first run has no Password argument at all and the second gives it as empty; both must
    // give false.
    String out = run(0, JOB, ANN, ldapServer());
    assertTrue(out.contains("Authenticated=false"), out);
    out = run(0, JOB, ANN, "Password=", ldapServer());
    assertTrue(out.contains("Authenticated=false"), out);
  }

  @Test
  void serverThatDoesNotAnswerDoesNotAuthenticate() throws Exception
  {
    int closedPort;
    // Binding port 0 and closing the socket at once leaves a loopback port with no listener, so
    // the job's connection is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      closedPort = socket.getLocalPort();
    }
    String out = run(0, JOB, ANN, "Password=secret", "LdapServer=localhost:" + closedPort);
    assertTrue(out.contains("Authenticated=false"), out);
  }
}
