/*
 * Runs one repository server and one registry, configured from Repositories.config, for the whole
 * class, then checks each UserRegistry call of the Activator against the users and groups the
 * primary script loads. Tests needing another configuration build a separate Activator from the
 * full map less chosen keys through configuredWithout, against the same server, and never
 * reconfigure the shared registry, so tests do not depend on each other's order. Name lists are
 * mostly compared as sets, ignoring order.
 */
package com.ibm.omnibus.auth.la;

import static com.ibm.omnibus.auth.la.Repositories.PRIMARY;
import static com.ibm.omnibus.auth.la.Repositories.config;
import static com.ibm.omnibus.auth.la.Repositories.configured;
import static com.ibm.omnibus.auth.la.Repositories.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.RepositoryServer;

/**
 * The registry's calls, configured through Activator.updated, against a stand-in repository
 * server holding stubs/security.sql.
 */
class RegistryTest {
	/**
	 * The uid prefix comes from userFilter and o=example from baseDN in config.
	 */
	private static final String ALICE = "uid=alice,o=example";

	private static Server server;
	private static int port;
	private static Activator registry;

	@BeforeAll
	static void startServer() throws Exception {
		port = freePort();
		server = RepositoryServer.start(port, PRIMARY);
		// Static, so every test shares this registry and the server stays up until stopServer.
		registry = configured(config(port));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A registry given the full configuration less the named properties. */
	private static Activator configuredWithout(String... absent) throws Exception {
		Hashtable<String, Object> config = config(port);
		for (String key : absent) {
			config.remove(key);
		}
		return configured(config);
	}

	private static Set<String> names(List<String> list) {
		// Set.copyOf also drops duplicates and throws on a null element, so a null name in a
		// result fails the test.
		return Set.copyOf(list);
	}

	@Test
	void updatedDecodesThePasswordAndConnects() throws Exception {
		assertTrue(registry.isValidUser("alice"));
	}

	@Test
	void updatedFillsInFilterAndBaseDNDefaults() throws Exception {
		Activator defaults = configuredWithout("userFilter", "groupFilter", "baseDN");

		// Only prefixes are asserted: the default base DN is not pinned, only the uid= and gid=
		// forms and that lookups by such an id still work.
		String uniqueUserId = defaults.getUniqueUserId("alice");
		assertTrue(uniqueUserId.startsWith("uid=alice,o="), uniqueUserId);
		assertTrue(defaults.getUniqueGroupId("staff").startsWith("gid=staff,o="));
		assertEquals(Set.of("admins", "staff"), names(defaults.getGroupsForUser(uniqueUserId)));
	}

	@Test
	void updatedWithNullDoesNothing() throws Exception {
		Activator unconfigured = new Activator();
		unconfigured.updated(null);
		assertEquals("defaultWIMFileBasedRealm", unconfigured.getRealm());
		// Unconfigured, isValidUser answers false instead of throwing, unlike a configured
		// registry whose server is down.
		assertFalse(unconfigured.isValidUser("alice"));
	}

	@Test
	void aMissingRequiredPropertyIsLoggedAndLeavesTheRegistryUnconnected() throws Exception {
		for (String required : List.of("primaryHost", "primaryPort", "username", "password", "sslEnabled")) {
			Activator incomplete = configuredWithout(required);
			// The key is the assertion message, so a failure names the property whose absence was
			// not caught.
			assertFalse(incomplete.isValidUser("alice"), required);
			assertEquals("defaultWIMFileBasedRealm", incomplete.getRealm(), required);
		}
	}

	@Test
	void withoutARealmTheRealmIsCustomRealmAndSslEnabledIsNotRequired() throws Exception {
		Activator noRealm = configuredWithout("realm", "sslEnabled", "name");
		// sslEnabled is absent here too, yet the registry connects.
		assertEquals("customRealm", noRealm.getRealm());
		assertTrue(noRealm.isValidUser("alice"));
	}

	@Test
	void getRealmGivesTheConfiguredRealm() throws Exception {
		assertEquals("testRealm", registry.getRealm());
	}

	@Test
	void sslEnabledConfigurationStillConnects() throws Exception {
		Hashtable<String, Object> config = config(port);
		config.put("sslEnabled", "true");
		// Only that the registry connects is checked; nothing asserts how the link is secured.
		assertTrue(configured(config).isValidUser("alice"));
	}

	@Test
	void checkPasswordSignsInWithTheUsersOwnCredentials() throws Exception {
		assertEquals("alice", registry.checkPassword("alice", "alice-secret"));
	}

	@Test
	void checkPasswordFailsForAWrongPasswordOrAUserWithoutLogin() {
		assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("alice", "bob-secret"));
		// carol is a valid user, as isValidUserAndIsValidGroupAskTheRepository shows, but cannot
		// sign in, so both cases give the same exception.
		assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("carol", "alice-secret"));
	}

	@Test
	void getUsersMatchesStarPatternsAndUniqueIds() throws Exception {
		// A limit of 0 applies no cap: all five users come back.
		assertEquals(Set.of("alice", "bob", "carol", "CN=dave", "albert"), names(registry.getUsers("*", 0).getList()));
		assertEquals(Set.of("alice", "albert"), names(registry.getUsers("al*", 0).getList()));
		// A pattern in unique-id form matches as well and still returns security names.
		assertEquals(Set.of("alice", "albert"), names(registry.getUsers("uid=al*,o=example", 0).getList()));
		// No match, showing '.' is literal and only '*' is a wildcard.
		assertEquals(List.of(), registry.getUsers("a.*", 0).getList());
	}

	@Test
	void getGroupsMatchesStarPatterns() throws Exception {
		assertEquals(Set.of("admins", "staff", "empty"), names(registry.getGroups("*", 0).getList()));
		// A single group, so comparing as a List is order-safe here.
		assertEquals(List.of("staff"), registry.getGroups("gid=s*,o=example", 0).getList());
	}

	@Test
	void aLimitCapsEachListAndSetsHasMore() throws Exception {
		Result users = registry.getUsers("*", 2);
		assertEquals(2, users.getList().size());
		assertTrue(users.hasMore());
		Result all = registry.getUsers("*", 5);
		assertEquals(5, all.getList().size());
		// With five users, a limit of 2 gives 2 and hasMore, while a limit of 5 gives all 5
		// without it: hasMore means more matched than returned, not that the list reached the
		// limit.
		assertFalse(all.hasMore());

		Result groups = registry.getGroups("*", 1);
		assertEquals(1, groups.getList().size());
		assertTrue(groups.hasMore());

		Result members = registry.getUsersForGroup("staff", 3);
		// staff has four members, so a limit of 3 leaves one over.
		assertEquals(3, members.getList().size());
		assertTrue(members.hasMore());
	}

	@Test
	void getUsersForGroupListsItsMembers() throws Exception {
		Result staff = registry.getUsersForGroup("staff", 0);
		assertEquals(Set.of("alice", "bob", "CN=dave", "albert"), names(staff.getList()));
		assertFalse(staff.hasMore());
		// A group with no members gives an empty list, while an unknown group throws.
		assertEquals(List.of(), registry.getUsersForGroup("empty", 0).getList());
		assertThrows(EntryNotFoundException.class, () -> registry.getUsersForGroup("nobody", 0));
	}

	@Test
	void getGroupsForUserTakesANameOrAUniqueId() throws Exception {
		assertEquals(Set.of("admins", "staff"), names(registry.getGroupsForUser("alice")));
		assertEquals(Set.of("admins", "staff"), names(registry.getGroupsForUser(ALICE)));
		// carol is known but in no group: an empty list, not an exception.
		assertEquals(List.of(), registry.getGroupsForUser("carol"));
		assertThrows(EntryNotFoundException.class, () -> registry.getGroupsForUser("nobody"));
	}

	@Test
	void getUniqueGroupIdsGivesTheUsersGroupIds() throws Exception {
		assertEquals(Set.of("gid=admins,o=example", "gid=staff,o=example"), names(registry.getUniqueGroupIds(ALICE)));
		assertThrows(EntryNotFoundException.class, () -> registry.getUniqueGroupIds("uid=nobody,o=example"));
	}

	@Test
	void namesAndUniqueIdsGoBackAndForth() throws Exception {
		assertEquals(ALICE, registry.getUniqueUserId("alice"));
		// Each lookup takes either form: a security name or its unique id gives the same result.
		assertEquals(ALICE, registry.getUniqueUserId(ALICE));
		assertEquals("alice", registry.getUserSecurityName(ALICE));
		assertEquals("alice", registry.getUserDisplayName(ALICE));
		assertEquals("gid=staff,o=example", registry.getUniqueGroupId("staff"));
		assertEquals("gid=staff,o=example", registry.getUniqueGroupId("gid=staff,o=example"));
		assertEquals("staff", registry.getGroupSecurityName("gid=staff,o=example"));
		assertEquals("staff", registry.getGroupDisplayName("staff"));
	}

	@Test
	void isValidUserAndIsValidGroupAskTheRepository() throws Exception {
		assertTrue(registry.isValidUser("carol"));
		assertFalse(registry.isValidUser("nobody"));
		assertTrue(registry.isValidGroup("empty"));
		assertFalse(registry.isValidGroup("nobody"));
	}

	@Test
	void mapCertificateGivesTheSubjectDNOfAUser() throws Exception {
		X509Certificate certificate;
		// A path relative to the working directory, so the test must run from the project root.
		try (InputStream pem = new FileInputStream("stubs/dave.pem")) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
		}
		// CN=dave is the certificate's subject DN and also a user security name, as getUsers
		// shows.
		assertEquals("CN=dave", registry.mapCertificate(new X509Certificate[] { certificate }));
		// Unconfigured, the registry knows no user.
		assertThrows(CertificateMapFailedException.class, () -> new Activator().mapCertificate(new X509Certificate[] { certificate }));
	}
}
