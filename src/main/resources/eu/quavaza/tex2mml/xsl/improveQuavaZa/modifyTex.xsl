<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document, with the text of each tex-math whitespace-normalized. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()" />
		</xsl:copy>
	</xsl:template>

	<xsl:template match="tex-math">
		<xsl:copy>
			<xsl:apply-templates select="@*" />
			<xsl:value-of select="normalize-space(.)" />
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
