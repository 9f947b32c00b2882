package org.nortanor.ant.client;

/**
 * The JSON bodies that TestObjectClient sends and reads.
 */
public class TestObjectMessages {

	public static class NativeApp {
		public String name;
		public String fileId;
		public long timestamp;

		/**
		 * There is no no-argument constructor, so Jackson can write this class but not read it.
		 */
		public NativeApp(String name, String fileId, long timestamp) {
			this.name = name;
			this.fileId = fileId;
			this.timestamp = timestamp;
		}
	}

	public static class CreateVersionResponse {
		public long id;
	}

	public static class UpdateRobotiumBatchApkResponse {
		public long id;
	}

	// read and put back whole, so every field the service gives is held here
	public static class Project {
		public String id;
		public String name;
		/**
		 * This is Long rather than long, so a project without a default app keeps null when it is
		 * put back.
		 */
		public Long defaultApp;
	}
}
