/*
 * Builds the request body for one web-service function from a parameter map, either as a JSON
 * string or as a SOAP envelope document, using the function's ComplexTypeDesc. The envelope starts
 * from the "empty_template" text, loaded once from ws.res when the class loads. Headers, a body
 * holding the function element and the type namespace declarations are added to it before the
 * parameters are written in. When the AppData log type is above zero, both builders copy the input
 * under the current log node.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.JSONUtil;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.ResManager;
import self.micromagic.util.StringTool;

/**
 * 生成WebService调用请求数据的工具类.
 *
 */
class DataGenerator {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	static final String SOAPENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	static final String ACTOR_VALUE = "http://schemas.xmlsoap.org/soap/actor/next";

	static final QName SOAPENV_HEADER = new QName("Header",
			new Namespace("soapenv", SOAPENV_URI));

	static final QName SOAPENV_BODY = new QName("Body",
			new Namespace("soapenv", SOAPENV_URI));

	static final QName SOAPENV_ACTOR = new QName("actor",
			new Namespace("soapenv", SOAPENV_URI));

	static final QName SOAPENV_MU = new QName("mustUnderstand",
			new Namespace("soapenv", SOAPENV_URI));

	/**
	 * 表示空XML模版的字串.
	 */
	private static final String EMPTY_TEMPLATE;

	static {
		// If the resource fails to load, the error is only logged and the class still loads with a
		// null template.
		String tmp = null;
		try {
			ResManager res = new ResManager();
			res.load(DataGenerator.class.getResourceAsStream("ws.res"));
			tmp = res.getRes("empty_template");
		} catch (Exception ex) {
			LOG.error("Error in init ws res.", ex);
		}
		EMPTY_TEMPLATE = tmp;
	}


	private final List<Header> headers;

	/**
	 * 调用的函数名.
	 */
	private final String functionName;

	/**
	 * 函数调用的命名空间.
	 */
	private final String namespace;

	/**
	 * 类型的命名空间.
	 */
	private final Map<String, String> typeNamespaces;

	/**
	 * 函数调用的参数.
	 */
	private final ComplexTypeDesc params;

	/**
	 * 参数是否需要命名空间.
	 */
	private final boolean paramNeedNamespace;


	/**
	 * 六参数的构造函数.
	 *
	 * @param functionName       函数名
	 * @param namespace          函数的命名空间
	 * @param headers            SOAP的头信息
	 * @param typeNamespaces     类型的命名空间
	 * @param params             函数调用的参数
	 * @param paramNeedNamespace 参数是否需要命名空间
	 */
	DataGenerator(String functionName, String namespace, List<Header> headers,
				  Map<String, String> typeNamespaces, ComplexTypeDesc params, boolean paramNeedNamespace) {
		// Null or empty headers are stored as null, so createDocData adds no Header element.
		this.headers = ((headers != null) && !headers.isEmpty() ? headers : null);
		this.functionName = functionName;
		this.namespace = namespace;
		// typeNamespaces must be non-null; an empty map is stored as null, so no namespace
		// declarations are added.
		this.typeNamespaces = (typeNamespaces.isEmpty() ? null : typeNamespaces);
		this.params = params;
		this.paramNeedNamespace = paramNeedNamespace;
	}

	public String getFunctionName() {
		return this.functionName;
	}

	public ComplexTypeDesc getParams() {
		return params;
	}

	/**
	 * 创建用于JSON调用的输入参数.
	 *
	 * @param param 调用时的参数名对应值的Map
	 * @return 表示输入参数的JSON字符串
	 * @param appData
	 */
	public String createJSON(Map<String, ?> param, AppData appData) {
		Object tmp = this.params.convertToJSON(param);
		// A null conversion gives an empty string, not "null".
		String str = (tmp == null ? "" : JSONUtil.toString(tmp));
		if (appData.getLogType() > 0) {
			Element tmpNode = appData.getCurrentNode();
			if (tmpNode != null) {
				tmpNode.addElement("input").setText(str);
			}
		}
		return str;
	}

	/**
	 * 创建用于XML调用的输入参数.
	 *
	 * @param param 调用时的参数名对应值的Map
	 * @return 表示输入参数的Document
	 * @param appData
	 */
	public Document createDocData(Map<String, ?> param, AppData appData) {
		Document docData;
		try {
			SAXReader reader = new SAXReader();
			// Each call parses a fresh copy of the template, so the returned documents never share
			// nodes.
			docData = reader.read(new StringReader(EMPTY_TEMPLATE));
		} catch (DocumentException ex) {
			throw new ExceptionWrapper(ex);
		}

		if (this.headers != null) {
			Element header = docData.getRootElement().addElement(SOAPENV_HEADER);
			for (Header h : this.headers) {
				Element tmp = header.addElement(h.getName());
				// Every header is marked for the next actor with mustUnderstand set to "0".
				tmp.addAttribute(SOAPENV_ACTOR, ACTOR_VALUE).addAttribute(SOAPENV_MU, "0");
				tmp.setText(h.getValue());
			}
		}
		Element body = docData.getRootElement().addElement(SOAPENV_BODY);
		Element func;
		Namespace wsNameSpace = null;
		// Without a namespace the function element is unqualified. Otherwise it takes the prefix
		// chosen by WebServiceCreater, and the parameters use that namespace only when
		// paramNeedNamespace is true.
		if (StringTool.isEmpty(this.namespace)) {
			func = body.addElement(this.functionName);
		} else {
			String prefix = WebServiceCreater.getNamespacePrefix(this.namespace, this.typeNamespaces);
			wsNameSpace = new Namespace(prefix, this.namespace);
			QName qname = new QName(this.functionName, wsNameSpace);
			func = body.addElement(qname);
			if (!this.paramNeedNamespace) {
				wsNameSpace = null;
			}
		}
		if (this.typeNamespaces != null) {
			for (Map.Entry<String, String> e : this.typeNamespaces.entrySet()) {
				// The map holds namespace URI to prefix, so the value is the prefix and the key is
				// the URI.
				func.addNamespace(e.getValue() /* prefix */, e.getKey() /* namespace */);
			}
		}
		// The parameter values are written under the function element through the type
		// description.
		this.params.convertTo(param, func, null, wsNameSpace);

		if (appData.getLogType() > 0) {
			Element tmpNode = appData.getCurrentNode();
			if (tmpNode != null) {
				// The log gets a copy of the envelope root, not the root itself.
				tmpNode.addElement("input").add(docData.getRootElement().createCopy());
			}
		}
		return docData;
	}

	public void logError(String msg) {
		LOG.error(msg);
	}

}
