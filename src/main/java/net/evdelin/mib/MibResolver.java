package net.evdelin.mib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Gives MIB names to numeric OIDs, from the MIB files of one directory.
 */
public class MibResolver {
    private List<MibModule> mibs = new ArrayList<MibModule>();

    /**
     * Every file of the directory is read into one list of modules, then all are resolved. A file
     * that can't be read to its end, or a module that can't be resolved, is reported on standard
     * error and keeps what was read or resolved before.
     */
    public MibResolver(File dir) {
        File[] files = dir.listFiles();
        if (files == null) throw new IllegalArgumentException("not a directory: " + dir);
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                new MibParser(new MibLexer(text), mibs).parse();
            } catch (IOException | LexicalError e) {
                System.err.println("mib file " + file.getName() + ": " + e.getMessage());
            }
        }
        for (MibModule mib : mibs) {
            try {
                mib.resolveAll();
            } catch (RuntimeException e) {
                // an import from a module that was not read stops that module's resolution
                System.err.println("mib module " + mib.moduleName + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns the label of the deepest known node on the path, followed by the arcs below it,
     * e.g. "sysDescr.0" for ".1.3.6.1.2.1.1.1.0"; an OID under no known node comes back as given.
     */
    public String resolveName(String oid) {
        String[] arcs = oid.substring(1).split("\\.");
        if (!arcs[0].equals("1")) return oid;
        MibModule.MibNode deepest = null;
        int depth = 0;
        for (MibModule mib : mibs) {
            MibModule.MibNode node = mib.isoRoot;
            if (node == null) continue;
            int i = 1;
            for (MibModule.MibNode child; i < arcs.length && (child = findChild(node, arcs[i])) != null; i++) {
                node = child;
            }
            if (i > depth) {
                deepest = node;
                depth = i;
            }
        }
        if (deepest == null) return oid;
        StringBuilder name = new StringBuilder(deepest.label);
        for (int i = depth; i < arcs.length; i++) name.append('.').append(arcs[i]);
        return name.toString();
    }

    private static MibModule.MibNode findChild(MibModule.MibNode node, String arc) {
        try {
            return node.findChild(Integer.parseInt(arc));
        } catch (NumberFormatException e) {
            // an arc past the range of int names no node
            return null;
        }
    }
}
