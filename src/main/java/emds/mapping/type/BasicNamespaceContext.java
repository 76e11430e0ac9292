/*
 * Resolves prefixes and namespace URIs from the bindings passed to addNamespace, and always
 * answers the fixed xml and xmlns bindings itself. Adding a prefix again replaces its earlier URI.
 * Several prefixes may share one URI.
 */
package emds.mapping.type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context that holds the prefix bindings added to it.
 */
public class BasicNamespaceContext implements NamespaceContext {

	private final Map<String, String> prefixToNamespace = new HashMap<>();


	public void addNamespace(String prefix, String namespaceURI) {
		prefixToNamespace.put(prefix, namespaceURI);
	}


	@Override
	public String getNamespaceURI(String prefix) {
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		// An unbound prefix yields the empty URI rather than null.
		String namespaceURI = prefixToNamespace.get(prefix);
		return namespaceURI != null ? namespaceURI : XMLConstants.NULL_NS_URI;
	}


	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}


	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
			return Collections.singleton(XMLConstants.XML_NS_PREFIX).iterator();
		}
		if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
			return Collections.singleton(XMLConstants.XMLNS_ATTRIBUTE).iterator();
		}
		// Scans every binding for the URI, so with several matches getPrefix returns whichever
		// prefix the HashMap yields first. With no match the iterator is empty and getPrefix
		// returns null.
		return prefixToNamespace.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey).iterator();
	}
}
