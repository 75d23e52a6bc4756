<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies elements and attributes under their local names, text and comments as they are:
     XmlUtil.removeNamespaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="*">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>
  <xsl:template match="@*">
    <xsl:attribute name="{local-name()}">
      <xsl:value-of select="."/>
    </xsl:attribute>
  </xsl:template>
  <xsl:template match="text()|comment()">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
