<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns the formulas of tralics's XML into NLM inline-formula and disp-formula elements, and
	gives every inline-formula an id. What has no rule here is copied unchanged.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:mml="http://www.w3.org/1998/Math/MathML">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()" />
		</xsl:copy>
	</xsl:template>

	<!-- tralics's paragraph: its content only -->
	<xsl:template match="unknown/p">
		<xsl:apply-templates />
	</xsl:template>

	<xsl:template match="formula">
		<xsl:element name="{if (@type = 'display') then 'disp-formula' else 'inline-formula'}">
			<alternatives>
				<xsl:apply-templates select="mml:math" />
				<xsl:if test="texmath">
					<tex-math><xsl:value-of select="texmath" /></tex-math>
				</xsl:if>
			</alternatives>
		</xsl:element>
	</xsl:template>

	<xsl:template match="mml:*">
		<xsl:element name="mml:{local-name()}">
			<xsl:apply-templates select="@*|node()" />
		</xsl:element>
	</xsl:template>

	<xsl:template match="inline-formula[not(@id)]">
		<xsl:copy>
			<xsl:attribute name="id" select="generate-id()" />
			<xsl:apply-templates select="@*|node()" />
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
