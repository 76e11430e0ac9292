/*
 * Maps a Java class to a WSType that writes values into an XML emitter and reads them back from a
 * DOM reader. analyzeType creates an analyzer holding the namespace and the caller's class map.
 * analyze then picks the mapping by testing, in this order: simple values, Collection, Map, an
 * entry already in the class map, a bean class, and finally Java serialization. Collection and map
 * mappings take their element mappings from the generic type's arguments, and bean mappings
 * analyze each getter's return type recursively. Nested values pass through writeElement and
 * readElement, which turn null into an element flagged nil="true" and back.
 */
package emds.webservice.type;

import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Builds the XML mapping ({@link WSType}) of a Java type. Simple values (strings, numbers,
 * booleans, characters, dates, qualified names, enums, byte arrays) are written as text,
 * collections as repeated "item" elements, maps as "entry" elements with "key" and "value", and
 * classes with a public default constructor and no read-only getter as one element per
 * getter/setter pair. Other values are written Java-serialized (Base64).
 */
public class TypeAnalyzer {

	private static final String ELEMENT_ITEM = "item";
	private static final String ELEMENT_ENTRY = "entry";
	private static final String ELEMENT_KEY = "key";
	private static final String ELEMENT_VALUE = "value";
	/**
	 * Set to "true" on an element whose value is null; readElement then returns null without
	 * asking the element's type.
	 */
	private static final String ATTRIBUTE_NIL = "nil";

	/**
	 * Matched by exact class through Set.of membership, so Date subclasses and enums are tested
	 * separately in isSimple, and primitives in analyze.
	 */
	private static final Set<Class<?>> SIMPLE_CLASSES = Set.of(String.class, Boolean.class, Character.class, Integer.class, Long.class, Short.class, Byte.class, Double.class,
			Float.class, BigDecimal.class, BigInteger.class, QName.class, byte[].class);


	/**
	 * Returns the mapping of the type.
	 * 
	 * @param namespace namespace of the written elements, the empty string for none
	 * @param typeContext class mappings already built, by class name; new ones are added
	 * @param type the class to map
	 * @param genericType the generic form of the type (gives the element types of collections and
	 *          maps), or null
	 * @param progress progress of the analysis
	 * @param config the settings ({@link AnalyzerConfig#CONFIG_GETTER_SETTER_SERIALIZABLE})
	 */
	public static WSType analyzeType(String namespace, Map<String, ClassType> typeContext, Class<?> type, Type genericType, EmptyProgressIndicator progress,
			AnalyzerConfig config) throws WSException {
		// A null generic type falls back to the raw class, so a raw collection or map gets Object
		// elements, which map to serialized values.
		return new TypeAnalyzer(namespace, typeContext).analyze(type, genericType != null ? genericType : type);
	}

	/**
	 * Namespace of every element written by the mappings this analyzer builds; the collection, map
	 * and bean mappings are inner classes and read it from here.
	 */
	private final String namespace;

	/**
	 * Class map shared with the caller: bean mappings are stored here by class name and returned
	 * again for the same class. This includes later analyzers given the same map, and such a
	 * mapping still writes with the namespace of the analyzer that built it.
	 */
	private final Map<String, ClassType> typeContext;


	private TypeAnalyzer(String namespace, Map<String, ClassType> typeContext) {
		this.namespace = namespace;
		this.typeContext = typeContext;
	}


	/**
	 * Collection and Map are matched before the class map and the bean test, so they never become
	 * beans even when they have getters and setters; only bean mappings are looked up in or stored
	 * into the class map.
	 */
	private WSType analyze(Class<?> type, Type genericType) throws WSException {
		if (type.isPrimitive() || isSimple(type)) {
			return new SimpleWSType(type);
		}
		if (Collection.class.isAssignableFrom(type)) {
			return new CollectionWSType(type, analyzeArgument(genericType, 0));
		}
		if (Map.class.isAssignableFrom(type)) {
			return new MapWSType(type, analyzeArgument(genericType, 0), analyzeArgument(genericType, 1));
		}
		ClassType known = typeContext.get(type.getName());
		if (known != null) {
			return known;
		}
		Map<String, Method[]> properties = beanProperties(type);
		if (properties != null) {
			// For a class Node with getNext/setNext of type Node, the nested analyze call finds
			// Node already in the class map and reuses the bean being filled instead of recursing
			// without end.
			BeanClassType bean = new BeanClassType(type);
			// registered before its properties are analyzed, so that recursive types resolve
			typeContext.put(type.getName(), bean);
			for (Map.Entry<String, Method[]> property : properties.entrySet()) {
				Method getter = property.getValue()[0];
				// Index 0 holds the getter and index 1 the setter; the property mapping comes from
				// the getter's generic return type, so a List<String> property gets String items.
				bean.addProperty(property.getKey(), getter, property.getValue()[1], analyze(getter.getReturnType(), getter.getGenericReturnType()));
			}
			return bean;
		}
		// Reached for interfaces, abstract classes, Object, arrays other than byte[], and classes
		// failing the bean test; such values must be Serializable when written.
		return new SerializedWSType();
	}


	/**
	 * Index 0 selects a collection element or map key and index 1 a map value. A class argument is
	 * analyzed directly; a parameterized argument is analyzed by its raw class with the full type
	 * kept, so Map<String, List<Long>> gives List analyzed with List<Long>. Wildcards, type
	 * variables and raw types fall through to Object, which maps to a serialized value.
	 */
	private WSType analyzeArgument(Type genericType, int index) throws WSException {
		if (genericType instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[index];
			if (argument instanceof Class) {
				return analyze((Class<?>) argument, argument);
			}
			if (argument instanceof ParameterizedType && ((ParameterizedType) argument).getRawType() instanceof Class) {
				return analyze((Class<?>) ((ParameterizedType) argument).getRawType(), argument);
			}
		}
		return analyze(Object.class, Object.class);
	}


	/**
	 * isAssignableFrom also admits Date subclasses such as java.sql.Timestamp, which readObject
	 * rebuilds through their long constructor.
	 */
	private static boolean isSimple(Class<?> type) {
		return SIMPLE_CLASSES.contains(type) || Date.class.isAssignableFrom(type) || type.isEnum();
	}


	/**
	 * Returns the getter and setter of each read/write property by name, or null when the class
	 * can not be mapped by its properties (no public default constructor, or a getter without
	 * setter, whose value the mapping would lose).
	 */
	private static Map<String, Method[]> beanProperties(Class<?> type) {
		// Interfaces, abstract classes and arrays can not be instantiated on read, and Object has
		// no properties, so these are left to serialization.
		if (type.isInterface() || type.isArray() || Modifier.isAbstract(type.getModifiers()) || type == Object.class) {
			return null;
		}
		// getConstructor finds only a public no-argument constructor; a class without one lands in
		// the catch and returns null.
		try {
			if (!Modifier.isPublic(type.getConstructor().getModifiers())) {
				return null;
			}
		}
		catch (NoSuchMethodException e) {
			return null;
		}
		// TreeMap keeps the properties sorted by name, which fixes the element order on write.
		Map<String, Method[]> properties = new TreeMap<>();
		boolean readOnly = false;
		// getMethods lists public methods, inherited ones included, so superclass properties are
		// mapped too.
		for (Method getter : type.getMethods()) {
			String name = propertyName(getter);
			if (name == null) {
				continue;
			}
			try {
				// The setter must take exactly the getter's return type: getAmount returning long
				// needs setAmount(long), and a setAmount(Long) would not match, so the class would
				// count as read-only.
				Method setter = type.getMethod("set" + name, getter.getReturnType());
				// The first letter is lowered, so getAmount gives the key "amount" and isActive
				// gives "active".
				properties.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), new Method[] { getter, setter });
			}
			catch (NoSuchMethodException e) {
				readOnly = true;
			}
		}
		// A single getter without a matching setter rejects the whole class, not just that
		// property.
		return readOnly ? null : properties;
	}


	private static String propertyName(Method method) {
		// Only getters without parameters count; bridge methods are skipped so that a covariant
		// getter is not seen twice, and Object's getClass is excluded.
		if (method.getParameterCount() != 0 || method.isBridge() || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
			return null;
		}
		String name = method.getName();
		if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
			return name.substring(3);
		}
		// The is prefix counts only for primitive boolean; an isX returning Boolean is not a
		// property.
		if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
			return name.substring(2);
		}
		return null;
	}


	/**
	 * Creates an instance of a collection or map class; interfaces get the usual implementation.
	 */
	private static Object newContainer(Class<?> type, Class<?> defaultClass) throws WSException {
		try {
			// A declared interface or abstract type gets the default class, so a List property is
			// read into an ArrayList; a concrete class without a public no-argument constructor
			// raises a WSException.
			Class<?> target = type.isInterface() || Modifier.isAbstract(type.getModifiers()) ? defaultClass : type;
			return target.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new WSException("Failed to create " + type.getName(), e);
		}
	}


	/**
	 * Writes one element with the given name in the analyzer's namespace; a null value is written
	 * as an empty nil element, so the type's writeObject is never called with null from here.
	 */
	private void writeElement(XMLStreamEmitter emitter, String name, WSType type, Object value) throws WSException {
		emitter.startElement(namespace, name);
		if (value == null) {
			emitter.attribute(ATTRIBUTE_NIL, "true");
		}
		else {
			type.writeObject(emitter, value);
		}
		emitter.endElement();
	}


	/**
	 * An element is treated as null only when its nil attribute is exactly "true"; any other value
	 * lets the type read the element.
	 */
	private static Object readElement(DOMReader reader, WSType type) throws WSException {
		return "true".equals(reader.getAttribute(ATTRIBUTE_NIL)) ? null : type.readObject(reader);
	}

	/** Simple value written as text. */
	private static class SimpleWSType implements WSType {

		/**
		 * Selects the parser on read; for a primitive it is the primitive class itself, such as
		 * int.class.
		 */
		private final Class<?> type;


		SimpleWSType(Class<?> type) {
			this.type = type;
		}


		@Override
		public void writeObject(XMLStreamEmitter emitter, Object value) throws WSException {
			String text;
			// Dates are written as milliseconds since the epoch, so one second after the epoch
			// gives "1000". Enums are written by name, and everything else by toString, which for
			// a QName gives the {namespace}local form that QName.valueOf parses back.
			if (value instanceof Date) {
				text = Long.toString(((Date) value).getTime());
			}
			else if (value instanceof byte[]) {
				text = Base64.getEncoder().encodeToString((byte[]) value);
			}
			else if (value instanceof Enum) {
				text = ((Enum<?>) value).name();
			}
			else {
				text = value.toString();
			}
			emitter.text(text);
		}


		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object readObject(DOMReader reader) throws WSException {
			// Primitive types and QName are parsed from the untrimmed text, while byte arrays,
			// enums, dates, big numbers and the number wrappers are trimmed first. A character is
			// the first char of the text, and Boolean.valueOf gives false for any text other than
			// "true" in any case.
			String text = reader.getText();
			try {
				if (type == String.class) {
					return text;
				}
				if (type == boolean.class || type == Boolean.class) {
					return Boolean.valueOf(text);
				}
				if (type == char.class || type == Character.class) {
					return text.charAt(0);
				}
				if (type == int.class) {
					return Integer.valueOf(text);
				}
				if (type == long.class) {
					return Long.valueOf(text);
				}
				if (type == short.class) {
					return Short.valueOf(text);
				}
				if (type == byte.class) {
					return Byte.valueOf(text);
				}
				if (type == double.class) {
					return Double.valueOf(text);
				}
				if (type == float.class) {
					return Float.valueOf(text);
				}
				if (type == byte[].class) {
					return Base64.getDecoder().decode(text.trim());
				}
				if (type == QName.class) {
					return QName.valueOf(text);
				}
				if (type.isEnum()) {
					return Enum.valueOf((Class<Enum>) type, text.trim());
				}
				if (Date.class.isAssignableFrom(type)) {
					return type.getConstructor(long.class).newInstance(Long.parseLong(text.trim()));
				}
				if (type == BigDecimal.class) {
					return new BigDecimal(text.trim());
				}
				if (type == BigInteger.class) {
					return new BigInteger(text.trim());
				}
				// the remaining number wrappers (Integer, Long, ...) have valueOf(String)
				return type.getMethod("valueOf", String.class).invoke(null, text.trim());
			}
			catch (Exception e) {
				// Any parse or reflection failure, such as "abc" for an int, is rethrown with the
				// class name and the raw text.
				throw new WSException("Failed to read " + type.getName() + " from '" + text + "'", e);
			}
		}
	}

	/** Collection written as one item element per entry. */
	private class CollectionWSType implements WSType {

		private final Class<?> type;

		private final WSType elementType;


		CollectionWSType(Class<?> type, WSType elementType) {
			this.type = type;
			this.elementType = elementType;
		}


		@Override
		public void writeObject(XMLStreamEmitter emitter, Object value) throws WSException {
			// Each element becomes an item element in the collection's iteration order; null
			// elements are written as nil items.
			for (Object element : (Collection<?>) value) {
				writeElement(emitter, ELEMENT_ITEM, elementType, element);
			}
		}


		@Override
		@SuppressWarnings("unchecked")
		public Object readObject(DOMReader reader) throws WSException {
			// Set types default to HashSet and all others to ArrayList; children are read whatever
			// their element names are.
			Collection<Object> result = (Collection<Object>) newContainer(type, Set.class.isAssignableFrom(type) ? HashSet.class : ArrayList.class);
			for (DOMReader child : reader.getChildren()) {
				result.add(readElement(child, elementType));
			}
			return result;
		}
	}

	/** Map written as entry elements with key and value. */
	private class MapWSType implements WSType {

		private final Class<?> type;

		private final WSType keyType;

		private final WSType valueType;


		MapWSType(Class<?> type, WSType keyType, WSType valueType) {
			this.type = type;
			this.keyType = keyType;
			this.valueType = valueType;
		}


		@Override
		public void writeObject(XMLStreamEmitter emitter, Object value) throws WSException {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Each entry becomes an entry element holding a key element and a value element,
				// either of which may be nil.
				emitter.startElement(namespace, ELEMENT_ENTRY);
				writeElement(emitter, ELEMENT_KEY, keyType, entry.getKey());
				writeElement(emitter, ELEMENT_VALUE, valueType, entry.getValue());
				emitter.endElement();
			}
		}


		@Override
		@SuppressWarnings("unchecked")
		public Object readObject(DOMReader reader) throws WSException {
			Map<Object, Object> result = (Map<Object, Object>) newContainer(type, HashMap.class);
			for (DOMReader entry : reader.getChildren()) {
				// A missing key or value child leaves null, so the entry is put with a null key or
				// value; child names other than key and value are ignored, and a repeated key
				// keeps the last value.
				Object key = null;
				Object value = null;
				for (DOMReader part : entry.getChildren()) {
					if (ELEMENT_KEY.equals(part.getName())) {
						key = readElement(part, keyType);
					}
					else if (ELEMENT_VALUE.equals(part.getName())) {
						value = readElement(part, valueType);
					}
				}
				result.put(key, value);
			}
			return result;
		}
	}

	/** Class written as one element per property. */
	private class BeanClassType implements ClassType {

		private final Class<?> type;

		/**
		 * Maps each property name to an array of the getter, the setter and the property mapping,
		 * in that index order.
		 */
		private final Map<String, Object[]> properties = new TreeMap<>();


		BeanClassType(Class<?> type) {
			this.type = type;
		}


		void addProperty(String name, Method getter, Method setter, WSType propertyType) {
			properties.put(name, new Object[] { getter, setter, propertyType });
		}


		@Override
		public void writeObject(XMLStreamEmitter emitter, Object value) throws WSException {
			for (Map.Entry<String, Object[]> property : properties.entrySet()) {
				Object propertyValue;
				try {
					propertyValue = ((Method) property.getValue()[0]).invoke(value);
				}
				catch (ReflectiveOperationException e) {
					throw new WSException("Failed to read property " + property.getKey() + " of " + type.getName(), e);
				}
				// Null properties are left out entirely rather than written as nil, so on read
				// they keep whatever the no-argument constructor set.
				if (propertyValue != null) {
					writeElement(emitter, property.getKey(), (WSType) property.getValue()[2], propertyValue);
				}
			}
		}


		@Override
		public Object readObject(DOMReader reader) throws WSException {
			Object result;
			try {
				result = type.getConstructor().newInstance();
			}
			catch (ReflectiveOperationException e) {
				throw new WSException("Failed to create " + type.getName(), e);
			}
			// Children may come in any order and any subset; each is matched to a property by its
			// element name.
			for (DOMReader child : reader.getChildren()) {
				Object[] property = properties.get(child.getName());
				if (property == null) {
					throw new WSException("Unknown property " + child.getName() + " of " + type.getName());
				}
				Object value = readElement(child, (WSType) property[2]);
				// A nil value for a primitive setter is skipped, because invoking the setter with
				// null would fail; the field keeps the constructor's default.
				if (value == null && ((Method) property[1]).getParameterTypes()[0].isPrimitive()) {
					continue;
				}
				try {
					((Method) property[1]).invoke(result, value);
				}
				catch (ReflectiveOperationException e) {
					throw new WSException("Failed to set property " + child.getName() + " of " + type.getName(), e);
				}
			}
			return result;
		}
	}

	/** Value written Java-serialized in Base64. */
	private static class SerializedWSType implements WSType {

		/** The classes a value is read with: the JDK's and this program's. */
		private static final ObjectInputFilter VALUE_CLASSES = ObjectInputFilter.Config.createFilter(
				"java.**;javax.**;com.sun.org.apache.xerces.internal.jaxp.datatype.*;emds.**;ixvarex.**;sofxt.**;!*");

		/**
		 * Only Serializable values are accepted; the ObjectOutputStream bytes are written as one
		 * Base64 text node.
		 */
		@Override
		public void writeObject(XMLStreamEmitter emitter, Object value) throws WSException {
			if (!(value instanceof Serializable)) {
				throw new WSException("Value of " + value.getClass().getName() + " is not serializable");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			catch (Exception e) {
				throw new WSException("Failed to serialize " + value.getClass().getName(), e);
			}
			emitter.text(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		}


		@Override
		public Object readObject(DOMReader reader) throws WSException {
			// Decodes the trimmed Base64 text. The class filter is set before readObject, so a
			// class outside the listed package patterns is rejected by the trailing !* rule, and
			// that failure surfaces as a WSException.
			byte[] bytes = Base64.getDecoder().decode(reader.getText().trim());
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				in.setObjectInputFilter(VALUE_CLASSES);
				return in.readObject();
			}
			catch (Exception e) {
				throw new WSException("Failed to deserialize value", e);
			}
		}
	}
}
