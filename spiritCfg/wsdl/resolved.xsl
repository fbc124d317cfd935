<?xml version="1.0" encoding="UTF-8"?>
<!-- copies the response root and adds the values of the handler's value resolvers -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="item"/>
  <xsl:param name="action"/>
  <xsl:param name="agent"/>
  <xsl:template match="*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:attribute name="item" select="$item"/>
      <xsl:attribute name="action" select="$action"/>
      <xsl:attribute name="agent" select="$agent"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
