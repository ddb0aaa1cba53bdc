/*
 * Wraps an incoming servlet request and prepares it for the framework. init resolves the real path
 * and the current app. For ".do" paths it also fills the AppData parameter, request-attribute and
 * session-attribute maps, sets up environment and log data, and may swap in a multipart request.
 * Read getRequest only after init, because init can replace the wrapped request.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.TimeItem;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartResolver;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringTool;
import self.micromagic.util.container.RequestParameterMap;
import self.micromagic.util.container.ValueContainerMap;

class RequestInfo {

   private HttpServletRequest request;
   private final MultipartResolver multipartResolver;
   /**
    * Decided once in the constructor. It selects where parameters are read from, and a
    * form-encoded request is never resolved as multipart.
    */
   private final boolean formEncoded;
   private boolean pageExt;
   private CurrentInfo currentInfo;
   private String path;

   public RequestInfo(HttpServletRequest req, MultipartResolver multipartResolver) {
      this.request = req;
      this.formEncoded = EmapFilter.isFormEncoded(this.request);
      this.multipartResolver = multipartResolver;
   }

   public void init(AppData appData) throws IOException {
      // A non-null path means init already ran, so repeated calls do nothing.
      if (this.path != null) {
         return;
      }
      this.path = EmapContext.getRealRequestURI(this.request);
      this.currentInfo = EmapFilter.initCurrentInfo(this.request, this.path);

      if (this.path.endsWith(".do")) {
         this.pageExt = true;
         this.initAppDataMap(appData);
         // The AppData maps are filled before this check, so a .do request with no matching app
         // still has its parameters and attributes.
         if (currentInfo == null || currentInfo.getApp() == null) {
            return;
         }
         IEmapApp app = this.currentInfo.getApp();
         EnvironmentInfo.initEnvData(appData, app, null);
         TimeItem.setExtLogInfo(appData, this.request.getScheme(), app.getName());
         if (app.isValid()) {
            this.initRequest(appData, this.request, app);
         }
      }
   }

   private void initAppDataMap(AppData appData) throws IOException {
      RequestParameterMap param;
      // A form-encoded request uses the servlet parameters. Otherwise only the query string is
      // parsed, with the request's character encoding, which leaves the body for a later multipart
      // resolve.
      if (this.formEncoded) {
         param = RequestParameterMap.create(this.request, false);
      } else {
         Map map = EmapFilter.parseQueryString(this.request.getQueryString(), this.request.getCharacterEncoding());
         param = RequestParameterMap.create(map, false);
      }
      param.setParseValue(true);
      appData.maps[0] = param;
      appData.maps[1] = ValueContainerMap.createRequestAttributeMap(this.request);
      appData.maps[2] = ValueContainerMap.createSessionAttributeMap(this.request);
   }

   private void initRequest(AppData appData, HttpServletRequest req, IEmapApp app) {
      // The original URI is always saved as an attribute; the query string is saved only when it
      // is non-empty.
      req.setAttribute("_emap.requestURI", req.getRequestURI());
      String queryString = req.getQueryString();
      if (!StringTool.isEmpty(queryString)) {
         req.setAttribute("_emap.queryString", queryString);
      }
      if (!this.formEncoded && app.needCheckMultipart() && EmapFilter.isMultipart(req)) {
         // The resolved request replaces both AppData slot 0 and this.request, so later callers
         // see the multipart version.
         HttpServletRequest newReq = this.multipartResolver.resolveMultipart(req);
         appData.objs[0] = newReq;
         this.request = newReq;
      }
   }

   public HttpServletRequest getRequest() {
      return this.request;
   }

   public String getPath() {
      return this.path;
   }

   public IEmapApp getApp() {
      return this.currentInfo == null ? null : this.currentInfo.getApp();
   }

   public CurrentInfo getInfo() {
      return this.currentInfo;
   }

   public boolean isPageExt() {
      return this.pageExt;
   }

   public boolean isFormEncoded() {
      return this.formEncoded;
   }
}
