package com.ralvano.plugin.ldap;

import static com.ralvano.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ldap:authenticateUser, started as the runner starts it, against an in-memory LDAP server on loopback. */
class LdapJobsTest
{
  private static final String JOB = LdapAuthenticateUser.class.getName(), ANN = "Principal=uid=ann,dc=example,dc=com";

  private InMemoryDirectoryServer server;

  @BeforeEach
  void startServer() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0,
      null));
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
  void rightPasswordAuthenticates()
  {
    String out = run(0, JOB, ANN, "Password=secret", ldapServer());
    assertTrue(out.contains("Authenticated=true"), out);
  }

  @Test
  void wrongPasswordDoesNotAuthenticate()
  {
    String out = run(0, JOB, ANN, "Password=wrong", ldapServer());
    assertTrue(out.contains("Authenticated=false"), out);
  }

  @Test
  void serverThatDoesNotAnswerDoesNotAuthenticate() throws Exception
  {
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      closedPort = socket.getLocalPort();
    }
    String out = run(0, JOB, ANN, "Password=secret", "LdapServer=localhost:" + closedPort);
    assertTrue(out.contains("Authenticated=false"), out);
  }
}
