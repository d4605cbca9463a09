/*
 * Holds the field names that subclasses use as input and output keys in both configureIO and
 * execute.
 */
package com.ralvano.plugin.ldap;

public class LdapBase {

	protected static final String Principal = "Principal";
	protected static final String Password = "Password";
	protected static final String LdapServer = "LdapServer";
	protected static final String Authenticated = "Authenticated";

}
