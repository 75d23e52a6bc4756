package edu.byu.lib.util.xml;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility class performing XSLT transformations.
 * 
 * Since this class is just a wrapper for the {@link Templates} class it is
 * threadsafe assuming that the {@link Templates} instance provided is
 * threadsafe.
 */
public class XslUtil {
	/**
	 * Fresh transformers are used for each call, so parameters never leak between calls, unlike
	 * the pool in XslTransformer.
	 */
	static final Logger logger = LoggerFactory.getLogger(XslUtil.class);
	private Templates templates;

	/**
	 * initializes the transformer
	 * 
	 * @param xsl
	 * @throws TransformerConfigurationException
	 */
	public XslUtil(File xsl) throws TransformerConfigurationException {
		this(new StreamSource(xsl));
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xsl
	 * @throws TransformerConfigurationException
	 */
	public XslUtil(Source xsl) throws TransformerConfigurationException {
		TransformerFactory factory = TransformerFactory.newInstance();
		// Compiles the stylesheet once. Errors go to the factory's default listener.
		templates = factory.newTemplates(xsl);
	}

	/**
	 * @return a new XST transformer based on the stylesheet given on
	 *         construction
	 * @throws TransformerConfigurationException
	 */
	public Transformer newTransformer() throws TransformerConfigurationException {
		Transformer transformer = templates.newTransformer();
		return transformer;
	}

	/**
	 * Transforms an xml string
	 * 
	 * @param xml
	 * @return xml transformation
	 * @throws TransformerException
	 */
	public String transform(String xml) throws TransformerException {
		return transform(xml, (Map<String, ? extends Object>) null);
	}

	/**
	 * Transforms an xml string providing parameters to the stylesheet
	 * 
	 * @param xml
	 * @param params
	 *            xsl parameters
	 * @return xml transformation
	 * @throws TransformerException
	 */
	public String transform(String xml, Map<String, ? extends Object> params)
			throws TransformerException {
		Source source = xmlSource(xml);
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);

		transform(source, result, params);

		String transformation = writer.toString();
		return transformation;
	}

	/**
	 * Transforms an xml string to a file
	 * 
	 * @param xml
	 * @param out
	 * @throws TransformerException
	 */
	public void transform(String xml, File out) throws TransformerException {
		transform(xml, out, null);
	}

	/**
	 * Transforms an xml string to a file providing parameters to the stylesheet
	 * 
	 * @param xml
	 * @param out
	 * @param params
	 *            xsl parameters
	 * @throws TransformerException
	 */
	public void transform(String xml, File out,
			Map<String, ? extends Object> params) throws TransformerException {
		Source source = xmlSource(xml);
		Result result = new StreamResult(out);

		transform(source, result, params);
	}

	/**
	 * Same protections as in XslTransformer: no external entities and no external DTD loading for
	 * the input string.
	 */
	private static Source xmlSource(String xml) throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			return new SAXSource(reader, new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Transforms from a source to a result
	 * 
	 * @param source
	 * @param result
	 * @throws TransformerException
	 */
	public void transform(Source source, Result result)
			throws TransformerException {
		transform(source, result, null);
	}

	/**
	 * Transforms from a source to a result providing parameters to the
	 * stylesheet
	 * 
	 * @param source
	 * @param result
	 * @param params
	 *            xsl parameters
	 * @throws TransformerException
	 */
	public void transform(Source source, Result result,
			Map<String, ? extends Object> params) throws TransformerException {
		// A new transformer per call trades compile-free reuse of the Templates for isolation
		// between threads.
		Transformer transformer = newTransformer();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				transformer.setParameter(key, value);
			}
		}
		transformer.transform(source, result);
	}
}
