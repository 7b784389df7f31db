/*
 * Serialises a response by walking its values recursively. Strings are quoted and escaped, numbers
 * and booleans are written as they stand, and arrays become [...]. Any other object becomes {...}
 * of its public non-static fields, including those inherited from Response, in the order
 * reflection returns them. A null at any depth is written as null.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.ErrorVO;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What every response shares: the error, and toString() writing the public fields as JSON, with
 * nested objects as objects and arrays as arrays.
 */
public abstract class Response {
    public ErrorVO error;

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        write(output, this);
        return output.toString();
    }

    private static void write(StringBuilder output, Object value) {
        if (value == null) {
            output.append("null");
        } else if (value instanceof String) {
            output.append('"');
            for (char c : ((String) value).toCharArray()) {
                // Quote and backslash are the two printable characters that JSON requires to be
                // escaped.
                if (c == '"' || c == '\\') {
                    output.append('\\').append(c);
                } else if (c < 0x20) {
                    output.append(String.format("\\u%04x", (int) c));
                } else {
                    output.append(c);
                }
            }
            output.append('"');
        } else if (value instanceof Number || value instanceof Boolean) {
            output.append(value);
        } else if (value.getClass().isArray()) {
            output.append('[');
            // Array.get boxes primitive elements, so an int[] goes through the Number branch.
            for (int i = 0; i < Array.getLength(value); i++) {
                output.append(i > 0 ? "," : "");
                write(output, Array.get(value, i));
            }
            output.append(']');
        } else {
            output.append('{');
            String separator = "";
            // getFields also lists inherited public fields, so error from this class appears next
            // to a subclass's data.
            for (Field field : value.getClass().getFields()) {
                // Static fields, such as constants, are left out of the output.
                if (Modifier.isStatic(field.getModifiers())) continue;
                output.append(separator).append('"').append(field.getName()).append("\":");
                try {
                    write(output, field.get(value));
                } catch (IllegalAccessException e) {
                    // getFields returns only public fields, so this exception is not expected; it
                    // is rethrown unchecked so that toString can keep its signature.
                    throw new IllegalStateException(e);
                }
                separator = ",";
            }
            output.append('}');
        }
    }
}
