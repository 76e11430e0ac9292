// Stand-in for the worklist server's model (outside code that cannot be had): how an entry type is shown to the person who works on it.
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * How the worklist shows an entry of a type: a predefined form, a form from a resource bundle or
 * an external web page.
 */
public interface ActivationType extends Serializable {
}
