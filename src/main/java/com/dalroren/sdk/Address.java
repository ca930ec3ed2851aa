/*
 * Wraps an address string of the form "kind:value", where the kind is tel, usr, uid or any other
 * non-empty word. Both factories go through validateAddressParts, which lowercases the kind,
 * strips disallowed characters from the value and checks it against a pattern for that kind. On
 * any failure the factories return null. Because of this, every Address that gets built holds a
 * colon, which getKind and getValue split on.
 */
package com.dalroren.sdk;

import android.text.TextUtils;

import java.util.Locale;

public class Address {
    public static final String KIND_PHONE = "tel";
    public static final String KIND_USERNAME = "usr";
    public static final String KIND_USERID = "uid";

    private String uri;

    private Address(String uri) {
        this.uri = uri;
    }

    public String getKind()  {
        // Splits at the first colon. Later colons stay in the value, and only unknown kinds can
        // keep them, because the known kinds filter colons out.
        int pos = uri.indexOf(':');
        return uri.substring(0, pos);
    }

    public String getValue() {
        int pos = uri.indexOf(':');
        return uri.substring(pos + 1);
    }

    public static Address fromParts(String kind, String value) {
        String uri = validateAddressParts(kind, value);
        if (uri == null) {
            return null;
        }
        return new Address(uri);
    }

    public static Address parse(String uri) {
        uri = validateAddress(uri);
        if (uri == null) {
            return null;
        }
        return new Address(uri);
    }

    private static String validateAddress(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        // Input with no colon returns null here. A colon at either end gives an empty kind or
        // value, which validateAddressParts then rejects.
        int pos = uri.indexOf(':');
        if (pos < 0) {
            return null;
        }
        String kind = uri.substring(0, pos);
        String value = uri.substring(pos + 1);
        return validateAddressParts(kind, value);
    }

    private static String validateAddressParts(String kind, String value) {
        if (TextUtils.isEmpty(kind) || TextUtils.isEmpty(value)) {
            return null;
        }

        String filterPattern = null;
        String validatePattern = null;

        // Kinds match without regard to case and are stored lowercased. Unknown kinds get neither
        // filtering nor validation and pass through as given.
        kind = kind.toLowerCase(Locale.US);
        if (kind.equals(KIND_PHONE)) {
            // For example, "+1 (555) 123-4567" filters to "+15551234567". That is a plus, a
            // nonzero digit, then ten digits, which is within the 8 to 15 allowed.
            filterPattern = "[^0-9+]";
            validatePattern = "^[+]{1}[1-9]{1}[0-9]{8,15}$";

        } else if (kind.equals(KIND_USERNAME)) {
            value = value.toLowerCase(Locale.US);
            filterPattern = "[^a-z0-9.]";
            validatePattern = "^[a-z0-9.]+$";

        } else if (kind.equals(KIND_USERID)) {
            value = value.toLowerCase(Locale.US);
            filterPattern = "[^0-9a-f-]";
            // matches() requires the whole value to match, so this pattern has no anchors yet
            // still demands exactly this dashed lowercase hex layout.
            validatePattern = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        }

        if (filterPattern != null) {
            value = value.replaceAll(filterPattern, "");
        }
        if (validatePattern != null) {
            if (!value.matches(validatePattern)) {
                return null;
            }
        }

        return new StringBuilder(kind).append(':').append(value).toString();
    }

    @Override
    public String toString() {
        return uri;
    }
}
