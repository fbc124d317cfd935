<?xml version="1.0" encoding="UTF-8"?>
<!-- Request transformation of TransformSoapService/transform (XMLXSLTTransaformationHandler): a person query
     becomes a patient query with the family names in upper case. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="http://lanbelor.com/susi/test">
  <xsl:template match="t:PersonQuery">
    <t:PatientQuery>
      <xsl:for-each select="t:name">
        <t:family><xsl:value-of select="upper-case(.)"/></t:family>
      </xsl:for-each>
    </t:PatientQuery>
  </xsl:template>
</xsl:stylesheet>
