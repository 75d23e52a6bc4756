/*
 * Checks XslTransformer on stylesheets built by xsl(). The tests cover parameters for string, DOM
 * and file targets, a stylesheet file rewritten in its directory, and a Saxon extension function.
 * Each test compares serialized output as plain strings.
 */
package edu.byu.lib.util.xml;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class XslTransformerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Wraps a template body in an XSLT 2.0 stylesheet with a parameter p that defaults to 'default'.
   * No XML declaration is written, and the ext namespace is kept out of the result, so outputs
   * compare as bare elements such as <out>abab</out>.
   */
  private static String xsl(String body) {
    return "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:ext='urn:ext' exclude-result-prefixes='ext'><xsl:output omit-xml-declaration='yes'/>"
        + "<xsl:param name='p' select=\"'default'\"/><xsl:template match='/'>" + body
        + "</xsl:template></xsl:stylesheet>";
  }

  @Test
  public void testParameters() throws Exception {
    XslTransformer transformer = new XslTransformer(
        new StreamSource(new StringReader(xsl("<out><xsl:value-of select='$p'/></out>"))));
    Map<String, String> params = Collections.singletonMap("p", "given");
    Assert.assertEquals("<out>given</out>", transformer.transform("<a/>", params));
    // The pooled transformer does not keep the earlier call's parameter.
    Assert.assertEquals("<out>default</out>", transformer.transform("<a/>"));

    // For a DOM input the result is a Node whose first child is the out element, so its text is
    // the parameter value.
    Node node = transformer.transform(XmlUtil.toDocument("<a/>"), params);
    Assert.assertEquals("given", node.getFirstChild().getTextContent());
    File out = folder.newFile("out.xml");
    // The file form writes the same text, with no declaration, to out.
    transformer.transform("<a/>", out, params);
    Assert.assertEquals("<out>given</out>", Files.readString(out.toPath()));
  }

  @Test
  public void testWatchedStylesheetChanges() throws Exception {
    File dir = folder.newFolder("xsl");
    File file = new File(dir, "t.xsl");
    Files.writeString(file.toPath(), xsl("<one/>"));
    // Given the stylesheet's directory, the transformer picks up a rewrite of the file; the loop
    // below polls every 50 ms, for up to about 5 seconds, until <two/> appears.
    XslTransformer transformer = new XslTransformer(file, dir);
    Assert.assertEquals("<one/>", transformer.transform("<a/>"));

    Files.writeString(file.toPath(), xsl("<two/>"));
    String result = null;
    for (int i = 0; i < 100 && !"<two/>".equals(result); i++) {
      Thread.sleep(50);
      result = transformer.transform("<a/>");
    }
    Assert.assertEquals("<two/>", result);
    transformer.close();
  }

  /** ext:twice($s) gives $s twice over. */
  private static class Twice extends ExtensionFunctionDefinition {
    /**
     * The function is twice in namespace urn:ext, matching the ext prefix the stylesheet declares.
     */
    public StructuredQName getFunctionQName() {
      return new StructuredQName("ext", "urn:ext", "twice");
    }

    /**
     * One string in and one string out; these types describe the ext:twice call to Saxon.
     */
    public SequenceType[] getArgumentTypes() {
      return new SequenceType[] { SequenceType.SINGLE_STRING };
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
      return SequenceType.SINGLE_STRING;
    }

    public ExtensionFunctionCall makeCallExpression() {
      return new ExtensionFunctionCall() {
        public Sequence call(XPathContext context, Sequence[] arguments) throws net.sf.saxon.trans.XPathException {
          // head() takes the single item of the one-string argument.
          String s = arguments[0].head().getStringValue();
          return new StringValue(s + s);
        }
      };
    }
  }

  @Test
  public void testExtensionFunction() throws Exception {
    XslTransformer transformer = new XslTransformer(
        new StreamSource(new StringReader(xsl("<out><xsl:value-of select=\"ext:twice('ab')\"/></out>"))),
        Collections.singletonList(new Twice()));
    Assert.assertEquals("<out>abab</out>", transformer.transform("<a/>"));

    // The functions are optional.
    File file = folder.newFile("plain.xsl");
    Files.writeString(file.toPath(), xsl("<plain/>"));
    Assert.assertEquals("<plain/>", new XslTransformer(file, null, null).transform("<a/>"));
  }
}
