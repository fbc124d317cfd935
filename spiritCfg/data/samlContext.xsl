<?xml version="1.0" encoding="UTF-8"?>
<!-- answers the values the SAML/context extractors set on the transaction (parameters from the mapping resource) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="urn:test">
  <xsl:param name="subject"/>
  <xsl:param name="issuer"/>
  <xsl:template match="t:pingRsp">
    <t:pingRsp status="{@status}" subject="{$subject}" issuer="{$issuer}"/>
  </xsl:template>
</xsl:stylesheet>
