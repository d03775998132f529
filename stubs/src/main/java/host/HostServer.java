/*
 * The start: a stand-in Jira host. It loads the directory data, creates the host services
 * (stand-ins), creates the plugin's own classes through their constructors and serves them on
 * localhost: the REST resources under /rest/dgm/1.0/, the web actions as /secure/<Action>.jspa
 * and a root page whose user-menu link follows the plugin's web condition. The user named by
 * HTTP Basic auth is the logged-in user (no password is checked); no header means anonymous.
 */
package host;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.ConfigurationPermissionsCreateGroupsRest;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.ConfigurationPermissionsRest;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.CreateGPermissionManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.CreateGPermissionManagerImpl;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.CreatedGroupManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.CreatedGroupManagerImpl;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.GroupManagerPermissionChecker;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.GroupPermissionManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.GroupPermissionManagerImpl;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.PermissionUtils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.UserMenuRest;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.UserUtils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.UsersRest;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action.ConfigurationPermissionsAction;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action.ConfigurationPermissionsCreateGroupsAction;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action.UserGroupAdminAction;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action.UserHasPermissionsCondition;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing.AuditLogService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGMImpl;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The constructor reads the directory, builds each plugin object with its dependencies and
 * registers two contexts, the REST container and the page handler, both wrapped by asRequestUser.
 * Nothing is served until start() is called. For each request, asRequestUser puts that request's
 * user into the thread-local authentication context, which the plugin objects read, only while one
 * handler runs, and clears it afterwards.
 */
public class HostServer {
    private final Directory directory;
    private final LogAuditService auditService = new LogAuditService();
    private final RequestAuthenticationContext authenticationContext = new RequestAuthenticationContext();
    private final Map<String, JiraWebActionSupport> actions = new LinkedHashMap<>();
    private final UserHasPermissionsCondition userMenuCondition;
    private final VelocityEngine velocity = new VelocityEngine();
    private final HttpServer server;

    public HostServer(PluginLicenseManager pluginLicenseManager, int port) throws IOException {
        directory = new Directory(HostServer.class.getResourceAsStream("/directory.json"));
        H2ActiveObjects ao = new H2ActiveObjects();
        BundleI18nResolver i18nResolver = new BundleI18nResolver("i18n/delegating-group-management");

        LicenseServiceDGM licenseService = new LicenseServiceDGMImpl(pluginLicenseManager, i18nResolver);
        AuditLogService auditLogService = new AuditLogService(auditService);
        I18nService i18nService = new I18nService(i18nResolver);
        UserUtils userUtils = new UserUtils(directory, directory);
        GroupPermissionManager groupPermissionManager = new GroupPermissionManagerImpl(ao, licenseService, directory, auditLogService);
        CreatedGroupManager createdGroupManager = new CreatedGroupManagerImpl(ao, licenseService, directory, auditLogService);
        CreateGPermissionManager createGPermissionManager = new CreateGPermissionManagerImpl(ao, licenseService, directory,
                userUtils, createdGroupManager, auditLogService);
        PermissionUtils permissionUtils = new PermissionUtils(createGPermissionManager, createdGroupManager, groupPermissionManager);
        GroupManagerPermissionChecker checker = new GroupManagerPermissionChecker(authenticationContext, directory, directory,
                new I18nHelper() { }, licenseService);

        ResourceConfig rest = new ResourceConfig()
                .register(new ConfigurationPermissionsRest(directory, groupPermissionManager, checker, createGPermissionManager,
                        createdGroupManager, userUtils, directory, i18nService))
                .register(new ConfigurationPermissionsCreateGroupsRest(directory, createGPermissionManager, checker, userUtils,
                        createdGroupManager, i18nService))
                .register(new UserMenuRest(createGPermissionManager, createdGroupManager, directory, directory, directory, checker,
                        directory, auditLogService, userUtils, permissionUtils, i18nService))
                .register(new UsersRest(directory, checker, permissionUtils))
                .register(JacksonFeature.class)
                .register(new SecurityExceptionMapper());
        // One action object per class is kept and reused for every request, whereas Jira creates a
        // new action for each request.
        for (JiraWebActionSupport action : List.of(new ConfigurationPermissionsAction(licenseService),
                new ConfigurationPermissionsCreateGroupsAction(licenseService), new UserGroupAdminAction(licenseService))) {
            actions.put(action.getClass().getSimpleName(), action);
        }
        userMenuCondition = new UserHasPermissionsCondition(groupPermissionManager, licenseService);

        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/dgm/1.0", asRequestUser(ContainerFactory.createContainer(HttpHandler.class, rest)));
        server.createContext("/", asRequestUser(this::page));
    }

    public static void main(String[] args) throws IOException {
        HostServer host = new HostServer(new UnpaidLicenseManager(), Integer.getInteger("dgm.port", 2990));
        host.start();
        System.out.println("Serving http://localhost:" + host.getPort() + "/ and http://localhost:" + host.getPort() + "/rest/dgm/1.0/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Directory getDirectory() {
        return directory;
    }

    public LogAuditService getAuditService() {
        return auditService;
    }

    /** The user named by HTTP Basic auth is logged in for the request; an unknown or inactive one is not. */
    private HttpHandler asRequestUser(HttpHandler handler) {
        return exchange -> {
            ApplicationUser user = null;
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                user = directory.getUserByName(credentials.split(":", 2)[0]);
            }
            authenticationContext.setLoggedInUser(user != null && user.isActive() ? user : null);
            try {
                handler.handle(exchange);
            } finally {
                authenticationContext.setLoggedInUser(null);
            }
        };
    }

    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            StringBuilder html = new StringBuilder("<html><head><title>Delegating group management</title></head><body><ul>\n");
            for (String name : actions.keySet()) {
                if (!name.equals("UserGroupAdminAction")
                        || userMenuCondition.shouldDisplay(authenticationContext.getLoggedInUser(), new JiraHelper())) {
                    html.append("<li><a href=\"/secure/").append(name).append(".jspa\">").append(name).append("</a></li>\n");
                }
            }
            send(exchange, 200, html.append("</ul></body></html>\n").toString());
            return;
        }
        String name = path.startsWith("/secure/") && path.endsWith(".jspa") ? path.substring(8, path.length() - 5) : "";
        JiraWebActionSupport action = actions.get(name);
        if (action == null) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        SupportedMethods supported = action.getClass().getAnnotation(SupportedMethods.class);
        if (supported != null && Arrays.stream(supported.value()).noneMatch(method -> method.name().equals(exchange.getRequestMethod()))) {
            send(exchange, 405, "Method not allowed: " + exchange.getRequestMethod());
            return;
        }
        try {
            // The result of execute() is ignored and the template named after the action is always
            // rendered, whereas Jira chooses the view from that result. Request parameters are
            // never set on the action here.
            action.execute();
            VelocityContext context = new VelocityContext();
            context.put("action", action);
            StringWriter html = new StringWriter();
            velocity.getTemplate("templates/" + name + ".vm", "UTF-8").merge(context, html);
            send(exchange, 200, html.toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "text/html" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The plugin refuses with SecurityException; the host answers 403 with its message. */
    static class SecurityExceptionMapper implements ExceptionMapper<SecurityException> {
        @Override
        public Response toResponse(SecurityException exception) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity(exception.getMessage() == null ? "" : exception.getMessage()).build();
        }
    }
}
