// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the subject
// name of a certificate.
package com.sony.linear;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X509Principal {
    private final X500Principal principal;

    X509Principal(X500Principal principal) {
        this.principal = principal;
    }

    /** The most specific CN of the name, or null when it has none. */
    public String getCommonName() {
        String commonName = null;
        try {
            // getRdns lists the name from its least specific part on, so the last CN wins.
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    commonName = rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return commonName;
    }
}
