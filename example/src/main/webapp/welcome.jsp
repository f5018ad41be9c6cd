<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Welcome</title></head>
<body>
<% Object token = session.getAttribute("jive.authToken"); %>
<h1><%= token == null ? "Not logged in" : "Welcome, user " + ((com.cytaza.base.AuthToken)token).getUserID() %></h1>
<p><a href="logout.action">Log out</a></p>
</body>
</html>
