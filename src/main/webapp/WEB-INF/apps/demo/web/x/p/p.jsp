<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%-- the JSP of the demo page x/p --%>
<!DOCTYPE html>
<html><head><title>${page.desc}</title><link rel="stylesheet" href="p/p.css"></head>
<body><h1>${page.desc}</h1><p>Page ${page.name}, version ${page.version}.</p></body></html>
