// Stand-in for the sign-in product (the sys app emapAuth), which can't be had: users from the app's config/users.properties, signed in by HTTP Basic.
package com.solrifen.emapauth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.FunctionInfo;
import com.solrifen.emap.auth.IAuthContext;
import com.solrifen.emap.auth.IRole;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.auth.PermissionLevel;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.mvc.CurrentInfo;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.app.ISysAppLoader;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.emap.pedestal.core.SysAppConfig;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;

/**
 * The sign-in sys app's loader (bean of its config/spring.xml) and its auth context: init hands it to
 * AuthTool.setAuthContext, destroy takes it back. Users are the lines "name = password,role,admin" of the app's
 * config/users.properties; a request's user is the one of its HTTP Basic Authorization header, else a guest.
 * A page passes by its permissionLevel, the app's guest paths and the user's role paths (config/permission.xml).
 */
public class EmapAuthApp implements ISysAppLoader, IAuthContext {

    private final Map<String, User> users = new HashMap<String, User>();
    private final File usersFile = new File(AppManager.currentApp().getPath(), "config/users.properties");

    public void init(SysAppConfig config) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(this.usersFile)) {
            props.load(in);
        } catch (IOException ex) {
            throw new EternaException("Can't read the users [" + this.usersFile + "].", ex);
        }
        for (String name : props.stringPropertyNames()) {
            String[] v = props.getProperty(name).split(",", -1);
            this.users.put(name, new User(name, v[0].trim(), v[1].trim(), Boolean.parseBoolean(v[2].trim())));
        }
        AuthTool.setAuthContext(this);
    }

    public void destroy(SysAppConfig config) {
        AuthTool.setAuthContext(null);
    }

    public IUser currentUser(boolean needException, AppData appData) {
        if (appData.caches[0] instanceof IUser) {
            // the platform's own user of this thread (CurrentThread.initAdmin, changeUserInvoke)
            return (IUser) appData.caches[0];
        }
        HttpServletRequest req = appData.getHttpServletRequest();
        String auth = req == null ? null : req.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int index = pair.indexOf(':');
            User user = index == -1 ? null : this.users.get(pair.substring(0, index));
            if (user != null && user.password.equals(pair.substring(index + 1))) {
                return user;
            }
        }
        return new User("guest", null, "", false);
    }

    public boolean isAdmin(AppData appData) {
        return this.currentUser(false, appData).isAdmin();
    }

    public boolean hasPermission(String path, AppData appData) {
        CurrentInfo info = CurrentInfo.getInfo();
        PageContainer page = info == null ? null : info.getPage();
        PermissionLevel level = page == null ? PermissionLevel.NONE : page.getPage().getPermissionLevel();
        IUser user = this.currentUser(false, appData);
        IEmapAppContext ctx = AppManager.currentApp().getAppContext();
        if (level == PermissionLevel.NONE || hasPath(ctx.getDefineRole(SPECIAL_ROLE_PREFIX + "guest"), path)) {
            return true;
        }
        if (user.isGuest()) {
            return false;
        }
        if (level == PermissionLevel.NEED_LOGIN) {
            return true;
        }
        for (RoleContainer role : ctx.getRealRoles()) {
            if (role.getRoleId().equals(user.getRoleId()) && hasPath(role, path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPath(RoleContainer role, String path) {
        if (role != null) {
            for (FunctionInfo f : role.getFunctionInfos()) {
                if (path.equals(f.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Asks the browser (or curl -u) for a user of the file. */
    public void gotoLoginPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setHeader("WWW-Authenticate", "Basic realm=\"EMAP\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    public DataInfo getDataInfo(DataInfo refDataInfo, IUser user) {
        return null;
    }

    public IRole getRole(String name) {
        return null;
    }

    public void updateUser(IUser user) {
    }

    public boolean logout(HttpServletRequest req, HttpServletResponse resp) {
        return false;
    }

    public String getRoleFromCampusphere(IUser user, HttpServletRequest req) {
        return null;
    }

    /** A user of the file, or the guest (no password). */
    static class User implements IUser {

        private final String name;
        private final String password;
        private final String roleId;
        private final boolean admin;

        User(String name, String password, String roleId, boolean admin) {
            this.name = name;
            this.password = password;
            this.roleId = roleId;
            this.admin = admin;
        }

        public boolean isNew() {
            return false;
        }

        public String getToken() {
            return null;
        }

        public String getId() {
            return this.name;
        }

        public String getUserId() {
            return this.name;
        }

        public String getUserName() {
            return this.name;
        }

        public boolean isAdmin() {
            return this.admin;
        }

        public boolean isGuest() {
            return this.password == null;
        }

        public void setItem(String item, String value) {
        }

        public <T> T getItem(String item) {
            return null;
        }

        public String getRoleId() {
            return this.roleId;
        }

        public IRole getRole() {
            return null;
        }

        public void changeRole(String roleId) {
        }

        public void changeRole(String roleId, boolean force) {
        }

        public boolean isModified() {
            return false;
        }
    }
}
