<%@ taglib prefix="tsm" uri="/WEB-INF/tsm.tld" %>
<html><body><p><tsm:debug/></p></body></html>
