/*
 * Checks how the directory service builds escaped LDAP filters and refuses unusable input, how
 * server parameters become a normalised config, and the parsing helpers and factory, all without
 * any LDAP server. JUnit builds a fresh instance per test, so the service field is never shared
 * between tests.
 */
package com.jaltatia.cas.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.Test;

/** Filters, configuration, helpers and auth parameters: the parts that need no server. */
class DirectoryConfigTest {

    /**
     * A default config is enough, because buildSearchFilter never opens a connection.
     */
    private final DirectoryService service = DirectoryFactory.getDirectoryService(new DirectorySimpleConfig());

    @SafeVarargs
    private static Set<Map.Entry<String, String>> pairs(Map.Entry<String, String>... entries) {
        // A LinkedHashSet keeps the given order, so the joined filter's parts come out in a
        // predictable order.
        return new LinkedHashSet<>(Arrays.asList(entries));
    }

    @Test
    void buildSearchFilterJoinsEscapedPairs() {
        // A single pair yields no & or | wrapper.
        assertEquals("(uid=jdoe)", service.buildSearchFilter(pairs(new SimpleEntry<>("uid", "jdoe")), true));
        // The * in a value is escaped as \2a, and a null value becomes the presence test sn=*;
        // true joins with &.
        assertEquals("(&(cn=a\\2ab)(sn=*))",
                service.buildSearchFilter(pairs(new SimpleEntry<>("cn", "a*b"), new SimpleEntry<>("sn", null)), true));
        // false joins with |, and parentheses in a value are escaped as \28 and \29.
        assertEquals("(|(mail=x\\28y\\29)(cn=z))",
                service.buildSearchFilter(pairs(new SimpleEntry<>("mail", "x(y)"), new SimpleEntry<>("cn", "z")), false));
    }

    @Test
    void buildSearchFilterRefusesInputWithoutAValue() {
        // Each refusal carries its own message constant, and assertRefused compares the text
        // exactly.
        assertRefused(Collections.emptySet(), DirectoryServiceJndiImpl.EMPTY_ATTRIBUTES);
        assertRefused(pairs(new SimpleEntry<>("cn", null), new SimpleEntry<>("sn", null)),
                DirectoryServiceJndiImpl.ALL_NULL_ATTRIBUTES);
        // A wildcard next to a null value still counts as all-wildcard, so a null value is treated
        // here like a wildcard.
        assertRefused(pairs(new SimpleEntry<>("cn", "*"), new SimpleEntry<>("sn", null)),
                DirectoryServiceJndiImpl.ALL_WILDCARD_ATTRIBUTES);
    }

    private void assertRefused(Set<Map.Entry<String, String>> input, String message) {
        IllegalArgumentException e = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> service.buildSearchFilter(input, true));
        assertEquals(message, e.getMessage());
    }

    @Test
    void serverConfigParamsGiveANormalisedDirectoryConfig() {
        ServerConfigParams params = new ServerConfigParams("dir1");
        // The padded, upper-case URL comes back trimmed with its case kept, and the LDAPS scheme
        // still counts as secure.
        params.setLdapUrl("  LDAPS://ldap.example.com:636 ");
        params.setBaseCtxDN("dc=example,dc=com");
        params.setUidAttrID("uid");
        params.setActiveUsersFilter("(active=TRUE)");
        params.setAdditionalFilter("(ou=sales)");
        params.setFqdn("ldap.example.com");
        params.setDNSEnabled(true);

        DirectoryConfig config = params.getDirectoryConfig();
        assertEquals("LDAPS://ldap.example.com:636", config.getUrl());
        assertTrue(config.isSecure());
        assertEquals("dir1", config.getDirectoryId());
        // The active-users and additional filters are joined with &, while
        // getOnlyActiveUsersFilter gives the active part alone.
        assertEquals("(&(active=TRUE)(ou=sales))", config.getActiveUsersFilter());
        assertEquals("(active=TRUE)", config.getOnlyActiveUsersFilter());
        assertTrue(config.isDNSEnabled());
        assertEquals(config, params.getDirectoryConfig());
        // The copy constructor of ServerConfigParams keeps the settings that produce the joined
        // filter.
        assertEquals(config.getActiveUsersFilter(), new ServerConfigParams(params).getDirectoryConfig().getActiveUsersFilter());

        DirectorySimpleConfig other = new DirectorySimpleConfig(config);
        // An out-of-range scope such as 7 is stored as one-level scope, and the copy then differs
        // from the original, so equality covers scope.
        other.setSearchScope(7);
        assertEquals(SearchControls.ONELEVEL_SCOPE, other.getSearchScope());
        assertNotEquals(config, other);
        // A plain ldap scheme is not secure.
        other.setUrl("ldap://ldap.example.com:389");
        assertFalse(other.isSecure());

        DirectorySimpleConfig copy = new DirectorySimpleConfig(config);
        DirectorySimpleConfig otherFilter = new DirectorySimpleConfig(config);
        assertEquals(copy, otherFilter);
        otherFilter.setAdditionalFilter("(ou=support)");
        // Equality covers the additional filter and, below, the DNS flag.
        assertNotEquals(copy, otherFilter);
        DirectorySimpleConfig withoutDns = new DirectorySimpleConfig(config);
        withoutDns.setDNSEnabled(false);
        assertNotEquals(copy, withoutDns);
    }

    @Test
    void factoryGivesAServicePerConfig() {
        DirectoryConfig config = new DirectorySimpleConfig();
        assertEquals(config, DirectoryFactory.getDirectoryService(config).getConfig());
        // A null config falls back to the factory's default config.
        assertEquals(DirectoryFactory.getDirectoryConfig(), DirectoryFactory.getDirectoryService((DirectoryConfig) null).getConfig());
        // The map form keeps each key, tied to a service for that key's config.
        Map<String, DirectoryService> services = DirectoryFactory.getDirectoryService(Map.of("a", config));
        assertEquals(config, services.get("a").getConfig());
    }

    @Test
    void utilsParsePrincipalsAndBaseDNs() {
        assertEquals(Arrays.asList("jdoe", "EXAMPLE"),
                Arrays.asList(DirectoryUtils.parseUserAndRealmFromPrincipal("jdoe@EXAMPLE")));
        assertEquals(Arrays.asList("jdoe", "EXAMPLE"),
                Arrays.asList(DirectoryUtils.parseUserAndRealmFromPrincipal("EXAMPLE\\jdoe")));
        assertEquals(0, DirectoryUtils.parseUserAndRealmFromPrincipal("jdoe").length);
        // The {2} in the base DN is replaced by the realm, and a null realm leaves the placeholder
        // in place.
        assertEquals("ou=people,dc=EXAMPLE", DirectoryUtils.getEffectiveBaseDN("ou=people,dc={2}", "EXAMPLE"));
        assertEquals("ou=people,dc={2}", DirectoryUtils.getEffectiveBaseDN("ou=people,dc={2}", null));
        assertEquals("(!(a=b))", DirectoryUtils.buildNotFilter("(a=b)"));
        // A null value gives an empty filter, and buildAndOrFilter skips null and empty parts,
        // returning a lone part without a wrapper.
        assertEquals("", DirectoryUtils.buildSimpleFilter("a", "=", null));
        assertEquals("(a=b)", DirectoryUtils.buildAndOrFilter(true, "(a=b)", null, ""));
    }

    @Test
    void utilsDecodeSID() {
        byte[] sid = {1, 2, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, (byte) 0xe8, 3, 0, 0};
        // The full array decodes to the expected SID string; cut to its first 12 bytes, the same
        // SID gives null.
        assertEquals("S-1-5-21-1000", DirectoryUtils.decodeSID(sid));
        assertEquals(null, DirectoryUtils.decodeSID(Arrays.copyOf(sid, 12)));
    }

    @Test
    void additionalAuthParamsAreReadFromJson() throws Exception {
        String json = "{\"iwaConfig\":{\"serverPrincipalName\":\"HTTP/cas@EXAMPLE.COM\",\"kerberosRealm\":\"EXAMPLE.COM\","
                + "\"dnsDomain\":\"example.com\",\"kcFqdn\":\"kdc.example.com\",\"kcPort\":88,\"useSRVRecord\":true},"
                + "\"dirAuthMiscParams\":{\"roleFilter\":\"(member={1})\",\"rolesCtxDN\":\"ou=roles\",\"roleAttributeID\":\"cn\","
                + "\"roleAttributeIsDN\":false,\"roleNameAttributeID\":\"cn\",\"roleRecursion\":true,\"allowEmptyPasswords\":false,"
                + "\"adminRoleString\":\"admins\",\"searchScope\":1}}";
        // Wrapping the parsed object in the copy constructor keeps the nested values; the JSON key
        // kcFqdn is read back through getKdcFqdn.
        AdditionalAuthParams params = new AdditionalAuthParams(new ObjectMapper().readValue(json, AdditionalAuthParams.class));
        assertEquals("kdc.example.com", params.getIwaConfig().getKdcFqdn());
        assertTrue(params.getIwaConfig().getUseSRVRecord());
        assertEquals("ou=roles", params.getDirAuthMiscParams().getRolesCtxDN());
        assertTrue(params.getDirAuthMiscParams().isRoleRecursion());
        assertEquals(1, params.getDirAuthMiscParams().getSearchScope());

        // Parsed without the copy, a partial JSON keeps the fields it names, and a missing boolean
        // such as roleRecursion reads as false.
        AdditionalAuthParams partial = new ObjectMapper().readValue(
                "{\"dirAuthMiscParams\":{\"rolesCtxDN\":\"ou=groups\",\"searchScope\":2}}", AdditionalAuthParams.class);
        assertEquals("ou=groups", partial.getDirAuthMiscParams().getRolesCtxDN());
        assertFalse(partial.getDirAuthMiscParams().isRoleRecursion());
    }
}
