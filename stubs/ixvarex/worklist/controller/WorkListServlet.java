// Stand-in for the worklist server's web service endpoint (outside code that cannot be had): serves the in-memory worklist over HTTP.
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

/**
 * Serves the worklist registered as the service "WorkListService" to the clients that
 * WSServiceAnalyzer.createProxy makes. Each POST holds an &lt;invoke operation=".."&gt; document
 * whose children are the arguments; the operation is the method of that name and number of
 * arguments of {@link WorkListService} or {@link WorkListAdministrationService}. The answer is a
 * &lt;result&gt; holding the return value, or &lt;fault message=".."/&gt; when the worklist fails.
 * The user and password the clients send are not checked: the worklist's sign-in is not rebuilt.
 */
public class WorkListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Class<?>[] SERVICES = { WorkListService.class, WorkListAdministrationService.class };

	private final Map<String, ClassType> typeContext = new HashMap<>();


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Method method;
		Object[] arguments;
		try {
			DOMReader invoke = new DOMReader("", XMLHelper.getDocumentBuilder().parse(request.getInputStream()));
			List<DOMReader> elements = invoke.getChildren();
			method = findOperation(invoke.getAttribute("operation"), elements.size());
			arguments = new Object[elements.size()];
			for (int i = 0; i < arguments.length; i++) {
				DOMReader element = elements.get(i);
				arguments[i] = "true".equals(element.getAttribute("nil")) ? null
						: analyze(method.getParameterTypes()[i], method.getGenericParameterTypes()[i]).readObject(element);
			}
		}
		catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		response.setContentType("text/xml; charset=UTF-8");
		try {
			XMLStreamWriter writer = OrchestraFactoryLoader.newXMLOutputFactory().createXMLStreamWriter(response.getOutputStream(), "UTF-8");
			XMLStreamEmitter emitter = new XMLStreamEmitter(writer);
			writer.writeStartDocument("UTF-8", "1.0");
			try {
				Object result = method.invoke(ServiceRegistry.getServiceInstance("WorkListService", WorkListService.class), arguments);
				emitter.startElement("", "result");
				if (result == null) {
					emitter.attribute("nil", "true");
				}
				else {
					analyze(method.getReturnType(), method.getGenericReturnType()).writeObject(emitter, result);
				}
			}
			catch (InvocationTargetException e) {
				emitter.startElement("", "fault");
				emitter.attribute("message", String.valueOf(e.getCause().getMessage()));
			}
			emitter.endElement();
			writer.writeEndDocument();
			writer.close();
		}
		catch (Exception e) {
			throw new IOException("Failed to answer " + method.getName(), e);
		}
	}


	private static Method findOperation(String operation, int argumentCount) throws WSException {
		for (Class<?> service : SERVICES) {
			for (Method method : service.getDeclaredMethods()) {
				if (method.getName().equals(operation) && method.getParameterCount() == argumentCount) {
					return method;
				}
			}
		}
		throw new WSException("Unknown operation " + operation + " with " + argumentCount + " arguments");
	}


	private WSType analyze(Class<?> type, Type genericType) throws WSException {
		synchronized (typeContext) {
			return TypeAnalyzer.analyzeType("", typeContext, type, genericType, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
		}
	}
}
