/*
 * Turns a service interface into a dynamic proxy whose handler answers Object methods locally and
 * sends every other call through invoke. Each call opens its own HTTP POST, and writeRequest
 * streams the arguments as XML. The answer is parsed into a DOM and read back into the declared
 * return type. All calls of one proxy share one type map, which analyze locks, and fault maps
 * failures to a declared exception where it can.
 */
package emds.webservice.factory;

import emds.epi.impl.util.XMLHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * Creates web service clients for service interfaces. Each call is posted to the endpoint as an
 * XML document &lt;invoke operation="method"&gt; holding one element per argument (named as in
 * {@link ExportServiceMethod}, else arg0, arg1, ...); the answer is a document whose root element
 * &lt;result&gt; holds the return value, or &lt;fault message="..."/&gt;. Values are mapped by the
 * {@link TypeAnalyzer}.
 */
public class WSServiceAnalyzer {

	private static final String ELEMENT_INVOKE = "invoke";
	private static final String ELEMENT_FAULT = "fault";
	private static final String ATTRIBUTE_OPERATION = "operation";
	private static final String ATTRIBUTE_MESSAGE = "message";


	/**
	 * Returns a client of the service interface that calls the endpoint, authenticating with
	 * user and password (HTTP basic authentication) when a user is given.
	 */
	public static <T> T createProxy(URL endpoint, Class<T> serviceInterface, String user, String password) {
		// One map per proxy, captured by the handler and shared by all its calls, possibly from
		// several threads at once.
		Map<String, ClassType> typeContext = new HashMap<>();
		// The header is built once; a null password sends an empty one, so user "a" sends Basic
		// plus the Base64 of "a:".
		String authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
		InvocationHandler handler = (proxy, method, args) -> {
			// A proxy routes only equals, hashCode and toString of Object here, so the default
			// branch serves toString; none of them opens a connection.
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return serviceInterface.getName() + "@" + endpoint;
				}
			}
			try {
				return invoke(endpoint, authorization, typeContext, method, args);
			}
			catch (WSException e) {
				// Mapped to an exception the method declares, since a checked exception the method
				// does not declare would reach the caller wrapped by the proxy.
				throw fault(method, e.getMessage(), e);
			}
		};
		return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, handler));
	}


	private static Object invoke(URL endpoint, String authorization, Map<String, ClassType> typeContext, Method method, Object[] args) throws Throwable {
		HttpURLConnection connection;
		try {
			// A new connection per call; the body is written and its stream closed before the
			// status is asked for.
			connection = (HttpURLConnection) endpoint.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			try (OutputStream out = connection.getOutputStream()) {
				writeRequest(out, typeContext, method, args);
			}
		}
		catch (WSException e) {
			// Rethrown as is, so failures inside writeRequest keep their own message instead of
			// the general one below.
			throw e;
		}
		catch (Exception e) {
			throw new WSException("Failed to call " + method.getName() + " at " + endpoint, e);
		}
		int status = connection.getResponseCode();
		// Any status other than 200 fails at once without reading the body, so a fault document
		// sent with an error status shows only the status.
		if (status != HttpURLConnection.HTTP_OK) {
			throw fault(method, "Call of " + method.getName() + " at " + endpoint + " failed with HTTP status " + status, null);
		}
		Document response;
		try (InputStream in = connection.getInputStream()) {
			response = XMLHelper.getDocumentBuilder().parse(in);
		}
		catch (Exception e) {
			throw new WSException("Failed to read the answer of " + method.getName() + " from " + endpoint, e);
		}
		DOMReader reader = new DOMReader("", response);
		if (ELEMENT_FAULT.equals(reader.getName())) {
			throw fault(method, reader.getAttribute(ATTRIBUTE_MESSAGE), null);
		}
		// A void method needs no value, and nil="true" on the root stands for a null result.
		if (method.getReturnType() == void.class || "true".equals(reader.getAttribute("nil"))) {
			return null;
		}
		return analyze(typeContext, method.getReturnType(), method.getGenericReturnType()).readObject(reader);
	}


	private static void writeRequest(OutputStream out, Map<String, ClassType> typeContext, Method method, Object[] args) throws Exception {
		String[] names = null;
		ExportServiceMethod export = method.getAnnotation(ExportServiceMethod.class);
		if (export != null && !export.parameterNames().isEmpty()) {
			names = export.parameterNames().split(",");
		}
		XMLStreamWriter writer = OrchestraFactoryLoader.newXMLOutputFactory().createXMLStreamWriter(out, "UTF-8");
		XMLStreamEmitter emitter = new XMLStreamEmitter(writer);
		writer.writeStartDocument("UTF-8", "1.0");
		emitter.startElement("", ELEMENT_INVOKE);
		emitter.attribute(ATTRIBUTE_OPERATION, method.getName());
		for (int i = 0; args != null && i < args.length; i++) {
			// An empty parameterNames counts as none; with "a, b" and three arguments the elements
			// are a, b (trimmed) and arg2.
			String name = names != null && i < names.length ? names[i].trim() : "arg" + i;
			emitter.startElement("", name);
			if (args[i] == null) {
				emitter.attribute("nil", "true");
			}
			else {
				// The declared parameter type chooses the mapping, not the runtime class of the
				// argument.
				analyze(typeContext, method.getParameterTypes()[i], method.getGenericParameterTypes()[i]).writeObject(emitter, args[i]);
			}
			emitter.endElement();
		}
		emitter.endElement();
		writer.writeEndDocument();
		writer.close();
	}


	private static WSType analyze(Map<String, ClassType> typeContext, Class<?> type, java.lang.reflect.Type genericType) throws WSException {
		synchronized (typeContext) {
			return TypeAnalyzer.analyzeType("", typeContext, type, genericType, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
		}
	}


	/**
	 * Returns the failure to throw to the caller: the first checked exception the method declares
	 * that has a constructor taking the message, else the failure wrapped as undeclared.
	 */
	private static Throwable fault(Method method, String message, Throwable cause) {
		// The throws clause is tried in order, unchecked types included. A type is skipped if it
		// is abstract, has no public String constructor, or has a constructor that already set a
		// cause, so that initCause throws IllegalStateException. With throws IOException, the
		// result is new IOException(message).
		for (Class<?> declared : method.getExceptionTypes()) {
			try {
				Throwable failure = (Throwable) declared.getConstructor(String.class).newInstance(message);
				if (cause != null) {
					failure.initCause(cause);
				}
				return failure;
			}
			catch (ReflectiveOperationException | IllegalStateException e) {
				// try the next declared exception
			}
		}
		return new UndeclaredThrowableException(cause, message);
	}
}
