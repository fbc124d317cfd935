<?xml version="1.0" encoding="UTF-8"?>
<!-- copies the response root and adds the value of the handler's certificate value resolver -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="client"/>
  <xsl:template match="*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:attribute name="client" select="$client"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
