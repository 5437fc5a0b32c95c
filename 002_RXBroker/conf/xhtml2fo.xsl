<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML, as JTidy leaves it (elements without a namespace), to XSL-FO on one A4 page master.
  Each declaration in an element's style attribute whose name CSS and FO share is carried onto
  the element's FO as the attribute of the same name, after the element's own defaults.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:output method="xml" indent="yes"/>

  <xsl:variable name="shared" select="' color background-color font-size font-weight font-style font-family text-align text-decoration text-indent line-height border border-color border-style border-width padding '"/>

  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block>
            <xsl:apply-templates select="//body"/>
          </fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <!-- The declarations of @style, one attribute each. -->
  <xsl:template name="style">
    <xsl:param name="rest" select="concat(@style, ';')"/>
    <xsl:if test="contains($rest, ';')">
      <xsl:variable name="decl" select="substring-before($rest, ';')"/>
      <xsl:variable name="name" select="normalize-space(substring-before($decl, ':'))"/>
      <xsl:if test="$name != '' and contains($shared, concat(' ', $name, ' '))">
        <xsl:attribute name="{$name}">
          <xsl:value-of select="normalize-space(substring-after($decl, ':'))"/>
        </xsl:attribute>
      </xsl:if>
      <xsl:call-template name="style">
        <xsl:with-param name="rest" select="substring-after($rest, ';')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template match="body|p|div|center|address|blockquote|dl|dt|dd">
    <fo:block space-after="4pt">
      <xsl:if test="self::center"><xsl:attribute name="text-align">center</xsl:attribute></xsl:if>
      <xsl:if test="self::blockquote or self::dd"><xsl:attribute name="start-indent">10mm</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h1|h2|h3|h4|h5|h6">
    <fo:block font-weight="bold" space-before="6pt" space-after="6pt"
        font-size="{substring('24pt18pt14pt12pt10pt9pt ', 4 * substring(local-name(), 2) - 3, 4)}">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="pre">
    <fo:block font-family="monospace" white-space-collapse="false" white-space-treatment="preserve" linefeed-treatment="preserve">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="br">
    <fo:block/>
  </xsl:template>

  <xsl:template match="b|strong|i|em|u|span|a|font|code|tt|small|big|sub|sup">
    <fo:inline>
      <xsl:if test="self::b or self::strong"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
      <xsl:if test="self::i or self::em"><xsl:attribute name="font-style">italic</xsl:attribute></xsl:if>
      <xsl:if test="self::u"><xsl:attribute name="text-decoration">underline</xsl:attribute></xsl:if>
      <xsl:if test="self::code or self::tt"><xsl:attribute name="font-family">monospace</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="ul|ol">
    <fo:list-block provisional-distance-between-starts="8mm" space-after="4pt">
      <xsl:call-template name="style"/>
      <xsl:apply-templates select="li"/>
    </fo:list-block>
  </xsl:template>

  <xsl:template match="li">
    <fo:list-item>
      <fo:list-item-label end-indent="label-end()">
        <fo:block>
          <xsl:choose>
            <xsl:when test="parent::ol"><xsl:number/>.</xsl:when>
            <xsl:otherwise>&#x2022;</xsl:otherwise>
          </xsl:choose>
        </fo:block>
      </fo:list-item-label>
      <fo:list-item-body start-indent="body-start()">
        <fo:block>
          <xsl:call-template name="style"/>
          <xsl:apply-templates/>
        </fo:block>
      </fo:list-item-body>
    </fo:list-item>
  </xsl:template>

  <xsl:template match="table">
    <xsl:if test=".//tr">
      <fo:table table-layout="fixed" width="100%" border-collapse="collapse" space-after="4pt">
        <xsl:call-template name="style"/>
        <fo:table-body>
          <xsl:apply-templates select="tr|thead/tr|tbody/tr|tfoot/tr"/>
        </fo:table-body>
      </fo:table>
    </xsl:if>
  </xsl:template>

  <xsl:template match="tr">
    <fo:table-row>
      <xsl:call-template name="style"/>
      <xsl:apply-templates select="td|th"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="td|th">
    <fo:table-cell border="0.5pt solid black" padding="2pt">
      <xsl:if test="self::th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <fo:block>
        <xsl:apply-templates/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <!-- Nothing of the head, scripts or styles is printed. -->
  <xsl:template match="head|script|style"/>

</xsl:stylesheet>
