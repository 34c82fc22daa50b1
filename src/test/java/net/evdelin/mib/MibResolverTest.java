/*
 * Loads the test resource MIB directory once and captures standard error so that parse failures
 * can be checked later. The tests expect exact node names, instance suffixes after a known node,
 * and the nearest named ancestor followed by the remaining arcs. An OID with no known prefix is
 * expected to come back unchanged. One test builds a two-node module by hand to check numeric and
 * name paths.
 */
package net.evdelin.mib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MibResolverTest {

    static MibResolver resolver;
    static String report;

    @BeforeAll
    static void readTheMibs() throws Exception {
        // The resolver reports bad files on System.err, and finally restores the stream even if
        // construction throws.
        PrintStream saved = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            resolver = new MibResolver(new File(MibResolverTest.class.getResource("/mibs").toURI()));
        } finally {
            System.setErr(saved);
        }
        report = bytes.toString();
    }

    @Test
    void namesOfInstancesNodesAndUnknownOids() {
        assertEquals("sysDescr.0", resolver.resolveName(".1.3.6.1.2.1.1.1.0"));
        assertEquals("system", resolver.resolveName(".1.3.6.1.2.1.1"));
        assertEquals("ifAdminStatus.3", resolver.resolveName(".1.3.6.1.2.1.2.2.1.7.3"));
        assertEquals("ifIndex.5", resolver.resolveName(".1.3.6.1.2.1.2.2.1.1.5"));
        // Column 2 of ifEntry has no name here, so the nearest named ancestor plus the leftover
        // arcs is expected.
        assertEquals("ifEntry.2.3", resolver.resolveName(".1.3.6.1.2.1.2.2.1.2.3"));
        assertEquals("testNotification", resolver.resolveName(".1.3.6.1.2.1.99.0.1"));
        assertEquals("experimental.5", resolver.resolveName(".1.3.6.1.3.5"));
        assertEquals("iso.2", resolver.resolveName(".1.2"));
        assertEquals(".2.5.4", resolver.resolveName(".2.5.4"));
    }

    @Test
    void pathsOfANodeStartAtTheRoot() {
        MibModule mib = new MibModule(new ArrayList<MibModule>(), "TEST");
        // An empty parent name marks iso as a root, and resolveAll runs before any path is read.
        mib.addNode("iso", "", 0);
        mib.addNode("org", "iso", 3);
        mib.resolveAll();
        assertEquals(".1.3", mib.findNode("org").getNumericOid());
        assertEquals(".iso.org", mib.findNode("org").getNamePath());
    }

    @Test
    void aStoppedFileIsReportedAndKeepsWhatCameBefore() {
        assertTrue(report.contains("TEST-SMI.txt: Lexical error at line 25, column 15.  Encountered: \"[\""), report);
        assertTrue(report.contains("notes.txt: Syntax error at line 1"), report);
        // A definition read before a failure still resolves, which shows a stopped file keeps its
        // earlier nodes.
        assertEquals("enterprises.99", resolver.resolveName(".1.3.6.1.4.1.99"));
    }
}
