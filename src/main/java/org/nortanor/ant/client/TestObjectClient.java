/*
 * Wraps a test service's REST API over one shared RestClient. The login method posts form
 * credentials, reads the JSESSIONID cookie from the reply and stores it, so every later request
 * carries that session. The setSessionId method can restore a known session instead. The other
 * methods upload app files, create and activate app versions, run checkups, start batches and poll
 * batch reports. They all build their paths from the user and project ids.
 */
package org.nortanor.ant.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;

import org.nortanor.ant.client.TestObjectMessages.CreateVersionResponse;
import org.nortanor.ant.client.TestObjectMessages.NativeApp;
import org.nortanor.ant.client.TestObjectMessages.Project;
import org.nortanor.ant.client.TestObjectMessages.UpdateRobotiumBatchApkResponse;

public class TestObjectClient {

	private static final String PROPERTY_JSESSIONID = "JSESSIONID";

	private final RestClient rest;
	private final boolean ssl;
	private final String domain;

	public TestObjectClient(boolean ssl, String domain) {
		this.ssl = ssl;
		this.domain = domain;

		// The base URL is the scheme, then the domain, then "/api/rest/". Every path passed to the
		// RestClient is resolved beneath it.
		rest = new RestClient((ssl ? "https" : "http") + "://" + domain + "/api/rest/");
	}

	public TestObjectClient login(String user, String password) {
		MultivaluedMapImpl params = new MultivaluedMapImpl();
		params.add("user", user);
		params.add("password", password);

		ClientResponse response = rest.form("users", "login").post(ClientResponse.class, params);
		// status and cookies stay readable after the body's connection is released
		response.close();

		// Any status other than 200 aborts the login before a session is stored.
		if (response.getStatus() != 200)
			throw new RuntimeException("respons status was " + response.getStatus());

		// Throws if the reply has no JSESSIONID cookie, so a null session is never stored.
		String sessionId = getSessionId(response.getCookies());
		rest.setCookie(PROPERTY_JSESSIONID, sessionId);

		return this;
	}

	public String uploadFile(String userId, String projectId, String fileName, InputStream fileStream) {
		FormDataMultiPart multiPart = new FormDataMultiPart();
		multiPart.field("userId", userId);
		multiPart.field("projectId", projectId);
		multiPart.bodyPart(new StreamDataBodyPart("file", fileStream, fileName));

		String uploadId = rest.plain("/upload/file").type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, multiPart);
		// strip the surrounding quotes from the returned id
		return (uploadId.length() > 2) ? uploadId.substring(1, uploadId.length() - 1) : "";
	}

	public long updateRobotiumBatch(String userId, String projectId, long batchId, String fileId) {
		// The batch id sits inside one element. For batch 7 the joined path ends
		// "projects/p/batches/robotium/7/apk", and the file id is sent as the JSON body.
		UpdateRobotiumBatchApkResponse response = rest.resource("users", userId, "projects", projectId, "batches/robotium/" + batchId + "/apk").put(UpdateRobotiumBatchApkResponse.class, fileId);
		return response.id;

	}

	public long createVersion(String userId, String projectId, String name, String fileId) {
		// The current time in milliseconds goes into the new version's record.
		NativeApp versionInfo = new NativeApp(name, fileId, System.currentTimeMillis());
		CreateVersionResponse response = rest.resource("users", userId, "projects", projectId, "apps").post(CreateVersionResponse.class, versionInfo);
		return response.id;
	}

	public void activateVersion(String userId, String projectId, long versionId) {
		// This is a read-modify-write. The whole project is fetched, only defaultApp is changed,
		// and the full object is put back, so the other fields keep their server values.
		Project updateProject = rest.resource("users", userId, "projects", projectId).get(Project.class);
		updateProject.defaultApp = versionId;
		rest.resource("users", userId, "projects", projectId).put(updateProject);
	}

	public void runCheckup(String userId, String projectId) {
		rest.resource("users", userId, "projects", projectId, "checkup", "run").post();
	}

	public long startBatch(String userId, String projectId, long batchScriptId) {
		return rest.resource("users", userId, "projects", projectId, "batches_scripting", Long.toString(batchScriptId), "replay").post(Long.class);
	}

	public String getBatchReportUrl(String userId, String projectId, long batchReportId) {
		// Only builds a browser link to the report from the same scheme and domain. It makes no
		// request.
		return (ssl ? "https" : "http") + "://" + domain + "/#/" + userId + "/" + projectId + "/reports/" + batchReportId;
	}

	// polls every 30 seconds until the report is no longer running
	public BatchReport getBatchReport(String userId, String projectId, long batchReportId) {
		BatchReport result = null;

		while (result == null || result.isRunning()) {
			try {
				// The sleep comes before each fetch, so even the first result waits 30 seconds. An
				// interrupt aborts the polling as a RuntimeException.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// A failed fetch is printed and ignored. The loop then keeps the last good result, or
			// null, and tries again after the next sleep.
			try {
				result = rest.resource("users", userId, "projects", projectId, "batchReports", Long.toString(batchReportId)).get(BatchReport.class);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return result;
	}

	public TestObjectClient setSessionId(String sessionId) {
		rest.setCookie(PROPERTY_JSESSIONID, sessionId);
		return this;
	}

	public String getSessionId() {
		return rest.getCookie(PROPERTY_JSESSIONID);
	}

	/**
	 * The first cookie whose name matches exactly wins.
	 */
	private static String getSessionId(List<NewCookie> cookies) {
		for (NewCookie cookie : cookies)
			if (cookie.getName().equals(PROPERTY_JSESSIONID))
				return cookie.getValue();

		throw new IllegalArgumentException("cannot find session id cookie");
	}
}
