/*
 * Gathers the parts of one web service action while configuration is parsed: one method, custom
 * types, headers, endpoint, timeouts and the call model. initialize then turns them into type
 * descriptors and a DataGenerator. From these it builds a DaoServiceCaller or a WebServiceCaller,
 * and afterwards it sets the parse-time maps, header list and method to null. So every setter and
 * addType must run before initialize, and create only after it. create returns either the caller
 * or a copy of it for a requested result class, and these copies are cached per class.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.biz.ws.ptype.PrimitiveTypeManager;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.action.ActionGenerator;
import com.solrifen.emap.model2.action.IActionCreater;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import self.micromagic.cg.ClassKeyCache;
import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.converter.BooleanConverter;

/**
 * WebService创建器.
 */
public class WebServiceCreater implements IActionCreater {

   /**
    * Used only when setSolrifenESB receives the word config (in any letter case); otherwise the
    * given model name is used.
    */
   @Config(name = "emap.ws.solrifenESB",
         description = "统一为使用配置值的WS动作设置服务总线类型")
   private static String configSolrifenESB = "WESB";

   /**
    * When true, makeEndpoint uses the configured endpoint even in debug mode, instead of method
    * host plus path.
    */
   @Config(name = "emap.ws.usePublishURL",
         description = "是否在debug模式下WS动作也使用发布地址")
   private static boolean usePubURL;

   /**
    * 容器属性中标识WS客户端的名称.
    */
   public static final String CLIENT_FLAG = "emap_WS_client";

   private static final String CALL_MODEL_CONFIG = "config";

   /**
    * 调用模型.
    */
   private CallModel callModel;

   /**
    * WEBService服务地址.
    */
   private String endpoint;

   /**
    * 连接超时时间.
    */
   private Integer connectTimeout;

   /**
    * 访问超时时间.
    */
   private Integer socketTimeout;

   /**
    * 调用者.
    */
   private WebServiceCaller caller;

   /**
    * 调用的方法.
    */
   private WebServiceMethod method;

   /**
    * 自定义参数类型.
    */
   private Map<String, WebServiceType> types = new HashMap<String, WebServiceType>();

   /**
    * 命名空间和前缀的对应.
    */
   private Map<String, String> typeNamespaces = new HashMap<String, String>();

   /**
    * 文档头.
    */
   protected List<Header> headers = new ArrayList<Header>();

   /**
    * Created lazily inside create under synchronized(this); it maps each requested result class to
    * its copied caller.
    */
   private ClassKeyCache actionCache;

   static {
      // 绑定配置
      EmapTool.bindConfig();
   }

   // 目标命名空间, 可设置也可不设置
   public void setTargetNamespace(String targetNamespace) {
   }

   /**
    * initialize and makeEndpoint both read callModel, so this must be called before initialize.
    */
   public void setSolrifenESB(String model) {
      String realModel = CALL_MODEL_CONFIG.equalsIgnoreCase(model) ? configSolrifenESB : model;
      this.callModel = CallModel.getCallModel(realModel);
   }

   // 地址设置
   public void setEndpoint(String endpoint) {
      this.endpoint = endpoint;
   }

   // 连接超时时间
   public void setConnectTimeout(Integer connectTimeout) {
      this.connectTimeout = connectTimeout;
   }

   // 访问超时时间
   public void setSocketTimeout(Integer socketTimeout) {
      this.socketTimeout = socketTimeout;
   }

   // 调用方法设置, 只能设置一次
   public void setMethod(WebServiceMethod method) {
      // A second method definition throws instead of replacing the first.
      if (this.method != null) {
         throw new ParseException("Only one method can set use.");
      }
      this.method = method;
   }

   // 增加文档头
   public void addHeader(String name, String value) {
      this.headers.add(new Header(name, value));
   }

   // 设置类型
   public void addType(WebServiceType type) {
      String name = type.getName();
      String namespace = type.getNamespace();
      // Example: a type Addr in namespace urn:x is stored as urn:x>Addr; a type with an empty
      // namespace or the XML Schema namespace keeps its plain name. Params must refer to types by
      // this same key.
      if (!StringTool.isEmpty(namespace)
            && !"http://www.w3.org/2001/XMLSchema".equals(namespace)) {
         name = namespace.concat(">".concat(name));
      }
      // put runs before the check, so on a duplicate the new type has already replaced the old one
      // when the exception is thrown.
      if (this.types.put(name, type) != null) {
         throw new ParseException("Duplicated type name [" + type.getName() + "].");
      }
   }

   public void initialize(ActionGenerator generator) {
      if (this.method == null) {
         throw new ParseException("None method setted use in [" + generator.getName() + "].");
      }
      String namespace = this.method.namespace;
      if (!StringTool.isEmpty(namespace)) {
         // The map is still empty here, so the method namespace always gets prefix tn1; type
         // namespaces get tn2 and up as makeType meets them.
         getNamespacePrefix(namespace, typeNamespaces);
      }
      ITypeDesc rType = this.method.resultType == null ? null : this.getTypeDesc(this.method.resultType);
      // makeEndpoint reads this.method, which is why the method is cleared only at the very end.
      String realPath = this.makeEndpoint(generator);
      ComplexTypeDesc methodParam = this.makeType(this.method);
      DataGenerator dataG = new DataGenerator(this.method.getName(), namespace,
            this.headers, this.typeNamespaces, methodParam, this.callModel.needNamespace());
      // The DAO caller takes the same arguments but is also given the generator and the generated
      // params through initModel.
      if (DaoServiceCaller.isDaoService(generator, methodParam)) {
         DaoServiceCaller tmp = new DaoServiceCaller(
               this.method.soapAction, realPath,
               this.connectTimeout, this.socketTimeout, rType, dataG);
         tmp.initModel(generator, dataG.getParams());
         this.caller = tmp;
      } else {
         this.caller = new WebServiceCaller(
               this.method.soapAction, realPath,
               this.connectTimeout, this.socketTimeout, rType, dataG);
      }
      IEmapApp app = (IEmapApp) generator.getFactory().getFactoryContainer().getAttribute("_app");
      // JSON transfer is switched on only when the container has an _app attribute and VerifyTool
      // accepts this action name.
      this.caller.setTransJSON(app != null && VerifyTool.checkTransJSON(app, generator.getName()));
      // These parse-time structures are no longer needed once the caller is built. Afterwards
      // putHeader silently does nothing, because headers is null.
      this.types = null;
      this.typeNamespaces = null;
      this.headers = null;
      this.method = null;
   }

   /**
    * The order is: for the WESB call model, the host from initFromCer comes first. Next comes the
    * configured endpoint, used when it is non-empty and either usePubURL is set or debug mode is
    * off. Last comes method host plus path.
    */
   private String makeEndpoint(ActionGenerator generator) {
      IEmapApp app = (IEmapApp) generator.getFactory().getFactoryContainer().getAttribute("_app");
      if (this.callModel.isWESB()) {
         String cerPath = this.initFromCer(generator, app);
         if (!StringTool.isEmpty(cerPath)) {
            return cerPath;
         }
      }
      String path;
      if ((usePubURL || !EmapContext.isDebug()) && (!StringTool.isEmpty(this.endpoint))) {
         String tmpPath = this.endpoint;
         if (app != null) {
            tmpPath = app.getConfig().resolveDynamicPropnames(tmpPath);
         }
         // With a trailing slash the method path is appended without its leading slash; an
         // endpoint E/ and path /Get give E/Get.
         if (tmpPath.endsWith("/")) {
            path = tmpPath.concat(StringTool.removeBegin(this.method.path, "/"));
         } else {
            int i = tmpPath.lastIndexOf('/');
            if (i > 1 && tmpPath.charAt(i - 1) == '/' && tmpPath.charAt(i - 2) == ':') {
               path = tmpPath.concat(this.method.path);
            } else {
               path = tmpPath;
            }
         }
      } else {
         // setHost strips a trailing slash and setPath adds a leading one, so this join has
         // exactly one slash between them.
         path = this.method.host.concat(this.method.path);
      }
      return path;
   }

   /**
    * Returns null when no host is found, which makes makeEndpoint fall back to the configured
    * endpoint or host.
    */
   private String initFromCer(ActionGenerator generator, IEmapApp baseApp) {
      FactoryContainer container = generator.getFactory().getFactoryContainer();
      Object client = container.getAttribute(CLIENT_FLAG);
      String host = null;
      // A missing flag, or one that converts to false, means a normal app container. In that case
      // host and service map come from the app properties, and only an AppContainer supplies them.
      if (client == null || !BooleanConverter.toBoolean(client)) {
         if (baseApp != null && baseApp instanceof AppContainer) {
            AppContainer app = (AppContainer) baseApp;
            host = (String) app.getAppProperty("appInfo.API_HOST");
            @SuppressWarnings("unchecked")
            Map<?, ?> serviceMap = (Map<?, ?>) app.getAppProperty("appInfo.serviceMap");
            if (serviceMap != null) {
               String serviceId = (String) serviceMap.get(this.method.path);
               // The three auth headers are added only when the method path maps to a service id;
               // otherwise just the host is used.
               if (!StringTool.isEmpty(serviceId)) {
                  this.putHeader("serviceId", serviceId);
                  this.putHeader("appId", (String) app.getAppProperty("appInfo.id"));
                  this.putHeader("accessToken", (String) app.getAppProperty("appInfo.token"));
               }
            }
         }
      } else {
         // Client containers read their settings from app_info.xml on the classpath. Any failure
         // while reading it is rethrown wrapped by ExceptionWrapper.
         ConfigResource res = ContainerManager.createResource("cp:/".concat("app_info.xml"), container);
         try {
            Map<String, ?> configMap = WebServiceAgent.getCerConfig(res);
            host = (String) configMap.get("appInfo.API_HOST");
            @SuppressWarnings("unchecked")
            Map<?, ?> serviceMap = (Map<?, ?>) configMap.get("appInfo.serviceMap");
            String serviceId = (String) serviceMap.get(this.method.path);
            if (!StringTool.isEmpty(serviceId)) {
               this.putHeader("appId", (String) configMap.get("appInfo.id"));
               this.putHeader("serviceId", serviceId);
               this.putHeader("accessToken", (String) configMap.get("appInfo.token"));
            }
         } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
         }
      }
      return StringTool.isEmpty(host) ? null : host.concat(this.method.path);
   }

   /**
    * Replacing the value of an existing header keeps names unique, so a header configured by hand
    * is overwritten by the service map values.
    */
   private void putHeader(String name, String value) {
      Header tmp = this.findHeader(name);
      if (tmp != null) {
         tmp.setValue(value);
      } else if (this.headers != null) {
         this.headers.add(new Header(name, value));
      }
   }

   private Header findHeader(String name) {
      if (this.headers == null) {
         return null;
      }
      for (Header h : this.headers) {
         if (name.equals(h.getName())) {
            return h;
         }
      }
      return null;
   }

   /**
    * Array forms are checked first, then primitive types through PrimitiveTypeManager, then custom
    * types by their addType key. Nested custom types are resolved by calling makeType.
    */
   private ITypeDesc getTypeDesc(Param param) {
      ITypeDesc result = this.checkArray(param);
      if (result == null) {
         if (param.isPrimitive()) {
            result = PrimitiveTypeManager.getType(param.getType());
         } else {
            WebServiceType type = this.types.get(param.getType());
            if (type == null) {
               throw new ParseException("Unsupported type [" + param.getType() + "].");
            }
            result = this.makeType(type);
         }
      }
      return result;
   }

   /**
    * There are two array cases. In the first, the param itself has dimensions. In the second, the
    * param's type is a wrapper with exactly one unnamed param that has dimensions, and the
    * wrapper's type name becomes the array type name. For example, dimensions [][] give arrayLevel
    * 4/2 = 2. Returns null when neither case applies.
    */
   private ITypeDesc checkArray(Param param) {
      String dimensions = param.getDimensions();
      Param tmpParam = null;
      String arrayTypeName = null;
      if (!StringTool.isEmpty(dimensions)) {
         tmpParam = param;
      } else {
         WebServiceType type = this.types.get(param.getType());
         if (type != null && type.params.size() == 1) {
            Param tmp = type.params.get(0);
            dimensions = tmp.getDimensions();
            if (StringTool.isEmpty(tmp.getName()) && !StringTool.isEmpty(dimensions)) {
               tmpParam = tmp;
               arrayTypeName = param.getType();
            }
         }
      }
      if (tmpParam != null) {
         int arrayLevel = dimensions.length() / 2;
         ITypeDesc base;
         if (tmpParam.isPrimitive()) {
            base = PrimitiveTypeManager.getType(tmpParam.getType());
         } else {
            base = this.makeType(this.types.get(tmpParam.getType()));
         }
         if (tmpParam.isCollection()) {
            // For a collection param this overrides any wrapper name with the fixed name []
            // wrapped.
            arrayTypeName = "[".concat("] wrapped");
         }
         return new ArrayTypeDesc(base, arrayLevel, arrayTypeName);
      }
      return null;
   }

   /**
    * Fields keep the declared order of the params, and their names lose any namespace> prefix.
    * Method types get no typeDef; other types with a namespace get prefix:name, for example
    * tn2:Addr.
    */
   private ComplexTypeDesc makeType(WebServiceType type) {
      int count = type.params.size();
      FieldDesc[] fields = new FieldDesc[count];
      Iterator<Param> itr = type.params.iterator();
      for (int i = 0; i < count; i++) {
         Param param = itr.next();
         fields[i] = new FieldDesc(transParamName(param.getName()), this.getTypeDesc(param), param.isRequired());
      }
      String typeDef = null;
      if (!(type instanceof WebServiceMethod)) {
         // 不是WebServiceMethod类型时才生成带前缀的类型定义
         String namespace = type.getNamespace();
         if (!StringTool.isEmpty(namespace)) {
            String prefix = getNamespacePrefix(namespace, this.typeNamespaces);
            typeDef = prefix.concat(":").concat(type.getName());
         }
      }
      return new ComplexTypeDesc(type.getName(), typeDef, fields);
   }

   /**
    * Prefixes are numbered by map size: an empty map gives tn1 and the next new namespace tn2,
    * while a namespace seen before returns its stored prefix.
    */
   static String getNamespacePrefix(String namespace, Map<String, String> map) {
      String prefix = map.get(namespace);
      if (prefix == null) {
         prefix = "tn" + (map.size() + 1);
         map.put(namespace, prefix);
      }
      return prefix;
   }

   /**
    * urn:x>Addr becomes Addr; a name without > is returned unchanged.
    */
   private static String transParamName(String name) {
      int index = name.lastIndexOf('>');
      return (index == -1) ? name : name.substring(index + 1);
   }

   /**
    * The caller is bound to the container on every call. The caller itself is returned when no
    * class or Object is asked for, when there is no return type, or when the return type's Java
    * type already equals the requested class.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> IEmapAction<T> create(ActionContainer container, Class<?> type) {
      this.caller.initActionContainer(container);
      if (type == null || type == Object.class) {
         return (IEmapAction<T>) this.caller;
      }
      ITypeDesc returnType = this.caller.getReturnType();
      if (returnType == null || (Class<?>) returnType.getJavaType() == type) {
         // 如果返回类型为空, 或者已经是这个类型, 则直接返回
         return (IEmapAction<T>) this.caller;
      }
      IEmapAction action;
      // The lock ensures only one copy of the caller is made and cached for each requested class,
      // even when create runs from several threads.
      synchronized (this) {
         if (this.actionCache == null) {
            this.actionCache = ClassKeyCache.getInstance();
         }
         action = (IEmapAction) this.actionCache.getProperty(type);
         if (action == null) {
            action = (IEmapAction) this.caller.copy(type);
            this.actionCache.setProperty(type, action);
         }
      }
      return action;
   }

   /**
    * A null name returns the parent itself, so the content is written straight into the parent
    * element; a non-null namespace makes a qualified element.
    */
   public static Element createElement(Element parent, String name, Namespace namespace) {
      if (name != null) {
         return namespace != null ? parent.addElement(new QName(name, namespace))
               : parent.addElement(name);
      } else {
         return parent;
      }
   }

}
