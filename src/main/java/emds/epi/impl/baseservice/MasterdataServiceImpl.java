package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.Service;

import java.util.Collections;
import java.util.Map;

/**
 * Master data of the server: the parameters of its configuration element, e.g. "runtime.nodeid"
 * (the identifier of this node) and "massoperation.blocksize" (process instances per block of a
 * mass operation).
 */
public class MasterdataServiceImpl implements MasterdataService, Service {

	private static final String PARAMETER_MASS_OPERATION_BLOCK_SIZE = "massoperation.blocksize";

	/**
	 * Empty until loaded, so reads before loadConfiguration give null. A reload swaps the whole
	 * map at once, and a reader sees either the old parameters or the new ones, never a mix.
	 */
	private volatile Map<String, String> parameters = Collections.emptyMap();

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
		parameters = Collections.unmodifiableMap(ConfigurationUtil.getParameters(configurationElement));
	}

	@Override
	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	/**
	 * Returns the parameter "massoperation.blocksize", or 0 when it is not set (the caller then
	 * takes its default).
	 */
	@Override
	public int getMassOperationBlockSize() throws EpiBaseException {
		String value = parameters.get(PARAMETER_MASS_OPERATION_BLOCK_SIZE);
		if (value == null) {
			// A configured "0" also gives 0, so it means the same as unset; negative values pass
			// through unchanged.
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// A value that is no number fails here with the parameter named, rather than falling
			// back to the default.
			throw new ConfigurationException("The master data parameter " + PARAMETER_MASS_OPERATION_BLOCK_SIZE
					+ " is no number: " + value, e);
		}
	}

	@Override
	public void releaseService() {
	}
}
