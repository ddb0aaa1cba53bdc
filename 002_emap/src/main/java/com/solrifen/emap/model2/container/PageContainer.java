/*
 * Loads one page's factory container from its config resource and exposes the page as the
 * container's main object. The page id comes from createPageId, which strips the first matching
 * web root from the config path. It also checks that the page file sits in a directory with the
 * same name. Loading passes the container itself and a model finder as attributes, and all
 * instances share one digester built from page_rules.res.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.Digester;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.util.StringTool;

/**
 * 一个页面的容器类.
 */
public class PageContainer extends BaseContainer {

    /** 页面容器的元素类型. */
    public static final String TYPE = "page";
    private static Digester digester = createDigester("page_rules.res");

    public PageContainer(IEmapApp app, String[] webs, ConfigResource res, FactoryContainer shareContainer) {
        super(res, app, createPageId(webs, res, app), shareContainer);
    }

    public String getMainObjName() {
        // The resource name must contain a dot; the part before the last one, e.g. user for
        // user.xml, is the main object name.
        String tmp = this.res.getName();
        int index = tmp.lastIndexOf('.');
        return tmp.substring(0, index);
    }

    public IEmapPage getPage() {
        return (IEmapPage) this.getMainObj();
    }

    @Override
    protected FactoryContainer load() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("pageContainer", this);
        // BizModelContainer sets up the model finder inside the same attribute map.
        BizModelContainer.initModelFinder(attrs, this);
        return loadFactoryContainer(TYPE, attrs);
    }

    /**
     * 将给定的配置路径解析为页面的ID.
     */
    private static String createPageId(String[] webs, ConfigResource res, IEmapApp app) {
        String configPath = res.getConfig();
        int end = configPath.lastIndexOf('.');
        int pageBegin = configPath.lastIndexOf('/');
        // The page name is the file name between the last slash and the last dot.
        String tmpPage = configPath.substring(pageBegin + 1, end);

        // The first web root that prefixes the path decides where the module part starts; a path
        // with no matching root is rejected.
        int moduleBegin = getModelBegin(webs, configPath, app);
        if (moduleBegin == -1) {
            throw new EternaException("Error page config path ["
                    + configPath + "] in app [" + app.getName() + "].");
        }
        String tmp = configPath.substring(moduleBegin, pageBegin);
        if (StringTool.isEmpty(tmp)) {
            throw new EternaException("Error page config path ["
                    + configPath + "] in app [" + app.getName() + "].");
        }

        // Example with web root /web/: /web/sys/user/user.xml gives sys/user,
        // /web/a/b/user/user.xml gives a*b/user, and /web/user/user.xml gives user. The last
        // directory must equal the page name, or an error is thrown.
        int splitIndex = tmp.lastIndexOf('/');
        String checkStr = (splitIndex == -1 ? tmp : tmp.substring(splitIndex + 1));
        if (!tmpPage.equals(checkStr)) {
            throw new EternaException("Error page config ["
                    + configPath + "] in app [" + app.getName() + "].");
        }
        if (splitIndex == -1) {
            return tmpPage;
        } else {
            String tmpModule = tmp.substring(0, splitIndex).replace('/', '*');
            // Slashes become '*' only in module paths with more than one level; a single-level
            // module keeps tmp unchanged.
            return (tmpModule.indexOf('*') == -1 ? tmp : tmpModule.concat("/".concat(tmpPage)));
        }
    }

    private static int getModelBegin(String[] webs, String config, IEmapApp app) {
        for (String web : webs) {
            // Order of webs matters: the first prefix match wins, and its length is the offset
            // just past the root.
            if (config.startsWith(web)) {
                return web.length();
            }
        }
        return -1;
    }

    public Digester getDigester() {
        return PageContainer.digester;
    }

}
