package com.ibm.omnibus.auth.la;

import static com.ibm.omnibus.auth.la.Repositories.BACKUP;
import static com.ibm.omnibus.auth.la.Repositories.PRIMARY;
import static com.ibm.omnibus.auth.la.Repositories.config;
import static com.ibm.omnibus.auth.la.Repositories.configured;
import static com.ibm.omnibus.auth.la.Repositories.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.omnibus.auth.sql.Closeable;
import com.ibm.omnibus.auth.sql.DataSourceBuilder;
import com.ibm.omnibus.auth.sql.ExtendedDataSource;
import com.ibm.omnibus.auth.sql.FaultTolerantDataSource;
import com.ibm.omnibus.auth.sql.ObjectServerDataSource;
import com.ibm.omnibus.auth.sql.StickyRoundRobinDataSourceSelector;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.PasswordCheckFailedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sql.DataSource;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.RepositoryServer;

/**
 * Fail-over to the backup and fail-back to the primary, and the sticky round-robin selector.
 * erin is known to the backup (stubs/backup.sql) alone.
 */
class FailOverTest {
	private final List<Server> servers = new ArrayList<>();

	@AfterEach
	void stopServers() {
		servers.forEach(Server::stop);
	}

	private Server start(int port, String... scripts) throws Exception {
		Server server = RepositoryServer.start(port, scripts);
		servers.add(server);
		return server;
	}

	/**
	 * The full primary configuration plus backup host and port, the port as a string just as
	 * config() writes the primary's.
	 */
	private static Hashtable<String, Object> withBackup(int primary, int backup) {
		Hashtable<String, Object> config = config(primary);
		config.put("backupHost", "localhost");
		config.put("backupPort", String.valueOf(backup));
		return config;
	}

	@Test
	void withThePrimaryDownTheBackupAnswersUntilThePrimaryIsBackAndAfterItFailsAgain() throws Exception {
		int primary = freePort();
		int backup = freePort();
		// The backup runs the primary script too, so it knows every primary user plus erin; only
		// it can make erin valid.
		start(backup, PRIMARY, BACKUP);
		// Configured while nothing listens on the primary port, so the first lookups can only come
		// from the backup.
		Activator registry = configured(withBackup(primary, backup));
		assertTrue(registry.isValidUser("erin"));
		assertEquals("erin", registry.checkPassword("erin", "erin-secret"));

		Server primaryServer = start(primary, PRIMARY);
		// The primary is polled every 15 s.
		long deadline = System.currentTimeMillis() + 45_000;
		// Loops while the backup still answers, giving up after 45 000 ms, three of the 15 s
		// polls, so the assertFalse below fails instead of the test hanging.
		while (registry.isValidUser("erin") && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
		}
		assertFalse(registry.isValidUser("erin"));
		// Once the primary has taken over, the check fails there rather than falling through to
		// the backup.
		assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("erin", "erin-secret"));

		primaryServer.stop();
		// With the primary stopped again, the very next lookup reaches the backup, without waiting
		// for a poll.
		assertTrue(registry.isValidUser("erin"));
	}

	@Test
	void stoppingThePrimaryMovesTheNextLookupToTheBackup() throws Exception {
		int primary = freePort();
		int backup = freePort();
		Server primaryServer = start(primary, PRIMARY);
		start(backup, PRIMARY, BACKUP);
		Activator registry = configured(withBackup(primary, backup));
		// With both up, the primary is chosen, so erin is unknown.
		assertFalse(registry.isValidUser("erin"));

		primaryServer.stop();
		assertTrue(registry.isValidUser("erin"));
	}

	@Test
	void aSecondUpdatedTakesEffectAndDoesNotThrow() throws Exception {
		int first = freePort();
		int second = freePort();
		start(first, PRIMARY);
		start(second, PRIMARY, BACKUP);
		Activator registry = configured(withBackup(first, second));
		// Applying the same configuration again must not throw.
		registry.updated(withBackup(first, second));
		assertFalse(registry.isValidUser("erin"));

		// config(second) has no backup keys, so this points the registry at the second server
		// alone.
		registry.updated(config(second));
		assertTrue(registry.isValidUser("erin"));
	}

	@Test
	void aRegistryConfiguredWhileTheServerIsDownConnectsOnceItAnswers() throws Exception {
		int port = freePort();
		Activator registry = configured(config(port));
		// A configured registry whose server is down throws rather than answering false, so a
		// connection failure is not taken for an unknown user.
		assertThrows(CustomRegistryException.class, () -> registry.isValidUser("alice"));

		start(port, PRIMARY);
		// No second updated is needed: the next call connects once the server answers on the same
		// port.
		assertTrue(registry.isValidUser("alice"));
	}

	@Test
	void stickyRoundRobinKeepsToAWorkingSourceAndMovesOnInUrlOrder() throws Exception {
		// No server is ever started on this port, so the selector has to skip the first URL.
		int down = freePort();
		int second = freePort();
		int third = freePort();
		Server secondServer = start(second, PRIMARY);
		Server thirdServer = start(third, PRIMARY);
		DataSourceBuilder builder = new DataSourceBuilder(ObjectServerDataSource.class)
				.driverClassName("com.sybase.jdbc3.jdbc.SybDriver")
				.username("registry")
				.password("registry-secret");
		DataSource dataSource = new FaultTolerantDataSource(new StickyRoundRobinDataSourceSelector(
				new String[] { url(down), url(second), url(third) }, builder));

		assertServedBy(second, dataSource);
		// Two calls in a row both go to the second server: the selector does not rotate while a
		// source works.
		assertServedBy(second, dataSource);
		secondServer.stop();
		// After the second server stops, the next URL in order, the third, is used; with all down,
		// getConnection throws.
		assertServedBy(third, dataSource);
		thirdServer.stop();
		assertThrows(SQLException.class, dataSource::getConnection);
	}

	@Test
	void closingAnExtendedDataSourceClosesItsPoolAndItCanBeUsedAgain() throws Exception {
		int port = freePort();
		Path watcher = Files.createTempFile("watcher", ".sql");
		// An admin account added by an extra script, so registrySessions can count the registry
		// user's sessions over its own connection.
		Files.writeString(watcher, "CREATE USER watcher PASSWORD 'watcher' ADMIN;");
		start(port, PRIMARY, watcher.toString());
		DataSource dataSource = new DataSourceBuilder(ExtendedDataSource.class)
				.driverClassName("com.sybase.jdbc3.jdbc.SybDriver")
				.username("registry")
				.password("registry-secret")
				.build(url(port));
		dataSource.getConnection().close();
		// The closed connection still leaves one REGISTRY session open on the server, held by the
		// pool.
		assertEquals(1, registrySessions(port));

		((Closeable) dataSource).close();
		long deadline = System.currentTimeMillis() + 5_000;
		// Sessions may take a moment to vanish after close, so this polls every 100 ms for up to 5
		// s.
		while (registrySessions(port) > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(0, registrySessions(port));
		// After close the same object still hands out connections.
		assertServedBy(port, dataSource);
	}

	private static long registrySessions(int port) throws SQLException {
		// Counts by USER_NAME 'REGISTRY' because H2 stores an unquoted user name in upper case.
		try (Connection admin = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/security", "watcher", "watcher");
				ResultSet rs = admin.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE USER_NAME = 'REGISTRY'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static String url(int port) {
		return "jdbc:sybase:Tds:localhost:" + port;
	}

	private static void assertServedBy(int port, DataSource dataSource) throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			String url = connection.getMetaData().getURL();
			assertTrue(url.contains(":" + port + "/"), url);
		}
	}
}
