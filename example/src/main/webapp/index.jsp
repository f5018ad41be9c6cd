<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Example</title></head>
<body>
<h1>Example</h1>
<% Object token = session.getAttribute("jive.authToken"); %>
<% if (token == null) { %>
<p>You are not logged in. <a href="login.action?successURL=/welcome.jsp">Log in</a></p>
<% } else { %>
<p>You are logged in. <a href="logout.action">Log out</a></p>
<% } %>
</body>
</html>
