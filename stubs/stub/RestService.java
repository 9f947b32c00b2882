/*
 * Serves the calls TestObjectClient makes over an HTTP server on localhost under /api/rest/, and
 * keeps all state in memory in public fields that tests read. Every request passes the filter
 * first, which answers 401 unless it carries a JSESSIONID cookie from a login. Upload, app, batch
 * and report ids all come from one counter. Unknown upload or report ids answer 404, and a report
 * counts as running until the given number of seconds has passed since its replay.
 */
package stub;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.*;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * A stand-in for the remote REST service, which runs apps on real devices and cannot be had here.
 * It keeps everything in memory and answers just the calls that TestObjectClient makes.
 */
@Path("/")
@Produces("application/json")
@Consumes("application/json")
public class RestService implements ContainerRequestFilter {

	private final Map<String, String> passwords = new HashMap<String, String>();
	public final Set<String> sessions = new HashSet<String>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final Map<Long, String> batchApks = new HashMap<Long, String>();
	public final Map<Long, Map<String, Object>> apps = new HashMap<Long, Map<String, Object>>();
	public final Map<String, Map<String, Object>> projects = new HashMap<String, Map<String, Object>>();
	public final List<Object> checkups = new ArrayList<Object>();
	private final Map<Long, Long> reportStarts = new HashMap<Long, Long>();
	private final long runMillis;
	private long lastId;
	private HttpServer server;

	private RestService(long runSeconds) {
		runMillis = runSeconds * 1000;
	}

	// users are given as user:password
	public static RestService start(int port, long runSeconds, String... users) throws IOException {
		RestService service = new RestService(runSeconds);
		for (String user : users)
			service.passwords.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));

		DefaultResourceConfig config = new DefaultResourceConfig();
		config.getSingletons().add(service);
		config.getContainerRequestFilters().add(service);
		config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		// WADL generation fails in JAXB on JDK 17
		config.getFeatures().put("com.sun.jersey.config.feature.DisableWADL", Boolean.TRUE);
		service.server = HttpServerFactory.create("http://localhost:" + port + "/api/rest/", config);
		service.server.start();
		return service;
	}

	public static void main(String[] args) throws IOException {
		RestService service = start(Integer.parseInt(args[0]), Long.parseLong(args[1]), Arrays.copyOfRange(args, 2, args.length));
		System.out.println("serving http://localhost:" + service.port() + "/api/rest/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// every call but the login needs a session that a login gave
	public ContainerRequest filter(ContainerRequest request) {
		Cookie session = request.getCookies().get("JSESSIONID");
		if (!request.getPath().equals("users/login") && (session == null || !sessions.contains(session.getValue())))
			throw new WebApplicationException(401);
		return request;
	}

	@POST
	@Path("users/login")
	@Consumes("application/x-www-form-urlencoded")
	public Response login(@FormParam("user") String user, @FormParam("password") String password) {
		if (password == null || !password.equals(passwords.get(user)))
			return Response.status(401).build();
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return Response.ok().cookie(new NewCookie("JSESSIONID", session)).build();
	}

	@POST
	@Path("upload/file")
	@Consumes("multipart/form-data")
	public String upload(@FormDataParam("file") byte[] file) {
		String id = "file" + ++lastId;
		uploads.put(id, file);
		return "\"" + id + "\"";
	}

	@PUT
	@Path("users/{u}/projects/{p}/batches/robotium/{batchId}/apk")
	public Map<String, Long> updateApk(@PathParam("batchId") long batchId, String uploadId) {
		found(uploads.get(uploadId));
		batchApks.put(batchId, uploadId);
		return Collections.singletonMap("id", ++lastId);
	}

	@POST
	@Path("users/{u}/projects/{p}/apps")
	public Map<String, Object> createApp(Map<String, Object> app) {
		found(uploads.get(app.get("fileId")));
		app.put("id", ++lastId);
		apps.put(lastId, app);
		return app;
	}

	@GET
	@Path("users/{u}/projects/{p}")
	public Map<String, Object> project(@PathParam("u") String user, @PathParam("p") String id) {
		String key = user + "/" + id;
		if (!projects.containsKey(key)) {
			Map<String, Object> project = new HashMap<String, Object>();
			project.put("id", id);
			project.put("name", "project " + id);
			project.put("defaultApp", null);
			projects.put(key, project);
		}
		return projects.get(key);
	}

	@PUT
	@Path("users/{u}/projects/{p}")
	public void putProject(@PathParam("u") String user, @PathParam("p") String id, Map<String, Object> project) {
		projects.put(user + "/" + id, project);
	}

	@POST
	@Path("users/{u}/projects/{p}/checkup/run")
	public void runCheckup(@PathParam("u") String user, @PathParam("p") String id) {
		checkups.add(project(user, id).get("defaultApp"));
	}

	@POST
	@Path("users/{u}/projects/{p}/batches_scripting/{id}/replay")
	public Long replay() {
		reportStarts.put(++lastId, System.currentTimeMillis());
		return lastId;
	}

	@GET
	@Path("users/{u}/projects/{p}/batchReports/{id}")
	public Map<String, Object> report(@PathParam("id") long id) {
		Map<String, Object> report = new HashMap<String, Object>();
		report.put("running", System.currentTimeMillis() - found(reportStarts.get(id)) < runMillis);
		return report;
	}

	private static <T> T found(T value) {
		if (value == null)
			throw new WebApplicationException(404);
		return value;
	}
}
