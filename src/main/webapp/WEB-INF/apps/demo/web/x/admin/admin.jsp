<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%-- the JSP of the demo page x/admin --%>
<!DOCTYPE html>
<html><head><title>${page.desc}</title></head>
<body><h1>${page.desc}</h1></body></html>
