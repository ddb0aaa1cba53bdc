/*
 * Calls a remote service with an HTTP POST. The request is either a SOAP document or, when
 * transJSON is set, a JSON body whose function name is sent in a header. execute turns a map,
 * DaoParam, bean or null into a parameter map and passes it to invoke. invoke sends the request,
 * logs the exchange and hands the response text to parseResult, which detects faults and decodes
 * the return value through resultType. convertResult then adapts that value to the type chosen
 * through copy. initActionContainer must set the container before getId is called, or before
 * execute runs with logging on.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.common.TypeConverter;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.InvokeInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.biz.ssl.SecureUtil;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.ActionContainer;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.logging.TimeLogger;
import self.micromagic.util.ref.ObjectRef;

public class WebServiceCaller implements IEmapAction<Object> {

	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * 指定调用哪个JSON接口的名称.
	 */
	public static final String JSON_FUNC_NAME = "ws_function";

	/**
	 * 请求头里的Accept-Encoding字段
	 */
	public static final String ACCEPT_ENCODING_FLAG = "Accept-Encoding";

	private static final ContentType WS_CONTENT_TYPE = ContentType.create(
			"text/xml", DEFAULT_CHARSET);
	private static final ContentType WS_JSON_CONTENT_TYPE = ContentType
			.create("application/json");

	private static final String SOAP_ACCEPT = "application/soap+xml, application/dime, multipart/related, text/*";

	/**
	 * Turns each row of a List result into a Map when a QueryResult is wanted.
	 */
	protected static final TypeConverter MAP_CONVERTER = new TypeConverter(
			Map.class, false);

	public static final String XS_PREFIX = "xsd:";
	public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XS_URI = "http://www.w3.org/2001/XMLSchema";
	public static final String SOAPENC_URI = "http://schemas.xmlsoap.org/soap/encoding/";

	/**
	 * Shared qualified names for the xsi:type and xsi:nil attributes of the XML Schema instance
	 * namespace.
	 */
	public static final QName XSI_TYPE = new QName("type", new Namespace("xsi",
			XSI_URI));

	public static final QName XSI_NIL = new QName("nil", new Namespace("xsi",
			XSI_URI));

	/**
	 * 无效的webservice响应数据.
	 */
	private static final String EC_WRONG_DOC = "#E2140100055";

	/**
	 * 上级模型容器.
	 */
	private ActionContainer container;

	/**
	 * Builds the request body, either an XML document or a JSON string. It also supplies the JSON
	 * function name and records errors in the response.
	 */
	private final DataGenerator dataGenerator;

	private final String endpoint;

	/**
	 * Timeouts in milliseconds, as RequestConfig expects them; null keeps the client's default.
	 */
	private final Integer connectTimeout;

	private final Integer socketTimeout;

	/**
	 * Always stored wrapped in double quotes, ready to use as the SOAPAction header value.
	 */
	private final String soapAction;

	private final ITypeDesc resultType;

	/**
	 * Switches both the request and the response parsing from SOAP to JSON.
	 */
	private boolean transJSON;

	/**
	 * Null on instances built by the public constructor, so their results are returned
	 * unconverted. Only the copying constructor sets it.
	 */
	protected TypeConverter typeConverter;

	public WebServiceCaller(String soapAction, String endpoint,
			Integer connectTimeout, Integer socketTimeout, ITypeDesc resultType,
			DataGenerator dataGenerator) {
		// Example: getUser is stored as "getUser" with the quote characters included, and a null
		// or empty action becomes two quote characters only.
		if (StringTool.isEmpty(soapAction)) {
			soapAction = "\"\"";
		} else {
			soapAction = "\"" + soapAction + "\"";
		}
		this.soapAction = soapAction;
		this.resultType = resultType;

		this.endpoint = parseEndpoint(endpoint);
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
		this.dataGenerator = dataGenerator;
	}

	/**
	 * Shares every setting of base, including its container and transJSON flag, and adds a
	 * converter to the requested type. The converter's second argument is false only for
	 * QueryResult.
	 */
	protected WebServiceCaller(WebServiceCaller base, Class<?> type) {
		this.container = base.container;
		this.dataGenerator = base.dataGenerator;
		this.soapAction = base.soapAction;
		this.resultType = base.resultType;
		this.endpoint = base.endpoint;
		this.connectTimeout = base.connectTimeout;
		this.socketTimeout = base.socketTimeout;
		this.transJSON = base.transJSON;
		this.typeConverter = new TypeConverter(type, type != QueryResult.class);
	}

	/**
	 * Trims the address and removes a trailing "?wsdl" or "?WSDL" (five characters), so
	 * "host/svc?wsdl" becomes "host/svc". Other casings are kept.
	 */
	private static String parseEndpoint(String endpoint) {
		String tmp = endpoint.trim();
		if (tmp.endsWith("?wsdl") || tmp.endsWith("?WSDL")) {
			return tmp.substring(0, tmp.length() - 5);
		}
		return tmp;
	}

	/**
	 * Returns a new caller whose results are converted to type; this instance is left unchanged.
	 */
	public Object copy(Class<?> type) {
		return new WebServiceCaller(this, type);
	}

	public void setTransJSON(boolean transJSON) {
		this.transJSON = transJSON;
	}

	@Override
	public Object execute(Object... params) {
		Object result = null;
		Object obj = null;
		// Only the first argument is used, and any others are ignored.
		if (params.length > 0) {
			obj = params[0];
		}
		AppData appData = AppData.getCurrentData();
		Element logNode = null;
		Throwable error = null;
		// 如果需要记录日志, 就创建数据记录的节点
		if (appData.getLogType() > 0) {
			logNode = appData.beginNode("webservice", this.container.getName(),
					null);
			logNode.addAttribute("endpoint", this.endpoint);
		}

		// Time is measured only when a log node exists, which is also the only case in which
		// finally reads it.
		TimeLogger timeLogger = (logNode == null ? null : new TimeLogger());
		try {
			// A null argument is sent as an empty parameter map.
			if (obj == null) {
				Map<String, ?> tmp = Collections.emptyMap();
				result = invoke(transMapParam(tmp, appData), appData);
			} else if (obj instanceof Map) {
				Map<String, ?> tmp = (Map<String, ?>) obj;
				result = invoke(transMapParam(tmp, appData), appData);
			} else if (obj instanceof DaoParam) {
				result = invoke(transDaoParam((DaoParam) obj, appData), appData);
			} else if (BeanTool.checkBean(obj.getClass())) {
				// Any other object is accepted when BeanTool treats its class as a bean, and its
				// properties become the parameter map.
				Map<String, ?> tmp = BeanTool.getBeanMap(obj);
				result = invoke(transMapParam(tmp, appData), appData);
			} else {
				throw new IllegalArgumentException("Wrong parameter type ["
						+ obj.getClass() + "].");
			}
		} catch (RuntimeException ex) {
			// The unwrapped cause is recorded on the log node, while the original exception is
			// rethrown.
			error = ExceptionWrapper.unwrapException(ex);
			throw ex;
		} catch (IOException ex) {
			error = ex;
			// The checked IOException is wrapped, so execute throws only unchecked exceptions.
			throw new ExceptionWrapper(ex);
		} finally {
			// Closes the log node on both success and failure, with the elapsed time and any
			// error.
			if (logNode != null) {
				logNode.addAttribute("usedTime",
						timeLogger.formatPassTime(false));
				appData.endNode(logNode, error, null);
			}
		}
		// Conversion runs after the log node is closed, so its failures are not recorded there.
		return this.convertResult(result);
	}

	/**
	 * Extension point for subclasses; by default it returns the DaoParam's own parameter map.
	 */
	protected Map<String, Object> transDaoParam(DaoParam daoParam,
			AppData appData) {
		return daoParam.getParams(false);
	}

	/**
	 * Extension point for subclasses; by default it passes the same map through with only a cast.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> transMapParam(Map<String, ?> param,
			AppData appData) {
		return (Map<String, Object>) param;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object convertResult(Object result) {
		TypeConverter tc = this.typeConverter;
		if (tc == null) {
			return result;
		}
		Class<?> wantedType = tc.getWantedType();
		// Example: a List of two beans, with QueryResult wanted, gives a QueryResult holding two
		// Maps, one per bean.
		if (wantedType == QueryResult.class && result instanceof List) {
			// 如果需要的类型是QueryResult, 那么要先创建QueryResult.
			QueryResult tmp = new QueryResult(Map.class);
			for (Object obj : (List) result) {
				tmp.add((Map) MAP_CONVERTER.convertValue(obj));
			}
			return tmp;
		}
		return tc.convertValue(result);
	}

	/**
	 * 执行此webService，并返回执行结果.
	 */
	public Object invoke(Map<String, ?> param, AppData appData)
			throws IOException {
		HttpResponse resp = null;
		HttpClient client = null;
		Object input = null;
		// Holds the raw response text. For SOAP, parseResult0 later replaces it with the parsed
		// root element, so the log entry written in finally holds the furthest stage that was
		// reached.
		ObjectRef result = new ObjectRef();
		TimeLogger timeLogger = new TimeLogger();
		Exception error = null;
		try {
			String logSeriesId = EnvironmentInfo.currentLogSeriesId(appData);
			// A new client is built for every call and is closed in finally.
			client = createHttpClient();
			HttpPost post = new HttpPost(this.endpoint);
			this.initPostConfig(post);
			post.addHeader("Cache-Control", "no-cache");
			post.addHeader("Pragma", "no-cache");
			// soapAction用于标识要调用的接口
			post.addHeader("SOAPAction", this.soapAction);
			post.addHeader("Accept", SOAP_ACCEPT);
			post.addHeader("solrifenLogSeriesId", logSeriesId);
			SecureUtil.setRequestCookie(post, appData, null);
			// In JSON mode the function name is sent in the ws_function header and the body is the
			// generator's JSON string. input stays null, so no request document is logged.
			if (this.transJSON) {
				post.addHeader(JSON_FUNC_NAME,
						this.dataGenerator.getFunctionName());
				// 这里标识使用ajax访问.
				post.addHeader("x-requested-with", "XMLHttpRequest");

				String str = this.dataGenerator.createJSON(param, appData);
				byte[] sendBuf = str.getBytes(DEFAULT_CHARSET);
				ByteArrayEntity entity = new ByteArrayEntity(sendBuf,
						WS_JSON_CONTENT_TYPE);
				post.setEntity(entity);
			} else {
				Document doc = this.dataGenerator.createDocData(param, appData);
				// The root element is kept as input for the invocation log.
				input = doc.getRootElement();
				doc.setXMLEncoding(DEFAULT_CHARSET);
				byte[] sendBuf = doc.asXML().getBytes(DEFAULT_CHARSET);
				ByteArrayEntity entity = new ByteArrayEntity(sendBuf,
						WS_CONTENT_TYPE);
				post.setEntity(entity);
			}
			// The response text is stored before parsing, so a parse failure still leaves it
			// available for the log.
			resp = client.execute(post);
			result.setObject(EntityUtils.toString(resp.getEntity(),
					DEFAULT_CHARSET));
			return parseResult(result, appData);
		} catch (IOException ex) {
			error = ex;
			// 这里不进行异常封装.
			throw ex;
		} catch (RuntimeException ex) {
			error = ex;
			throw ex;
		} catch (Exception ex) {
			error = ex;
			// Other checked exceptions are wrapped, while IOException and runtime exceptions pass
			// through unchanged.
			throw new ExceptionWrapper(ex);
		} finally {
			// The response and the client are closed only when their runtime types implement
			// Closeable.
			if (resp instanceof Closeable) {
				((Closeable) resp).close();
			}
			if (client instanceof Closeable) {
				((Closeable) client).close();
			}
			// Every call, successful or not, hands LoggerTask its input, output, error and elapsed
			// time.
			InvokeInfo invokeInfo = new InvokeInfo(input, result.getObject(),
					this, error);
			LoggerTask.addWebServiceLogger(invokeInfo, endpoint,
					timeLogger.formatPassTime(false),
					EnvironmentInfo.create(appData));
		}
	}

	private Object parseResult(ObjectRef result, AppData appData) {
		// Without a result type, the response is neither parsed nor added to the log node, and
		// null is returned.
		if (this.resultType == null) {
			return null;
		}
		Document doc = null;
		Map<?, ?> map = null;
		Exception error = null;
		try {
			if (this.transJSON) {
				map = (Map<?, ?>) JSONUtil.parse2Obj((String) result
						.getObject());
			} else {
				SAXReader reader = new SAXReader();
				// 响应数据不允许DOCTYPE声明, 避免外部实体注入
				reader.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
				doc = reader.read(new StringReader((String) result.getObject()));
			}
		} catch (Exception ex) {
			this.dataGenerator.logError(EC_WRONG_DOC
					+ " Invalid webservice response [" + result + "].");
			error = ex;
		}
		// When logging is on, the output node gets a copy of the parsed root. It gets the raw text
		// instead in JSON mode or when the document failed to parse.
		if (appData.getLogType() > 0) {
			Element tmpNode = appData.getCurrentNode();
			if (tmpNode != null) {
				if (doc == null) {
					tmpNode.addElement("output").setText(
							(String) result.getObject());
				} else {
					tmpNode.addElement("output").add(
							doc.getRootElement().createCopy());
				}
			}
		}
		// The error is raised only after logging, so the output node still receives the unparsed
		// text.
		if (error != null) {
			throw ExceptionWrapper.wrapException(error);
		}
		return this.transJSON ? this.parseResult0(map, result)
				: this.parseResult0(doc.getRootElement(), result);
	}

	/**
	 * Walks the envelope by first children: the first child is taken as the body, the body's first
	 * child is either a Fault or the response wrapper, and the wrapper's first child is the return
	 * value.
	 */
	private Object parseResult0(Element root, ObjectRef result) {
		result.setObject(root);
		Element body = root.elementIterator().next();
		Element tmpNode = body.elementIterator().next();
		if ("Fault".equals(tmpNode.getName())) {
			throw new WebServiceFault(tmpNode);
		}
		Element returnValue = tmpNode.elementIterator().next();
		// parseFrom receives a null environment here.
		return this.resultType.parseFrom(returnValue, null);
	}

	private Object parseResult0(Map<?, ?> map, ObjectRef result) {
		Object obj = null;
		// The call succeeds only when code is the string "0" or the integer 0. Any other value,
		// including a missing code, raises a fault that carries the whole map.
		Object code = map.get("code");
		if (!"0".equals(code) && !Utility.INTEGER_0.equals(code)) {
			throw new WebServiceFault(map);
		}
		// The value is read from datas under the function name; a missing datas map gives null.
		Map<?, ?> datas = ((Map<?, ?>) map.get("datas"));
		if (datas != null) {
			obj = this.resultType.parseFromJSON(datas.get(this.dataGenerator
					.getFunctionName()));
		}
		return obj;
	}

	private void initPostConfig(HttpPost post) {
		// Leaves the request config untouched when neither timeout is set. Otherwise it copies any
		// existing config and overrides only the timeouts that were given.
		if (this.connectTimeout == null && this.socketTimeout == null) {
			return;
		}
		RequestConfig reqConfig = post.getConfig();
		RequestConfig.Builder custom;
		if (reqConfig == null) {
			custom = RequestConfig.custom();
		} else {
			custom = RequestConfig.copy(reqConfig);
		}
		if (this.connectTimeout != null) {
			custom.setConnectTimeout(this.connectTimeout);
		}
		if (this.socketTimeout != null) {
			custom.setSocketTimeout(this.socketTimeout);
		}
		post.setConfig(custom.build());
	}

	private static HttpClient createHttpClient() {
		return SecureUtil.getSecureHttpClientBuilder().build();
	}

	public ActionContainer getActionContainer() {
		return this.container;
	}

	@Override
	public String getId() {
		return this.container.getName();
	}

	@Override
	public IEmapModel getModel() {
		// No model is attached to a web service call.
		return null;
	}

	@Override
	public boolean hasPermission() {
		// webservice不验证权限.
		return false;
	}

	ITypeDesc getReturnType() {
		return this.resultType;
	}

	void initActionContainer(ActionContainer container) {
		// The first container set is kept and later calls are ignored. Copies share the container
		// of their base.
		if (this.container == null) {
			this.container = container;
		}
	}
}
