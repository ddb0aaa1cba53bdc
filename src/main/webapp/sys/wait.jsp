<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta http-equiv="refresh" content="3"><title>EMAP</title></head>
<body><p>EMAP is starting, please wait...</p></body>
</html>
