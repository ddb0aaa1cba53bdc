<%-- shows the emap JSP tags (WEB-INF/emap.tld): sys tag, bean caller, message and page meta;
     ?who= the name in the message, ?text= checked by a bean call, ?sysType= and ?app= override the sys tag type and message app,
     ?datas= the actions of the demo page x/p run for its meta --%>
<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="emap" uri="/emap-tags" %>
<%-- the message tag reads Spring's request context: give it the emap servlet's context, which a page JSP
     forwarded by that servlet (/sys/{app}/{path}/{page}.do) has already --%>
<% request.setAttribute(org.springframework.web.servlet.DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE,
		((org.springframework.web.servlet.FrameworkServlet) com.solrifen.emap.core.Tool.getEmapBase().getEmapServlet())
				.getWebApplicationContext()); %>
jsp=<emap:sysTag type="${empty param.sysType ? 'JSP_PATH' : param.sysType}" params="demo,index.jsp"/>
<emap:sysTag type="locateJSP" params="/a/b.jsp" var="rootJsp"/>
rootJsp=${rootJsp}
uri=<emap:beanCaller className="com.solrifen.emap.base.core.EmapContext" method="getRealRequestURI" printResult="true"/>
<emap:beanCaller className="com.solrifen.emap.base.util.StringUtil" method="isEmpty" params="${param.text}" var="textEmpty"/>
textEmpty=${textEmpty}
id=<emap:beanCaller className="com.solrifen.emap.base.util.IDUtil" method="generateStringId" printResult="true"/>
msg=<emap:message app="${empty param.app ? 'demo' : param.app}" code="demo.hello" arguments="${param.who}"/>
text=<emap:message code="tags.demo.none" text="no such message" htmlEscape="true"/>
meta=<emap:pageMeta/>
<%-- the page meta of the demo page x/p, which the emap servlet puts in the request as "page" for a page JSP --%>
<% request.setAttribute("demoPage", com.solrifen.emap.base.core.PageInfoTool.getPage("demo", "x", "p")); %>
demoMeta=<emap:pageMeta pageFlag="demoPage" datas="${param.datas}"/>
