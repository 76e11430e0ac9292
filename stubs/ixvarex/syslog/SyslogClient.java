// Stand-in for the syslog client (outside code that cannot be had): sends through syslog4j to the syslogs its configuration names.
package ixvarex.syslog;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.impl.AbstractSyslog;
import org.productivity.java.syslog4j.impl.message.processor.structured.StructuredSyslogMessageProcessor;
import org.productivity.java.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.productivity.java.syslog4j.impl.net.tcp.TCPNetSyslogConfig;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;

/**
 * Syslog client component. Its configuration names the syslogs, one child element each:
 * &lt;syslog name="local" host="localhost" port="514" protocol="udp"/&gt; (host, port and protocol
 * default to localhost, 514 and udp; protocol udp or tcp).
 */
public class SyslogClient implements SyslogClientAPI, Service {

	private static final String ELEMENT_SYSLOG = "syslog";

	private final Map<String, SyslogIF> syslogs = new LinkedHashMap<>();


	@Override
	public synchronized void loadConfiguration(ConfigurationElement element) throws Exception {
		for (ConfigurationElement syslogElement : element.getChildElements(ELEMENT_SYSLOG)) {
			String name = syslogElement.getAttribute("name");
			String host = syslogElement.getAttribute("host", "localhost");
			int port = Integer.parseInt(syslogElement.getAttribute("port", "514"));
			String protocol = syslogElement.getAttribute("protocol", "udp");
			SyslogConfigIF config;
			if ("tcp".equals(protocol)) {
				config = new TCPNetSyslogConfig(host, port);
			}
			else if ("udp".equals(protocol)) {
				config = new UDPNetSyslogConfig(host, port);
			}
			else {
				throw new IllegalArgumentException("Syslog " + name + ": unknown protocol " + protocol);
			}
			config.setUseStructuredData(true);
			config.setThrowExceptionOnWrite(true);
			SyslogIF syslog = (SyslogIF) ((Class<?>) config.getSyslogClass()).getDeclaredConstructor().newInstance();
			syslog.initialize(protocol, config);
			((AbstractSyslog) syslog).setStructuredMessageProcessor(new StructuredSyslogMessageProcessor());
			syslogs.put(name, syslog);
		}
	}


	@Override
	public synchronized void releaseService() {
		for (SyslogIF syslog : syslogs.values()) {
			syslog.shutdown();
		}
		syslogs.clear();
	}


	@Override
	public synchronized List<String> getSyslogNames() {
		return new ArrayList<>(syslogs.keySet());
	}


	@Override
	public List<SyslogInvocationResult> log(List<String> syslogNames, SyslogLevel level, String procId, String msgId, String message) {
		List<String> targets = syslogNames == null || syslogNames.isEmpty() ? getSyslogNames() : syslogNames;
		List<SyslogInvocationResult> results = new ArrayList<>();
		for (String name : targets) {
			SyslogIF syslog;
			synchronized (this) {
				syslog = syslogs.get(name);
			}
			if (syslog == null) {
				results.add(new Result("Unknown syslog " + name, null, "Failed to send to syslog " + name + ": it is not configured"));
				continue;
			}
			try {
				send(syslog, level, procId, msgId, message);
				results.add(new Result(null, null, "Sent to syslog " + name));
			}
			catch (RuntimeException e) {
				results.add(new Result(null, e, "Failed to send to syslog " + name + ": " + e.getMessage()));
			}
		}
		return results;
	}


	@Override
	public void log(String syslogName, SyslogLevel level, String procId, String msgId, String message) {
		SyslogIF syslog;
		synchronized (this) {
			syslog = syslogs.get(syslogName);
		}
		if (syslog == null) {
			throw new SyslogRuntimeException("Syslog " + syslogName + " is not configured");
		}
		send(syslog, level, procId, msgId, message);
	}


	/**
	 * The process id is a setting of the syslog's message processor, so one message is sent at a
	 * time per syslog.
	 */
	private static void send(SyslogIF syslog, SyslogLevel level, String procId, String msgId, String message) {
		synchronized (syslog) {
			((StructuredSyslogMessageProcessor) ((AbstractSyslog) syslog).getStructuredMessageProcessor()).setProcessId(procId);
			syslog.log(level.getLevel(), new StructuredSyslogMessage(msgId, null, message));
			syslog.flush();
		}
	}

	private static class Result implements SyslogInvocationResult {

		private final String errorMessage;
		private final Throwable throwable;
		private final String logMessage;


		Result(String errorMessage, Throwable throwable, String logMessage) {
			this.errorMessage = errorMessage;
			this.throwable = throwable;
			this.logMessage = logMessage;
		}


		@Override
		public String getErrorMessage() {
			return errorMessage;
		}


		@Override
		public Throwable getThrowable() {
			return throwable;
		}


		@Override
		public String getLogMessage() {
			return logMessage;
		}
	}
}
