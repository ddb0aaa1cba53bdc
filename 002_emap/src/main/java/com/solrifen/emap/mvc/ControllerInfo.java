/*
 * Holds the state for one intercepted controller call: the AppData, the AspectJ join point and the
 * CurrentInfo given at construction, plus a name/value store for extra data. The request URI, the
 * method's RequestMapping and the app are each computed on first use and cached in fields, so
 * later calls reuse them.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.RequestMapping;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.AttributeManager;

public class ControllerInfo
{
    private final AttributeManager attrs = new AttributeManager();
    private final AppData appData;
    private final ProceedingJoinPoint point;
    private final CurrentInfo currentInfo;
    private String reqURI;
    private RequestMapping mapping;
    private IEmapApp app;

    /**
     * Package-private, so instances are created only from within this package.
     */
    ControllerInfo(AppData appData, ProceedingJoinPoint point, CurrentInfo currentInfo)
    {
        this.appData = appData;
        this.point = point;
        this.currentInfo = currentInfo;
    }

    public String getURI()
    {
        if (this.reqURI == null)
        {
            // Computed from the request held in appData on the first call. A null result is not
            // cached, so the lookup then repeats on each call.
            this.reqURI = EmapContext.getRealRequestURI(this.appData.getHttpServletRequest());
        }
        return this.reqURI;
    }

    public void setData(String name, Object data)
    {
        this.attrs.setAttribute(name, data);
    }

    public Object getData(String name)
    {
        return this.attrs.getAttribute(name);
    }

    public String[] getDataNames()
    {
        return this.attrs.getAttributeNames();
    }

    public JoinPoint getJoinPoint()
    {
        return point;
    }

    public RequestMapping getMapping()
    {
        if (this.mapping == null)
        {
            Signature signature = this.point.getSignature();
            if (signature instanceof MethodSignature)
            {
                Method method = ((MethodSignature) signature).getMethod();
                // Spring's findAnnotation also searches meta-annotations and overridden superclass
                // or interface methods. If the signature is not a method signature or no mapping
                // is found, the field stays null and each call searches again.
                this.mapping = AnnotationUtils.findAnnotation(method, RequestMapping.class);
            }
        }
        return this.mapping;
    }

    public IEmapApp getApp()
    {
        if (this.app == null)
        {
            CurrentInfo info = CurrentInfo.getInfo();
            // Uses the thread's CurrentInfo, not the one given to the constructor, when it carries
            // an app; otherwise it uses AppManager.currentApp().
            this.app = info != null && info.getApp() != null ? info.getApp() : AppManager.currentApp();
        }
        return this.app;
    }

    public int getNestedCount()
    {
        // Read live from the CurrentInfo given at construction, not cached here.
        return this.currentInfo.nestedCount;
    }
}
