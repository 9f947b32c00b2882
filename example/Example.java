import java.io.File;
import java.io.FileInputStream;

import org.nortanor.ant.client.TestObjectClient;

/**
 * Logs in, uploads a file, creates a version from it and activates that version.
 * Arguments: domain (host:port), user, password, project id, file.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		TestObjectClient client = new TestObjectClient(false, args[0]).login(args[1], args[2]);
		File file = new File(args[4]);
		// The user name is also the owner in every call's path, and args[3] is the project id.
		String fileId = client.uploadFile(args[1], args[3], file.getName(), new FileInputStream(file));
		// The file's name doubles as the version's name.
		long versionId = client.createVersion(args[1], args[3], file.getName(), fileId);
		client.activateVersion(args[1], args[3], versionId);
		System.out.println("file " + fileId + ", version " + versionId);
	}
}
