/*
 * Checks XslUtil with an XSLT 1.0 stylesheet that copies the text of a root a element into a b
 * element and writes parameter p, which defaults to none, as b's attribute. Results are compared
 * as exact strings, so the omitted declaration and double-quoted attribute must match. A parameter
 * map overrides the default, and the file form writes the same text as the string form.
 */
package edu.byu.lib.util.xml;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;

import javax.xml.transform.stream.StreamSource;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XslUtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testTransform() throws Exception {
    XslUtil xsl = new XslUtil(new StreamSource(new StringReader(
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output omit-xml-declaration='yes'/><xsl:param name='p' select=\"'none'\"/>"
        + "<xsl:template match='/a'><b p='{$p}'><xsl:value-of select='.'/></b></xsl:template>"
        + "</xsl:stylesheet>")));
    Assert.assertEquals("<b p=\"none\">x</b>", xsl.transform("<a>x</a>"));
    Assert.assertEquals("<b p=\"q\">x</b>", xsl.transform("<a>x</a>", Collections.singletonMap("p", "q")));
    File out = folder.newFile("out.xml");
    xsl.transform("<a>y</a>", out);
    Assert.assertEquals("<b p=\"none\">y</b>", Files.readString(out.toPath()));
  }
}
