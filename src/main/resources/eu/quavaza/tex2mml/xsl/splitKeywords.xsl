<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document; a kwd listing keywords separated by commas or semicolons becomes one kwd for each. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()" />
		</xsl:copy>
	</xsl:template>

	<xsl:template match="kwd[matches(., '[,;]')]">
		<xsl:for-each select="tokenize(., '[,;]')[normalize-space(.)]">
			<kwd><xsl:value-of select="replace(., '^\s+|\s+$', '')" /></kwd>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
