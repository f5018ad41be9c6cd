<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ww" uri="webwork" %>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<ww:iterator value="actionErrors"><p class="error"><ww:property/></p></ww:iterator>
<ww:if test="fieldErrors.size > 0"><p class="error">Enter a username and a password.</p></ww:if>
<form action="dologin.action" method="post">
<input type="hidden" name="webwork.token.name" value="webwork.token">
<input type="hidden" name="webwork.token" value="<%= com.opensymphony.webwork.util.TokenHelper.setToken(request) %>">
<p>Username <input type="text" name="username" value="<ww:property value="username"/>"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="checkbox" name="autoLogin" value="true"> Remember me</p>
<p><input type="submit" value="Log in"> <input type="submit" name="doCancel" value="Cancel"></p>
</form>
</body>
</html>
