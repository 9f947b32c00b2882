/*
 * Runs TestObjectClient against one in-memory RestService that is started once for the class, with
 * a fresh login before each test. Each test calls the client, then reads the service's public maps
 * and lists to see what arrived. All tests share the service's state and id counter.
 */
package org.nortanor.ant.client;

import static org.junit.Assert.*;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RestService;

public class TestObjectClientTest {

	// a report runs past the first poll, 30 seconds in, and ends before the second
	private static final long RUN_SECONDS = 40;

	private static RestService service;
	private static String domain;
	private TestObjectClient client;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port, and the domain is built from the port actually
		// bound.
		service = RestService.start(0, RUN_SECONDS, "alice:secret");
		domain = "localhost:" + service.port();
	}

	@Before
	public void login() {
		// A new login per test gives each client its own session cookie.
		client = new TestObjectClient(false, domain).login("alice", "secret");
	}

	private String upload(byte[] bytes) {
		return client.uploadFile("alice", "p", "app.apk", new ByteArrayInputStream(bytes));
	}

	private static void assertStatus(int status, UniformInterfaceException e) {
		assertEquals(status, e.getResponse().getStatus());
	}

	@Test
	public void loginKeepsTheSessionAndAWrongPasswordThrows() {
		assertTrue(service.sessions.contains(client.getSessionId()));
		try {
			new TestObjectClient(false, domain).login("alice", "wrong");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().endsWith("401"));
		}
	}

	@Test
	public void aSessionIdCarriesTheSessionToAnotherClient() {
		new TestObjectClient(false, domain).setSessionId(client.getSessionId()).runCheckup("alice", "p");
		try {
			new TestObjectClient(false, domain).runCheckup("alice", "p");
			fail();
		} catch (UniformInterfaceException e) {
			assertStatus(401, e);
		}
	}

	@Test
	public void uploadFileAnswersTheIdWithoutQuotes() {
		byte[] bytes = { 1, 2, 3 };
		// The service answers the id as a JSON string in quotes, so this lookup finds the bytes
		// only if the client returned the bare id.
		assertArrayEquals(bytes, service.uploads.get(upload(bytes)));
	}

	@Test
	public void updateRobotiumBatchSetsTheUploadAsTheApk() {
		String fileId = upload(new byte[] { 4 });
		assertTrue(client.updateRobotiumBatch("alice", "p", 7, fileId) > 0);
		assertEquals(fileId, service.batchApks.get(7L));
		try {
			// No upload has this id, so the service answers 404.
			client.updateRobotiumBatch("alice", "p", 7, "unknown");
			fail();
		} catch (UniformInterfaceException e) {
			assertStatus(404, e);
		}
	}

	@Test
	public void activateVersionSetsTheDefaultAppAndKeepsTheOtherFields() {
		String fileId = upload(new byte[] { 5 });
		long versionId = client.createVersion("alice", "p5", "v1", fileId);
		assertEquals(fileId, service.apps.get(versionId).get("fileId"));

		client.activateVersion("alice", "p5", versionId);
		Map<String, Object> project = service.projects.get("alice/p5");
		// The decoded number is read through Number because its boxed type is not fixed. The id
		// and name come from the project the service made on the first GET, so they must survive
		// the put back.
		assertEquals(versionId, ((Number) project.get("defaultApp")).longValue());
		assertEquals("p5", project.get("id"));
		assertEquals("project p5", project.get("name"));
	}

	@Test
	public void runCheckupChecksTheDefaultApp() {
		service.project("alice", "p6").put("defaultApp", 9L);
		client.runCheckup("alice", "p6");
		// Other tests may also add checkups, so only the last entry is read.
		assertEquals(9L, service.checkups.get(service.checkups.size() - 1));
	}

	@Test(timeout = 120000)
	public void getBatchReportPollsUntilTheReportEnds() {
		long started = System.currentTimeMillis();
		long reportId = client.startBatch("alice", "p", 3);
		assertFalse(client.getBatchReport("alice", "p", reportId).isRunning());
		// The service reports the run as ended only once 40 seconds have passed since the start,
		// so an earlier return fails here.
		assertTrue(System.currentTimeMillis() - started >= RUN_SECONDS * 1000);
	}

	@Test
	public void getBatchReportUrlIsTheWebPage() {
		assertEquals("https://host:1/#/alice/p/reports/5", new TestObjectClient(true, "host:1").getBatchReportUrl("alice", "p", 5));
		assertEquals("http://" + domain + "/#/alice/p/reports/5", client.getBatchReportUrl("alice", "p", 5));
	}
}
