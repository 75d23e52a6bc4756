package edu.byu.lib.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The prefixes an XPath expression of XmlUtil may use, each bound to its namespace URI by
 * putNamespace.
 */
public class NamespaceContextImpl implements NamespaceContext {
	/**
	 * ConcurrentHashMap allows lookups while putNamespace runs. It refuses null keys and values,
	 * so a null prefix or uri throws NullPointerException.
	 */
	private Map<String, String> namespaces = new ConcurrentHashMap<String, String>();

	/**
	 * Binds the prefix to the uri, replacing an earlier binding of the prefix.
	 */
	public void putNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/**
	 * An unbound prefix gives the empty (no) namespace.
	 */
	public String getNamespaceURI(String prefix) {
		// The NamespaceContext contract requires IllegalArgumentException for a null prefix.
		if (prefix == null) {
			throw new IllegalArgumentException("prefix cannot be null");
		}
		String uri = namespaces.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		// When several prefixes share one URI, the one returned follows the map's iteration order,
		// not the order of binding.
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			// A null namespaceURI matches nothing, so it gives an empty iterator.
			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}
}
