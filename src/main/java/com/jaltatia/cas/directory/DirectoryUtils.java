package com.jaltatia.cas.directory;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class DirectoryUtils {

    private static final Logger LOGGER = LoggerManager.getLogger(DirectoryUtils.class.getName());

    private static final String[] EMPTY_ARRAY = new String[0];
    private static final Pattern USER_REALM_PATTERN = Pattern.compile("[@\\\\/]");

    // This is the place holder in dns name for a realm.
    public static final String REALM_PLACE_HOLDER = "{2}";

    public static final String DN = "dn";

    private static final char BACKSLASH_CHAR = '\\';
    private static final String BACKSLASH_STRING = "\\";
    private static final char EQUAL_CHAR = '=';
    private static final char COMA_CHAR = ',';
    private static final String DN_ATTRIBUTE_STRING = "CN,OU,DC,L,ST,O,C,STREET,UID";
    /**
     * Read once at class load. Names are compared after upper-casing, so entries in the property
     * must be upper case to match.
     */
    private static final List<String> DN_ATTRIBUTE_LIST = Arrays
                    .asList(System.getProperty("com.jaltatia.cas.ldap.dn.attribute", DN_ATTRIBUTE_STRING).split("\\s*,\\s*"));


    private DirectoryUtils() {}

    /**
     * Replaces every {2}. With a null or empty realm the base DN is returned with the placeholder
     * still in it. Example: ou=users,dc={2} with realm corp gives ou=users,dc=corp.
     */
    public static String getEffectiveBaseDN(String baseDN, String realm) {
        // sanity check
        return (CommonUtils.isStringNullOrEmpty(baseDN) || CommonUtils.isStringNullOrEmpty(realm)) ? baseDN
                : baseDN.replace(DirectoryUtils.REALM_PLACE_HOLDER, realm);
    }

    /**
     * Parse user name and realm from the parameter principal.
     *
     * @param principal
     * @return an array of two elements, user name and realm. The result can be an empty array of size 0,
     * if principal is not provided or is not of the valid format.
     */
    public static String[] parseUserAndRealmFromPrincipal(String principal) {

        if (!CommonUtils.isStringNullOrEmpty(principal)) {
            // Splits on '@', '\' or '/'. Only exactly two parts are accepted, so a@b\c and user@
            // (split drops the trailing empty part) give an empty array, while @realm gives an
            // empty user.
            String[] parts = USER_REALM_PATTERN.split(principal);
            if (parts.length == 2) {
                if (principal.indexOf('@') == -1) {
                    // make sure parts[0] is user, [1] is realm
                    String temp = parts[1];
                    parts[1] = parts[0];
                    parts[0] = temp;
                }
                return parts;
            }
        }
        // Zero-length result, so this method never returns null.
        return EMPTY_ARRAY;
    }

    /**
     * Tell if the base DN contains a {2} place holder for a realm in it.
     *
     * @param baseDN
     * @return true if baseDN contains a {2} place holder, false otherwise
     */
    public static boolean isBaseDNWithPlaceHolder(String baseDN) {
        return CommonUtils.isStringNullOrEmpty(baseDN) ? false : baseDN.contains(REALM_PLACE_HOLDER);
    }

    /**
     * Build and | or filter from sub filters. If filters is null or empty, empty string is returned.
     * If there is only valid one subFilter, that subFilter will be returned directly.
     *
     * @param andOp
     *            - true if use & operator, false if use | operator
     * @param filters
     *            - filters that needs to be AND | OR together
     * @return the filter
     */
    public static String buildAndOrFilter(boolean andOp, String... filters) {
        return filters != null ? buildAndOrFilter(andOp, Arrays.asList(filters)) : "";
    }

    /**
     * Build and | or filter from sub filters. If filters is null or empty, empty string is returned.
     * If there is only valid one subFilter, that subFilter will be returned directly.
     *
     * @param andOp
     *            - true if use & operator, false if use | operator
     * @param filters
     *            - filters that needs to be AND | OR together
     * @return the filter
     */
    public static String buildAndOrFilter(boolean andOp, Iterable<String> filters) {
        // LDAP logical binary operator
        String op = andOp ? "(&" : "(|";

        StringBuilder strBuilder = new StringBuilder();
        int validFilterCount = 0;
        if (filters != null) {
            // Null and empty entries are skipped and the rest are concatenated as given, without
            // escaping. Example: ("(a=1)", "", "(b=2)") with andOp gives (&(a=1)(b=2)).
            for (String filter : filters) {
                if (!CommonUtils.isStringNullOrEmpty(filter)) {
                    strBuilder.append(filter);
                    ++validFilterCount;
                }
            }

            // If there is only one valid sub sub filter, return it directly
            // without wrap it with & or | operator
            if (validFilterCount > 1) {
                // Wrapping happens only for two or more filters, so one valid filter comes back
                // bare and none gives "".
                strBuilder.insert(0, op);
                strBuilder.append(")");
            }
        }
        return strBuilder.toString();
    }

    /**
     * Make a not filter
     *
     * @param filter
     * @return not filter
     */
    public static String buildNotFilter(String filter) {
        return CommonUtils.isStringNullOrEmpty(filter) ? "" : "(!" + filter + ")";
    }

    /**
     * Build a LDAP filter string. If any of attrName, operator, value parameters is null or empty, return empty string
     *
     * @param attrName
     * @param operator
     * @param value
     * @return filter in compliance with LDAP filter RFC 4515
     */
    public static String buildSimpleFilter(String attrName, String operator, String value) {
        // The operator goes verbatim between name and value, so ("cn", ">=", "x") gives (cn>=x).
        return CommonUtils.isAnyStringsNullOrEmpty(attrName, operator, value) ? ""
                                        : ("(" + attrName + operator + value + ")");
    }

    /**
     * Layout: byte 0 is the revision, byte 1 the sub-authority count, bytes 2-7 a 48-bit
     * big-endian authority, then 32-bit little-endian sub-authorities. Example: revision 1, count
     * 2, authority 5 and sub-authorities 32 and 544 give S-1-5-32-544.
     */
    public static String decodeSID(byte[] sid) {
        int offset = 8;
        int size = 4; // 32-bit (4 bytes) for storing value

        if (sid != null && sid.length >= offset) {
            final StringBuilder strSid = new StringBuilder("S-");

            // get version type
            int revision = sid[0];
            strSid.append(Integer.toString(revision));

            // next byte is the count of sub authorities
            int countSubAuths = sid[1] & 0xFF;
            // The length must be exactly 8 header bytes plus 4 bytes per sub-authority, so
            // truncated or padded input returns null. Example: a count of 2 needs 16 bytes.
            if (offset + (countSubAuths * size) != sid.length) {
                return null;
            }

            // get authority multi-byte interger with big-endian
            long authority = 0;
            for (int i = 2; i <= 7; i++) {
                // Shifts run from 40 for byte 2 down to 0 for byte 7. The mask stops negative
                // bytes from sign-extending into the higher bits.
                authority |= ((long) (sid[i]& 0xFF)) << (8 * (5 - (i - 2)));
            }
            strSid.append("-");
            strSid.append(Long.toString(authority));

            // iterate all the sub-auths, based on count, with little-endian
            for (int j = 0; j < countSubAuths; j++) {
                // 32-bit (4 bytes) for storing value
                long subAuthority = 0;
                for (int k = 0; k < size; k++) {
                    // Accumulating in a long keeps sub-authorities above 2^31 positive, up to
                    // 4294967295.
                    subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
                }
                strSid.append("-");
                strSid.append(subAuthority);
                offset += size;
            }
            return strSid.toString();
        }

        return null;
    }

    /**
     *  Add escape for LDAP filter
     */
    public static String addEscapeForLDAPFilter(String input, boolean searchFilterOnly) {
        // Null is returned as null, not as "".
        if (CommonUtils.isStringNullOrEmpty(input)) {
            return input;
        }

        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            // this to escape for front-end which already handle by "\\", it won't take "\, " -> "\5c, "
            if (c == BACKSLASH_CHAR && ignoreBackSlash(input, i)) {
                continue;
            }

            // not handling the speical char (LDAP syntax char) for escape
            if (ignoreSyntaxCharacterForEscaping(input, i, c, sb)) {
                continue;
            }
            switch (c) {
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '/':
                    sb.append("\\2F");
                    break;
                case '\\':
                    // With searchFilterOnly false, the cases marked special handling get an extra
                    // leading backslash, e.g. ',' becomes \\2C instead of \2C.
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\5c");
                    break;
                case '{':
                    sb.append("\\7B");
                    break;
                case '}':
                    sb.append("\\7D");
                    break;
                case '"':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\22");
                    break;
                case 0x00:
                    sb.append("\\00");
                    break;
                case ',':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\2C");
                    break;
                // Take care of RDN Escape character per RFC2253
                case '+':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\2B");
                    break;
                case '<':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\3C");
                    break;
                case '>':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\3E");
                    break;
                case '#':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\23");
                    break;
                case ';':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\3B");
                    break;
                case '=':
                    sb.append(getBackSlash(searchFilterOnly));  // this is special handling
                    sb.append("\\3D");
                    break;
                default:
                    // Characters above 0x7F outside the listed Cyrillic and Latin blocks are
                    // written as their UTF-8 bytes in lower-case hex, e.g. the euro sign (U+20AC)
                    // becomes \e2\82\ac. Formatting a negative byte with %02x still yields two
                    // digits.
                    if ((c > 0x7F
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.CYRILLIC)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_EXTENDED_A)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_EXTENDED_B)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_EXTENDED_C)
                                && !Character.UnicodeBlock.of(c).equals(Character.UnicodeBlock.LATIN_EXTENDED_D))) {
                        // handle multi-byte characters
                        try {
                            // a character outside the basic plane is the surrogate pair starting here
                            int codePoint = input.codePointAt(i);
                            // Skips the low surrogate so a supplementary character is encoded only
                            // once.
                            i += Character.charCount(codePoint) - 1;
                            for (byte b : new String(Character.toChars(codePoint)).getBytes("UTF-8")) {
                                sb.append(String.format("\\%02x", b));
                            }
                        } catch (UnsupportedEncodingException e) {
                            LOGGER.logException(e, "An exception occurred during prepare LDAP filter - ", e);
                        }
                    } else {
                        sb.append(c);
                    }
            }
        }

        return sb.toString();
    }

    // Do not escape special (LDAP synt.'s) character like 'ou=reader,ou=backend'
    private static boolean ignoreSyntaxCharacterForEscaping(String input, int i, char c, StringBuilder sb) {

        // An '=' (or a ',' below) stays unescaped when its neighbouring name, trimmed and
        // upper-cased, is in DN_ATTRIBUTE_LIST, so ou=reader,ou=backend passes through unchanged.
        // This runs before the switch, so such characters never reach their escape cases.
        if (c == EQUAL_CHAR && DN_ATTRIBUTE_LIST.contains(getPreviousString(input, i, COMA_CHAR).toUpperCase())) {
            sb.append(c);
            return true;
        }

        // next string in the list means with postfix '=', that will not be ignored
        if (c == COMA_CHAR) {
            // Without a later '=', the whole rest of the input is taken as the name.
            String next = getNextString(input, i, EQUAL_CHAR);
            if (DN_ATTRIBUTE_LIST.contains(next.toUpperCase())) {
                sb.append(c);
                return true;
            }
        }

        return false;
    }

    private static StringBuilder getPreviousChar(String input, int i, char delim, StringBuilder result) {
        if (i == 0) {
            return result;
        }
        char c = input.charAt(i - 1);
        if (c != delim) {
            result.append(c);
            return getPreviousChar(input, i - 1, delim, result);
        }
        return result;
    }

    private static StringBuilder getNextChar(String input, int i, char delim, StringBuilder result) {
        if (i == input.length() - 1) {
            return result;
        }
        char c = input.charAt(i + 1);
        if (c != delim) {
            result.append(c);
            return getNextChar(input, i + 1, delim, result);
        }
        return result;
    }

    // Previous string in the list
    private static String getPreviousString(String input, int i, char delim) {
        return getPreviousChar(input, i, delim, new StringBuilder()).reverse().toString().trim();
    }

    // Next string in the list
    private static String getNextString(String input, int i, char delim) {
        return getNextChar(input, i, delim, new StringBuilder()).toString().trim();
    }

    /**
     * Only the odd-length tail of a backslash run is dropped. A run of n backslashes therefore
     * yields n/2 (rounded down) escaped backslashes, and a lone backslash disappears while the
     * character after it is handled on its own. Example: a\\b becomes a\5cb when searchFilterOnly
     * is true.
     */
    private static boolean ignoreBackSlash(String input, int i) {
        // count starts at 1 for the back slash at position i
        return getContinuousBackSlash(input, i, 1) % 2 == 1;
    }

    private static int getContinuousBackSlash(String input, int i, int count) {
        if (i == input.length() - 1) {
            return count;
        }
        if (input.charAt(i + 1) == BACKSLASH_CHAR) {
            return getContinuousBackSlash(input, i + 1, ++count);
        }
        return count;
    }

    private static String getBackSlash(boolean searchFilterOnly) {
        return searchFilterOnly ? "" : BACKSLASH_STRING;
    }
}
