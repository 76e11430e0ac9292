/*
 * Sends one message to syslog targets through a SyslogClient component found in the component
 * directory. It validates the optional PROCID and MSGID, splits the comma-separated target list,
 * then looks up the client, logs, and turns the first failing result into a TechnicalException.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.util.ArrayList;
import java.util.List;

import org.productivity.java.syslog4j.impl.message.structured.StructuredSyslogMessage;

import ixvarex.syslog.SyslogClientAPI;
import ixvarex.syslog.SyslogInvocationResult;
import ixvarex.syslog.SyslogLevel;

import sofxt.framework.api.ComponentDirectoryFactory;
import sofxt.framework.api.ComponentInstanceInfo;

public class SyslogCaller {

		public static final void sendToSyslog(String syslogTargetNames, SyslogLevel syslogLevel,  String PROCID, String message, String MSGID) throws EpiBaseException {


		// PROCID must be printable and at most 128 characters, MSGID printable and at most 32; a
		// null value skips its checks and is passed on as is.
		if (PROCID != null) {
			if (!StructuredSyslogMessage.checkIsPrintable(PROCID)) {
				throw new ConfigurationException("invalid PROCID for Syslog: "+PROCID);
			}
			if (PROCID.length() > 128) {
				throw new ConfigurationException("PROCID for Syslog is too long: "+PROCID);
			}
		}
		if (MSGID != null) {
			if (!StructuredSyslogMessage.checkIsPrintable(MSGID)) {
				throw new ConfigurationException("invalid MSGID for Syslog: "+MSGID);
			}
			if (MSGID.length() > 32) {
				throw new ConfigurationException("MSGID for Syslog is too long: "+MSGID);
			}
		}

		List<String> syslogNames = null;
		// Null or empty names leave syslogNames null. Otherwise the list splits on commas with any
		// following whitespace and drops empty entries, so "a, b,,c" gives [a, b, c].
		if (syslogTargetNames != null && !syslogTargetNames.isEmpty()) {
				  String[] names = syslogTargetNames.split(",\\s*");
				  syslogNames = new ArrayList<>();
				  for (String name : names) {
					if (!name.isEmpty()) {
						syslogNames.add(name);
					}
				  }

		}

		SyslogClientAPI syslogclient = null;
		String serviceName = null;
		try {
			// Default package used when no component named SyslogClient is listed; the first match
			// found wins.
			String packageName = "syslog-client";
			for (ComponentInstanceInfo info : ComponentDirectoryFactory.getInstance().getComponentInstances()) {
				String name = info.getComponentName();
				if ("SyslogClient".equals(name)) {
					packageName = info.getOwningApplicationPackage();
					break;
				}
			}
			// With the default package this yields "syslog-client.SyslogClient".
			serviceName = packageName + ".SyslogClient";
			syslogclient = ComponentDirectoryFactory.getInstance().getComponent(serviceName, SyslogClientAPI.class);
		} catch (Exception e) {
			String errMsg = serviceName == null ? "failed to get syslogClient" : "failed to get syslogClient "+serviceName;
			throw new ConfigurationException(errMsg, e);
		} catch (Throwable t) {
			throw new ConfigurationException("failed to get syslogClient");
		}
		if (syslogclient == null) {
			String errMsg = serviceName == null ? "failed to get syslogClient" : "failed to get syslogClient "+serviceName;
			throw new ConfigurationException(errMsg);
		}

		List<SyslogInvocationResult> results =  syslogclient.log(syslogNames, syslogLevel, PROCID, MSGID, message);

		// The loop stops at the first result with a problem; within a result the error message is
		// checked before the throwable.
		for (SyslogInvocationResult result : results) {
			if (result.getErrorMessage() != null){
				// first throw a TechnicalException based on any errorMessage with technical errors
				throw new TechnicalException(result.getLogMessage(), true);
			}
			if (result.getThrowable() != null){
				// secondly throw a TechnicalException based on any Throwable with technical errors
				throw new TechnicalException(result.getLogMessage(), result.getThrowable(), true);
			}
		}
	}
}
