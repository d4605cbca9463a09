/*
 * Provides the shared connection handling for the SFTP plugin steps. It declares the connection
 * input group, builds a JSch session from it and returns an unconnected channel of the requested
 * type. Subclasses call addConnectionFields in configureIO so that Connection.fromInput finds the
 * same keys at run time. In execute they call openChannel, connect the channel, run one command
 * and call closeChannel in a finally block. Each openChannel call creates its own JSch instance
 * and session.
 */
package com.ralvano.plugin.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunInteger;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.File;
import java.util.List;

public class SshBase {
	protected static final int DEFAULT_PORT = 22;

	/**
	 * addConnectionFields declares these keys and Connection.fromInput reads them back, so both
	 * rely on the same constants.
	 */
	protected static final String CONNECTION = "Connection";
	protected static final String SERVER = "Server";
	protected static final String PORT = "Port";
	protected static final String USER = "User";
	protected static final String PASSWORD = "Password";
	protected static final String KNOWN_HOSTS_FILE = "KnownHostsFile";
	protected static final String CLIENT_CERT_FILE = "ClientCertFile";
	protected static final String CLIENT_CERT_PASS = "ClientCertPass";

	protected static final String FILE = "File";
	protected static final String FROM_FILE = "FromFile";
	protected static final String TO_FILE = "ToFile";
	protected static final String DIRECTORY = "Directory";

	protected void addConnectionFields(SlpFieldContainer input) {
		SlpFieldContainer connection = SlpFieldContainer.newInstanceRO(CONNECTION, true, false);
		List<SlpField> fields = connection.getFields();
		fields.add(SlpDataField.newInstanceRO(SERVER, FieldType.TEXT, true, false));
		fields.add(SlpDataField.newInstanceRO(PORT, FieldType.INTEGER, false, false));
		fields.add(SlpDataField.newInstanceRO(USER, FieldType.TEXT, true, false));
		fields.add(SlpDataField.newInstanceROHidden(PASSWORD, FieldType.TEXT, false, false));
		fields.add(SlpDataField.newInstanceRO(KNOWN_HOSTS_FILE, FieldType.TEXT, false, false));
		fields.add(SlpDataField.newInstanceRO(CLIENT_CERT_FILE, FieldType.TEXT, false, false));
		fields.add(SlpDataField.newInstanceRO(CLIENT_CERT_PASS, FieldType.TEXT, false, false));
		input.getFields().add(connection);
	}

	protected Channel openChannel(RunData input, String type) throws Exception
    {
    	JSch jsch = new JSch();
    	Connection conn = Connection.fromInput(input);
    	Session session = null;
    	Channel channel = null;
    	try {
    		// The password, known hosts and identity below must all be in place before
    		// session.connect() is called.
    		session = jsch.getSession(conn.user, conn.server, conn.port);
    		
    		if (conn.password != null) {
    			session.setPassword(conn.password);
    		}
    		
    		// An explicit KnownHostsFile takes priority. Otherwise ~/.ssh/known_hosts is loaded
    		// only if it exists as a regular file, and if neither applies no known hosts file is
    		// loaded.
    		if (conn.knownHostsFile != null) {
    			jsch.setKnownHosts(conn.knownHostsFile);
    		} else {
    			// Fall back to the user's standard SSH known hosts file:
    			File defaultKnownHosts = new File(System.getProperty("user.home"),
    					".ssh" + File.separator + "known_hosts");
    			if (defaultKnownHosts.isFile()) {
    				jsch.setKnownHosts(defaultKnownHosts.getPath());
    			}
    		}
    		
    		if (conn.clientCertFile != null) {
    			// The key is registered on this JSch instance, so the session it created can offer
    			// it. A null ClientCertPass means no passphrase is given.
    			jsch.addIdentity(conn.clientCertFile, conn.clientCertPass);
    		}
    		
    		session.connect();
    		channel = session.openChannel(type);
    		return channel;
        } catch (JSchException ex) {
        	if (session != null) {
        		session.disconnect();
        	}
        	throw ex;
        }
    }

	/**
	 * The channel is disconnected first and then its session. Each openChannel call creates a
	 * fresh session, so skipping the second step would leave that connection open.
	 */
	protected void closeChannel(Channel channel) throws JSchException {
		channel.disconnect();
       	channel.getSession().disconnect();
	}

    private static class Connection {
    	public String server;
    	public int port;
    	public String user;
    	public String password;
    	public String knownHostsFile;
    	public String clientCertFile;
    	public String clientCertPass;
    	
		public static Connection fromInput(RunData input) throws Exception {
			input = input.getSingularContainer(CONNECTION);
    		
    		Connection conn = new Connection();
    		conn.server = ((RunText)input.getElement(SERVER)).getValue();
    		RunInteger intElem = (RunInteger)input.getElement(PORT);
    		// A missing Port element falls back to DEFAULT_PORT. For example, input with only
    		// Server and User connects on port 22.
    		conn.port = intElem == null ? DEFAULT_PORT : intElem.getValue().intValue();
    		conn.user = ((RunText)input.getElement(USER)).getValue();
    		RunText textElem = (RunText)input.getElement(PASSWORD);
    		// Optional fields stay null when absent, and openChannel treats null as "do not set".
    		conn.password = textElem == null ? null : textElem.getValue();
    		textElem = (RunText)input.getElement(KNOWN_HOSTS_FILE);
    		conn.knownHostsFile = textElem == null ? null : textElem.getValue();
    		textElem = (RunText)input.getElement(CLIENT_CERT_FILE);
    		conn.clientCertFile = textElem == null ? null : textElem.getValue();
    		textElem = (RunText)input.getElement(CLIENT_CERT_PASS);
    		conn.clientCertPass = textElem == null ? null : textElem.getValue();
    		return conn;
		}
    }
}
