/*
 * Checks XmlUtil parsing, XPath with registered namespace prefixes, indented output, namespace
 * stripping, deep document copies and a JAXB round trip. The sample book element is in namespace
 * urn:books under prefix b, so XPath needs a registered prefix until removeNamespaces runs.
 */
package edu.byu.lib.util.xml;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class XmlUtilTest {

  private static final String XML = "<b:book xmlns:b='urn:books' id='7'><b:title>Dune</b:title></b:book>";

  @Test
  public void testXPathAndNamespaces() throws Exception {
    XmlUtil xml = new XmlUtil(XML);
    xml.putNamespace("x", "urn:books");
    // Prefix x differs from the document's b; only the namespace URI has to match.
    Assert.assertEquals("Dune", xml.evaluate("/x:book/x:title"));
    // An unprefixed path matches no namespaced element, and evaluate then yields an empty string,
    // not null.
    Assert.assertEquals("", xml.evaluate("/book/title"));

    // With indentation on, the title sits on its own line after leading spaces, and the closing
    // tag starts a new line.
    Assert.assertTrue(xml.toXml(true).matches("(?s).*\\n +<b:title>Dune</b:title>\\n</b:book>.*"));

    xml.removeNamespaces();
    Assert.assertEquals("Dune", xml.evaluate("/book/title"));
    Assert.assertEquals("7", xml.evaluate("/book/@id"));
  }

  @Test
  public void testDocumentCopy() throws Exception {
    Document doc = XmlUtil.toDocument(XML);
    Document copy = XmlUtil.copy(doc);
    // The copy keeps 7 after the source changes, so the two documents share no nodes.
    doc.getDocumentElement().setAttribute("id", "8");
    Assert.assertEquals("7", copy.getDocumentElement().getAttribute("id"));
  }

  /**
   * JAXB binds public fields by default and needs this root annotation and the implicit
   * no-argument constructor.
   */
  @XmlRootElement
  public static class Item {
    public String name;
    public int count;
  }

  @Test
  public void testMarshalRoundTrip() throws Exception {
    Item item = new Item();
    item.name = "pen";
    item.count = 3;
    Item back = XmlUtil.unmarshal(XmlUtil.marshal(item), Item.class);
    Assert.assertEquals("pen", back.name);
    Assert.assertEquals(3, back.count);
  }
}
