package edu.byu.lib.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.ExtensionFunctionDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XslTransformer is a threadsafe XSLT transformer. It maintains a queue of
 * transformers created from a stylesheet that are handed out for use to process
 * xml.
 * 
 */
public class XslTransformer  {
	static final Logger logger = LoggerFactory.getLogger(XslTransformer.class);
	/**
	 * A pool of idle transformers. A transformer is taken out for one transform and offered back
	 * afterwards, so no two threads share one at the same time.
	 */
	private BlockingQueue<Transformer> transformers;
	private List<ExtensionFunctionDefinition> functions;
	private File xslFile;
	private File watchDir;
	private WatchService watcher;
	private Templates templates;
	private TransformerFactory factory;
	/**
	 * Only the no-arg and factory constructors set this to true. Those instances hand out identity
	 * transformers when the pool is empty.
	 */
	private boolean identity;

	public XslTransformer() {
		this((TransformerFactory) null);
	}

	public XslTransformer(TransformerFactory factory) {
		transformers = new LinkedBlockingQueue<Transformer>();
		functions = new ArrayList<ExtensionFunctionDefinition>();
		this.factory = factory;
		identity = true;
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xslFile
	 *            required
	 * @param watchDir
	 *            optional
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 */
	public XslTransformer(File xslFile, File watchDir)
			throws TransformerConfigurationException, IOException {
		this(null, xslFile, watchDir);
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xslFile
	 *            required
	 * @param watchDir
	 *            optional
	 * @param functions
	 *            optional list of functions
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 */
	public XslTransformer(File xslFile, File watchDir,
			Collection<? extends ExtensionFunctionDefinition> functions)
			throws TransformerConfigurationException, IOException {
		this(null, xslFile, watchDir);
		// The private constructor called here ignores its functions argument. Functions reach a
		// transformer only through this addAll, which getFactory reads later.
		if (functions != null) {
			this.functions.addAll(functions);
		}
	}

	public XslTransformer(TransformerFactory factory, File xslFile, File watchDir)
			throws TransformerConfigurationException, IOException {
		this(factory, xslFile, watchDir, null);
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xslFile
	 *            required
	 * @param watchDir
	 *            optional
	 * @param functions
	 *            optional list of functions
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 */
	private XslTransformer(TransformerFactory factory, File xslFile, File watchDir,
			Collection<? extends ExtensionFunctionDefinition> functions)
			throws TransformerConfigurationException, IOException {
		transformers = new LinkedBlockingQueue<Transformer>();
		this.functions = new ArrayList<ExtensionFunctionDefinition>();
		this.xslFile = xslFile;
		this.watchDir = watchDir;

		// Every directory under watchDir is registered at construction time. Subdirectories
		// created later are not watched.
		if (this.watchDir != null) {
			watcher = FileSystems.getDefault().newWatchService();
			registerWatchDir(watcher, this.watchDir);
		}
		
		this.factory = factory;
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xslSource
	 *            required
	 * @throws TransformerConfigurationException
	 */
	public XslTransformer(Source xslSource)
			throws TransformerConfigurationException {
		this(xslSource, null);
	}

	/**
	 * initializes the transformer
	 * 
	 * @param xslSource
	 *            required
	 * @param functions
	 *            optional list of functions
	 * @throws TransformerConfigurationException
	 */
	public XslTransformer(Source xslSource,
			Collection<? extends ExtensionFunctionDefinition> functions)
			throws TransformerConfigurationException {
		transformers = new LinkedBlockingQueue<Transformer>();
		this.functions = new ArrayList<ExtensionFunctionDefinition>();

		// A fresh factory is used, so functions registered here apply only to this stylesheet.
		// registerFunctions casts it to Saxon's factory.
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setErrorListener(new XslTransformerErrorListener());

		if (functions != null) {
			registerFunctions(factory, functions);
			this.functions.addAll(functions);
		}

		// The stylesheet is compiled once. Each pooled transformer comes from these Templates.
		templates = factory.newTemplates(xslSource);
	}

	/**
	 * initializes the transformer
	 * 
	 * @param templates
	 *            required
	 * @throws TransformerConfigurationException
	 */
	public XslTransformer(Templates templates)
			throws TransformerConfigurationException {
		transformers = new LinkedBlockingQueue<Transformer>();
		functions = new ArrayList<ExtensionFunctionDefinition>();
		this.templates = templates;
	}

	/**
	 * Creates a transformer pool
	 * 
	 * @param transformers
	 *            required
	 * @throws TransformerConfigurationException
	 */
	public XslTransformer(Transformer... transformers)
			throws TransformerConfigurationException {
		this.transformers = new LinkedBlockingQueue<Transformer>();
		// Only these transformers are ever handed out. With no file, templates or identity flag,
		// getTransformer blocks until one is offered back.
		this.transformers.addAll(Arrays.asList(transformers));
		functions = new ArrayList<ExtensionFunctionDefinition>();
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
	 * Transforms an xml node
	 * 
	 * @param node
	 * @return new xml node representing the transformation
	 * @throws TransformerException
	 */
	public Node transform(Node node) throws TransformerException {
		return transform(node, null);
	}

	/**
	 * Transforms an xml node providing parameters to the stylesheet
	 * 
	 * @param node
	 * @param params
	 *            xsl parameters
	 * @return new xml node representing the transformation
	 * @throws TransformerException
	 */
	public Node transform(Node node, Map<String, ? extends Object> params)
			throws TransformerException {
		DOMSource source = new DOMSource(node);
		DOMResult result = new DOMResult();

		transform(source, result, params);

		return result.getNode();
	}

	/**
	 * Transforms an xml node to a string
	 * 
	 * @param node
	 * @return string representing the transformation
	 * @throws TransformerException
	 */

	public String transformToString(Node node) throws TransformerException {
		return transformToString(node, null);
	}

	/**
	 * Transforms an xml node to a string providing parameters to the stylesheet
	 * 
	 * @param node
	 * @param params
	 *            xsl parameters
	 * @return string representing the transformation
	 * @throws TransformerException
	 */
	public String transformToString(Node node,
			Map<String, ? extends Object> params) throws TransformerException {
		DOMSource source = new DOMSource(node);

		StringWriter writer = new StringWriter();

		transform(source, new StreamResult(writer), params);

		return writer.toString();
	}

	/**
	 * Transforms an xml string representation to an xml node
	 * 
	 * @param xml
	 * @return xml node representation of the transformation
	 * @throws TransformerException
	 */
	public Node transformToNode(String xml) throws TransformerException {
		return transformToNode(xml, null);
	}

	/**
	 * Transforms an xml string representation to an xml node providing
	 * parameters to the stylesheet
	 * 
	 * @param xml
	 * @param params
	 *            xsl parameters
	 * @return xml node representation of the transformation
	 * @throws TransformerException
	 */
	public Node transformToNode(String xml, Map<String, ? extends Object> params)
			throws TransformerException {
		Source source = xmlSource(xml);
		DOMResult result = new DOMResult();

		transform(source, result, params);

		return result.getNode();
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
		// Read the queue before taking a transformer so the transformer is returned to the same
		// queue. After a reload, transformers returned to the old queue are simply dropped.
		BlockingQueue<Transformer> transformers = getTransformers();
		Transformer transformer = getTransformer(transformers);
		try {
			// Parameters of an earlier call are cleared, so a call without them gets the
			// stylesheet's defaults.
			transformer.clearParameters();
			if (params != null) {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					transformer.setParameter(key, value);
				}
			}
			transformer.transform(source, result);
		} finally {
			transformers.offer(transformer);
		}
	}

	/**
	 * If the watch directory has a modification the transformer instances are
	 * cleared so that they will be recreated based on the updated stylesheet(s)
	 * 
	 * @return list of transformers
	 */
	private BlockingQueue<Transformer> getTransformers() {
		if (watcher != null) {
			// poll is non-blocking, so the check costs nothing when no file has changed.
			WatchKey key = watcher.poll();
			if (key != null) {
				synchronized (this) {
					// this clears all modification messages
					while (key != null) {
						key.pollEvents();
						// Without reset the key stops queuing events, and later edits would not
						// trigger a reload.
						key.reset();
						key = watcher.poll();
					}
					// Swapping in an empty queue forces transformers to be rebuilt from xslFile on
					// later calls. The field is not volatile, so other threads may keep using the
					// old queue for a while.
					transformers = new LinkedBlockingQueue<Transformer>();
				}
			}
		}
		return transformers;
	}

	/**
	 * Fetches a transformer from the transformers queue. If no transformers the
	 * transformer is created based on the initial inputs to the constructor. If
	 * no transformers are available the the thread blocks until one becomes
	 * available
	 * 
	 * @param transformers
	 * @return an XSLT transformer
	 * @throws TransformerConfigurationException
	 */
	private Transformer getTransformer(BlockingQueue<Transformer> transformers)
			throws TransformerConfigurationException {
		Transformer transformer = transformers.poll();
		if (transformer != null) {
			return transformer;
		}
		if (xslFile != null) {
			// The file is parsed on every pool miss, not cached in Templates, so edits under
			// watchDir are picked up.
			transformer = (factory == null ? getFactory() : factory)
					.newTransformer(new StreamSource(xslFile));
		} else if (templates != null) {
			// Locks out concurrent newTransformer calls on Templates that other code may have
			// supplied.
			synchronized (this) {
				transformer = templates.newTransformer();
			}
		} else if (identity) {
			transformer = (factory == null ? TransformerFactory.newInstance()
					: factory).newTransformer();
		} else {
			try {
				// Reached only by the varargs constructor. If its pool is empty for good, this
				// waits forever.
				transformer = transformers.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TransformerConfigurationException(e);
			}
		}
		return transformer;
	}

	/**
	 * registers the given watch folder and all subfolders with the given watch
	 * service
	 * 
	 * @param watcher
	 * @param watchDir
	 * @throws IOException
	 */
	private void registerWatchDir(WatchService watcher, File watchDir)
			throws IOException {
		watchDir.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE,
				StandardWatchEventKinds.ENTRY_MODIFY);
		// listFiles returns null for an unreadable directory, which makes this loop throw a
		// NullPointerException.
		for (File file : watchDir.listFiles()) {
			if (file.isDirectory()) {
				registerWatchDir(watcher, file);
			}
		}
	}

	/**
	 * Parses input with external entities and external DTD loading turned off. Configuration
	 * failures are wrapped as TransformerException.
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

	private TransformerFactory getFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setErrorListener(new XslTransformerErrorListener());
		if (functions != null) {
			registerFunctions(factory, functions);
		}
		return factory;
	}

	public void close() throws IOException {
		if (watcher != null) {
			watcher.close();
		}
	}

	public static TransformerFactory registerFunctions(
			TransformerFactory factory, ExtensionFunctionDefinition... functions) {
		return registerFunctions(factory, Arrays.asList(functions));
	}

	public static TransformerFactory registerFunctions(
			TransformerFactory factory,
			Collection<? extends ExtensionFunctionDefinition> functions) {
		for (ExtensionFunctionDefinition function : functions) {
			// Assumes Saxon's TransformerFactoryImpl. Any other factory throws ClassCastException,
			// but only when the collection is not empty.
			TransformerFactoryImpl facimpl = (TransformerFactoryImpl) factory;
			facimpl.getConfiguration().registerExtensionFunction(function);
		}
		return factory;
	}

	/**
	 * Warnings are rethrown as well as errors, so a stylesheet that only produces warnings still
	 * fails to compile or transform.
	 */
	public static class XslTransformerErrorListener implements ErrorListener {
		@Override
		public void warning(TransformerException e)
				throws TransformerException {
			logger.warn(e.toString());
			throw e;
		}

		@Override
		public void error(TransformerException e) throws TransformerException {
			logger.error(e.toString());
			throw e;
		}

		@Override
		public void fatalError(TransformerException e)
				throws TransformerException {
			logger.error(e.toString());
			throw e;
		}
	}
}
