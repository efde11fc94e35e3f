// Host helper (no outside library stands behind it): reads the string literals of an app class
// from its class file, so the stand-ins answer at the component and provider authority the app's
// own classes name without this host repeating those names.
package com.valneria.mobile_phone.lamembers.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class AppLiterals {
    private AppLiterals() {
    }

    /** The string constants (ldc operands) of the class, in constant pool order. */
    static List<String> of(Class<?> type) {
        String resource = type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class";
        try (InputStream raw = type.getResourceAsStream(resource)) {
            if (raw == null) {
                throw new IllegalStateException("No class file for " + type.getName());
            }
            DataInputStream in = new DataInputStream(raw);
            in.readInt(); // magic
            in.readUnsignedShort(); // minor version
            in.readUnsignedShort(); // major version
            int count = in.readUnsignedShort();
            String[] utf8 = new String[count];
            int[] stringRefs = new int[count];
            int strings = 0;
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: utf8[i] = in.readUTF(); break; // Utf8
                    case 8: stringRefs[strings++] = in.readUnsignedShort(); break; // String
                    case 7: case 16: case 19: case 20: in.skipBytes(2); break; // Class, MethodType, Module, Package
                    case 15: in.skipBytes(3); break; // MethodHandle
                    case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.skipBytes(4); break;
                    case 5: case 6: in.skipBytes(8); i++; break; // Long and Double take two slots
                    default: throw new IOException("Unknown constant pool tag " + tag + " in " + resource);
                }
            }
            List<String> literals = new ArrayList<>();
            for (int i = 0; i < strings; i++) {
                literals.add(utf8[stringRefs[i]]);
            }
            return literals;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + type.getName(), e);
        }
    }

    /** The only literal matching the pattern; fails when there is none or more than one. */
    static String single(Class<?> type, String regex) {
        String found = null;
        for (String literal : of(type)) {
            if (literal.matches(regex)) {
                if (found != null) {
                    throw new IllegalStateException(type.getName() + " has more than one literal matching " + regex);
                }
                found = literal;
            }
        }
        if (found == null) {
            throw new IllegalStateException(type.getName() + " has no literal matching " + regex);
        }
        return found;
    }
}
