/*
 * Checks a user's credentials by trying an LDAP bind through JNDI and reporting whether it
 * succeeded. configureIO declares three text inputs (principal, password, server) and one boolean
 * output, using the field names from LdapBase. execute reads those inputs and uses the given
 * server, or else derives one from the local host's domain. It then builds the JNDI environment,
 * opens and closes a context, and writes the result to the output.
 */
package com.ralvano.plugin.ldap;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunElement;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

public class LdapAuthenticateUser extends LdapBase implements PluginAPI {
	
	@Override
	public String getName() {
		return "ldap:authenticateUser";
	}
	
	@Override
	public String getDescription() {
		return "LDAP authenticate user";
	}
	
	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
		
		input.getFields().add(SlpDataField.newInstanceRO(Principal, FieldType.TEXT, true, false));
		input.getFields().add(SlpDataField.newInstanceRO(Password, FieldType.TEXT, false, false));
		input.getFields().add(SlpDataField.newInstanceRO(LdapServer, FieldType.TEXT, false, false));
		
		output.getFields().add(SlpDataField.newInstanceRO(Authenticated, FieldType.BOOLEAN, true, false));
	}
	
	@Override
	public void execute(RunData input, RunData output) throws Exception {

		// Unlike the password and server, the principal is read without a null check, so it must
		// be supplied as text.
		final String sPrincipal = ((RunText) input.getElement(Principal)).getValue();
		final RunElement rePassword = input.getElement(Password);
		final RunElement reLdapServer = input.getElement(LdapServer);

		final String ldapServer;
		if (reLdapServer != null) {
			ldapServer = ((RunText) reLdapServer).getValue();
		}
		else {
			// Fall back to the domain part of the local host's name
			final InetAddress localHost = InetAddress.getLocalHost();
			final String fqdn = localHost.getCanonicalHostName();
			final int firstDot = fqdn.indexOf('.');
			if (firstDot > 0) {
				ldapServer = fqdn.substring(firstDot + 1);
			}
			else {
				ldapServer = "";
			}
		}
		
// Create the initial directory context
		final Hashtable<String, String> props = new Hashtable<String, String>();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// No port is given, so the default LDAP port applies.
		props.put(Context.PROVIDER_URL, "ldap://" + ldapServer + "/");
		props.put(Context.SECURITY_PRINCIPAL, sPrincipal);
		if (rePassword != null) {
			props.put(Context.SECURITY_CREDENTIALS, ((RunText) rePassword).getValue());
		}

		boolean isAuthenticated = false;
		try {
			// Constructing the context performs the bind, so a rejected credential or an
			// unreachable server both surface as a NamingException and leave the result false.
			final InitialLdapContext context = new InitialLdapContext(props, null);
			// a bind with an empty password is unauthenticated: the server checked no credential
			isAuthenticated = rePassword != null && !((RunText) rePassword).getValue().isEmpty();
			context.close();
		}
		catch (NamingException nx) {
			// bind failed: the user is not authenticated
		}

		// Thread.interrupted also clears the flag; a cancelled run throws here instead of writing
		// an output.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		output.setElement(Authenticated, new RunBoolean(isAuthenticated));
	}

}
