package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.UploadHandle;

import java.io.InputStream;

/**
 * Takes files that users upload as messages, collected under a handle until they are used (for
 * example as the variables of a process start).
 */
public interface UploadManager extends Service {

	/**
	 * Opens a handle under which later uploads are collected. Each handle is ended with
	 * releaseHandle.
	 */
	UploadHandle createUploadHandle(boolean isVolatile);

	/**
	 * Stores the data as a message in the variable of the handle and returns the message
	 * identifier.
	 */
	String uploadMessage(UploadHandle uploadHandle, String varname, String contentType, InputStream messageData)
			throws EpiBaseException;

	/**
	 * Returns the variables uploaded under the handle.
	 */
	VariableContainer getUploadData(UploadHandle uploadHandle) throws TechnicalException;

	/**
	 * Ends a handle from createUploadHandle once its uploads are no longer needed.
	 */
	void releaseHandle(UploadHandle uploadHandle);
}
