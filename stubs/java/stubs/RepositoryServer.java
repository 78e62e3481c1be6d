/*
 * Stand-in for the repository server, which cannot be had here: builds the security database in
 * H2 from SQL scripts and serves it over H2's TCP server, which the stand-in driver
 * com.sybase.jdbc3.jdbc.SybDriver reaches as jdbc:sybase:Tds:HOST:PORT.
 *
 * Usage: RepositoryServer PORT [SCRIPT...]   (default script: stubs/security.sql); runs until stopped.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class RepositoryServer {

	public static void main(String[] args) throws Exception {
		String[] scripts = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "stubs/security.sql" };
		start(Integer.parseInt(args[0]), scripts);
		System.out.println("Repository server listening on port " + args[0]);
	}

	/**
	 * Builds a new database in a directory of its own from the scripts, in order, and serves it
	 * on the port until the returned server is stopped.
	 */
	public static Server start(int port, String... scripts) throws Exception {
		Path dir = Files.createTempDirectory("repository-" + port + "-");
		String url = "jdbc:h2:" + dir.resolve("security");
		// The creator is the database's admin; its password is never needed again.
		String adminPassword = UUID.randomUUID().toString();
		for (String script : scripts) {
			RunScript.execute(url, "sa", adminPassword, script, StandardCharsets.UTF_8, false);
		}
		return Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.toString()).start();
	}
}
