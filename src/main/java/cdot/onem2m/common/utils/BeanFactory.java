/*
 * Resolves a bean through a fresh JNDI InitialContext on each call, and turns a NamingException
 * into an IllegalStateException that names the unbound JNDI name.
 */
package cdot.onem2m.common.utils;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the CSE's beans by their JNDI names.
 */
public class BeanFactory {

    public static Object lookup(String jndiName) {
        try {
            return new InitialContext().lookup(jndiName);
        } catch (NamingException e) {
            throw new IllegalStateException("No bean bound at " + jndiName, e);
        }
    }
}
