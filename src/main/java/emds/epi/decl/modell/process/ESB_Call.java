package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;

/**
 * Calls a service of the enterprise service bus.
 */
public interface ESB_Call extends Activity {

	/**
	 * @return the declaration of the called service
	 */
	Reference<ServiceDeclaration> getServiceDeclaration();

	/**
	 * @return the operation called
	 */
	Reference<ServiceInterface> getServiceOperation();

	/**
	 * @return the port the call goes through
	 */
	String getPort();

	/**
	 * @return the message size strategy (see QOSHelper)
	 */
	int getMessageSizeStrategy();
}
