<%@ page contentType="text/html; charset=UTF-8" isELIgnored="true" %>
<%@ taglib uri="http://velvirix.sf.net/taglib/countries" prefix="countries" %>
<html>
<head><title>Countries tag library</title></head>
<body>
<p>Requested code: <countries:message key="${param.code}"/></p>
<p>Code in the body: <countries:message>FR</countries:message></p>
<p>No code: <countries:message/></p>
<countries:message key="IT" var="italy"/>
<p>Exported to a variable: <%= pageContext.getAttribute("italy") %></p>
<form action="">
<countries:select selectedKey="${param.code}"><option value=""></option></countries:select>
<input type="submit" value="Show"/>
</form>
</body>
</html>
