<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,org.springframework.web.util.HtmlUtils" %>
<% Map<?, ?> info = (Map<?, ?>) request.getAttribute("errorInfo"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>EMAP error</title></head>
<body>
<h1>Error</h1>
<% if (info != null) { %>
<p><%= HtmlUtils.htmlEscape(String.valueOf(info.get("url"))) %></p>
<p><%= HtmlUtils.htmlEscape(String.valueOf(info.get("type"))) %>: <%= HtmlUtils.htmlEscape(String.valueOf(info.get("err"))) %></p>
<% } %>
</body>
</html>
