package edu.byu.lib.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility class for common xml needs such as xpath or xslt. This class is NOT
 * thread safe and should be replaced when moving between threads.
 */
public class XmlUtil {
	static final Logger logger = LoggerFactory.getLogger(XmlUtil.class);

	/**
	 * Caches one JAXBContext per class. get and put are not atomic, so two threads can each build
	 * a context for the same class; the last put wins and both work.
	 */
	private static ConcurrentMap<Class<?>, JAXBContext> contextMap = new ConcurrentHashMap<Class<?>, JAXBContext>();
	/**
	 * Null if pretty-print.xsl failed to compile in the static block. toXml then falls back to the
	 * plain identity transform.
	 */
	private static Templates prettyPrinter;
	/**
	 * Null if the stylesheet failed to compile. removeNamespaces then throws a
	 * NullPointerException rather than a TransformerException.
	 */
	private static Templates namespaceRemover;
	private static TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
	/**
	 * Shared by all instances through the static copy method. Stack is synchronized per call, but
	 * pop, newDocument and push are not one atomic step.
	 */
	private static Stack<DocumentBuilder> builderPool = new Stack<DocumentBuilder>();
	static {
		// Failures are logged, not rethrown, so the class still loads and only the features that
		// depend on these templates are affected.
		try {
			prettyPrinter = transformerFactory.newTemplates(new StreamSource(
					XmlUtil.class.getResourceAsStream("pretty-print.xsl")));
			namespaceRemover = transformerFactory
					.newTemplates(new StreamSource(
							XmlUtil.class
									.getResourceAsStream("remove-namespace.xsl")));
		} catch (TransformerConfigurationException e) {
			logger.error(
					"Unable to add prettyPrinter or namespaceRemover to XmlUtil",
					e);
		}
	}
	private Node node;
	private NamespaceContextImpl namespaceContext;
	private XPath xpath;

	/**
	 * Creates an XmlUtil based on a XML document building namespace awareness
	 */
	public XmlUtil() {
		this(true);
	}

	/**
	 * When the builder cannot be created, node stays null. XPath calls on this instance then
	 * evaluate against a null context.
	 */
	public XmlUtil(boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = null;
		if (builder != null) {
			doc = builder.newDocument();
		}
		construct(doc);
	}

	/**
	 * Creates an XmlUtil based on the xml string building namespace awareness
	 * turned on
	 * 
	 * @param xml
	 *            string from which to create document
	 */
	public XmlUtil(String xml) {
		this(xml, true);
	}

	/**
	 * Parse errors are printed and swallowed, so malformed or null xml leaves node null instead of
	 * throwing.
	 */
	public XmlUtil(String xml, boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			// external entities are not resolved while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// The caller's namespaceAware choice decides whether prefixed XPath queries through
			// putNamespace can match.
			doc = builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		construct(doc);
	}

	public XmlUtil(File src) {
		this(src, true);
	}

	/**
	 * Creates an XmlUtil based on file containing the xml with the given
	 * namespace awareness
	 * 
	 * @param src
	 *            from which to create document
	 */
	public XmlUtil(File src, boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			// external entities are not resolved while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// As with the string constructor, a missing or unreadable file leaves node null rather
			// than throwing.
			doc = builder.parse(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		construct(doc);
	}

	/**
	 * Creates an xml util based on the DOM node
	 * 
	 * @param node
	 *            from which to create DOM
	 */
	public XmlUtil(Node node) {
		construct(node);
	}

	/**
	 * Public, so it can rebind an existing instance to another node. It also resets the namespace
	 * context, which drops every prefix registered before.
	 */
	public void construct(Node node) {
		this.node = node;
		namespaceContext = new NamespaceContextImpl();
		XPathFactory factory = XPathFactory.newInstance();
		xpath = factory.newXPath();
		xpath.setNamespaceContext(namespaceContext);
	}
	
	/**
	 * Add a namespace to the namespace context
	 * 
	 * @param prefix
	 *            the prefix the namespace will use
	 * @param uri
	 *            the url of the namespace
	 */
	public void putNamespace(String prefix, String uri) {
		namespaceContext.putNamespace(prefix, uri);
	}

	/**
	 * Gets the text of all elements with the given tag names depth first
	 * 
	 * @param childTagName
	 *            of elements whose text should be retrieved
	 * @param element
	 *            to search
	 * @return all of the text of children with the given tag name
	 */
	public String getText(String childTagName, Element element) {
		StringBuilder text = new StringBuilder();
		// getElementsByTagName matches the qualified name in document order, so it returns nested
		// matches too. Text of a match inside another match is appended twice.
		NodeList list = element.getElementsByTagName(childTagName);
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			text.append(node.getTextContent());
		}
		return text.toString();
	}

	/**
	 * Queries the xml document specified in the constructor
	 * 
	 * @param expression
	 *            xpath to query the document
	 */
	public String evaluate(String expression) {
		return evaluate(expression, node);
	}

	/**
	 * Queries the xml document specified in the constructor
	 * 
	 * @param expression
	 *            xpath to query the document
	 * @param node
	 *            dom don which to query the xpath expression
	 */
	public String evaluate(String expression, Node node) {
		// Returns "" both when nothing matches and when the expression is invalid, so callers
		// cannot tell the two apart.
		String result = "";
		try {
			result = xpath.evaluate(expression, node);
			result = result == null ? "" : result;
		} catch (XPathExpressionException e) {
			logger.error(e.toString(), e);
		}
		return result;
	}

	/**
	 * Queries the xml document specified in the constructor evaluating the
	 * expression as a node
	 * 
	 * @param expression
	 *            xpath to query the document
	 */
	public Node evaluateNode(String expression) {
		return evaluateNode(expression, node);
	}

	/**
	 * Queries the xml document specified in the constructor evaluating the
	 * expression as a node
	 * 
	 * @param expression
	 *            xpath to query the document
	 * @param node
	 *            dom don which to query the xpath expression
	 */
	public Node evaluateNode(String expression, Node node) {
		// Returns null both for no match and for an invalid expression, which is only logged.
		Node result = null;
		try {
			result = (Node) xpath.evaluate(expression, node,
					XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			logger.error(e.toString(), e);
		}
		return result;
	}

	/**
	 * Queries the xml document specified in the constructor evaluating to
	 * nodeset
	 * 
	 * @param expression
	 *            xpath expression
	 * @return list of nodes returned from the expression
	 */
	public List<Node> evaluateNodeList(String expression) {
		return evaluateNodeList(expression, node);
	}

	/**
	 * Queries the xml document specified in the constructor evaluating to
	 * nodeset
	 * 
	 * @param expression
	 *            xpath expression
	 * @param node
	 *            context node to evaluate on
	 * @return list of nodes returned from the expression
	 */
	public List<Node> evaluateNodeList(String expression, Node node) {
		// Returns an empty list both for an empty node set and for an invalid expression.
		List<Node> nodes = new ArrayList<Node>();
		try {
			NodeList result = (NodeList) xpath.evaluate(expression, node,
					XPathConstants.NODESET);
			for (int i = 0; i < result.getLength(); i++) {
				nodes.add(result.item(i));
			}
		} catch (XPathExpressionException e) {
			logger.error(e.toString(), e);
		}
		return nodes;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public XPath getXpath() {
		return xpath;
	}

	/**
	 * @return xml representation of node
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public String toXml() throws TransformerFactoryConfigurationError,
			TransformerException {
		return toXml(node);
	}

	/**
	 * @return xml representation of node
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public String toXml(boolean prettyPrint)
			throws TransformerFactoryConfigurationError, TransformerException {
		return toXml(node, prettyPrint);
	}
	
	public void removeNamespaces() throws TransformerException {
		// Replaces this instance's node with the result document, so later XPath calls run on the
		// copy without namespaces. Namespaces registered with putNamespace may no longer match.
		node = removeNamespaces(node);
	}

	public static Node removeNamespaces(Node node) throws TransformerException {
		DOMSource source = new DOMSource(node);
		DOMResult result = new DOMResult();
		Transformer transformer = namespaceRemover.newTransformer();
		transformer.transform(source, result);
		Node newNode = result.getNode();

		return newNode;
	}

	public static <T> T unmarshal(File xmlFile, Class<T> c) throws JAXBException, FileNotFoundException {
		// The FileReader decodes with the platform default charset, not the encoding declared in
		// the file.
		FileReader reader = new FileReader(xmlFile);
		try {
			return unmarshal(saxSource(reader), c);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public static <T> T unmarshal(String xml, Class<T> c) throws JAXBException {
		return unmarshal(saxSource(new StringReader(xml)), c);
	}

	/**
	 * Turns off external entities and external DTD loading before JAXB reads the input.
	 * Configuration failures are wrapped so callers only deal with JAXBException.
	 */
	private static Source saxSource(Reader reader) throws JAXBException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = spf.newSAXParser().getXMLReader();
			return new SAXSource(xmlReader, new InputSource(reader));
		} catch (ParserConfigurationException | SAXException e) {
			throw new JAXBException(e);
		}
	}

	public static <T> T unmarshal(Source input, Class<T> c) throws JAXBException {
		JAXBContext context = getContext(c);
		Unmarshaller unmarshaller = context.createUnmarshaller();

		// Unmarshalling by declared type means the root element does not need an @XmlRootElement
		// mapping to c.
		T unmarshalledObject = unmarshaller.unmarshal(input, c).getValue();

		return unmarshalledObject;
	}

	public static String marshal(Object o) throws JAXBException {
		return marshal(o, false, false);
	}

	public static String marshal(Object o, boolean fragment, boolean indent) throws JAXBException {
		// The context is keyed on the runtime class, so subclasses each get their own cached
		// context.
		JAXBContext context = getContext(o.getClass());
		Marshaller m = context.createMarshaller();
		// With fragment true the XML declaration is left out.
		m.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, indent);

		StringWriter xmlWriter = new StringWriter();
		m.marshal(o, xmlWriter);
		String xml = xmlWriter.toString();

		return xml;
	}

	/**
	 * Constructs an xml string representing the given node
	 * 
	 * @param node
	 *            to represent in xml
	 * @return xml string representing node
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static String toXml(Node node)
			throws TransformerFactoryConfigurationError, TransformerException {
		return toXml(node, false);
	}

	public static Document copy(Document doc)
			throws ParserConfigurationException {
		// Reuses a pooled builder if one is there. An empty stack means a new non-namespace-aware
		// builder is created.
		DocumentBuilder builder;
		try {
			builder = builderPool.pop();
		} catch (EmptyStackException e) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			builder = factory.newDocumentBuilder();
		}
		Document copy = builder.newDocument();
		// The builder goes back to the pool as soon as the empty document exists. The import below
		// runs without it.
		builderPool.push(builder);

		// Deep import of the root element only. Nodes that are siblings of the root, such as
		// comments or processing instructions outside it, are not copied.
		copy.appendChild(copy.importNode(doc.getDocumentElement(), true));
		return copy;
	}

	/**
	 * Constructs an xml string representing the given node
	 * 
	 * @param node
	 *            to represent in xml
	 * @param prettyPrint
	 *            whether or not to print out the xml formatted
	 * @return xml string representing the nod
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static String toXml(Node node, boolean prettyPrint)
			throws TransformerFactoryConfigurationError, TransformerException {
		Source source = new DOMSource(node);

		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);

		Transformer transformer;
		if (prettyPrint && prettyPrinter != null) {
			transformer = prettyPrinter.newTransformer();
			// The indent-amount property is an Apache-specific output key. Other processors may
			// ignore it.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
		} else {
			// No stylesheet, so this is an identity copy that serializes the node as it is.
			transformer = transformerFactory.newTransformer();
		}
		transformer.transform(source, result);
		String xml = writer.toString();

		return xml;
	}

	public static Document toDocument(String xml) {
		XmlUtil xmlUtil = new XmlUtil(xml);
		// The cast succeeds because the string constructor stores the parsed Document. If parsing
		// failed this returns null.
		Document doc = (Document) xmlUtil.getNode();
		return doc;
	}

	private static JAXBContext getContext(Class<?> c) throws JAXBException {
		JAXBContext context = contextMap.get(c);
		if (context == null) {
			context = JAXBContext.newInstance(c);
			contextMap.put(c, context);
		}
		return context;
	}
}
