package emds.epi.decl.modell.security;

import emds.epi.decl.modell.ScenarioElement;

/**
 * A credential (user or role) that the SecurityService resolves.
 */
public interface Credential extends ScenarioElement {
}
