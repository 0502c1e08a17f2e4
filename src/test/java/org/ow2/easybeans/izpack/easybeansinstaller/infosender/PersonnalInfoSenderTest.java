/*
 * Checks that constructing PersonnalInfoSender with a directory path is enough to send one report:
 * the test writes ezb.properties into a temporary folder and calls nothing else on the sender. It
 * then expects a PUT on the receiver whose query carries the version and email read from that
 * file.
 */
package org.ow2.easybeans.izpack.easybeansinstaller.infosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.util.geolocation.client.ReportReceiver;

/**
 * The installer's notification, read from ezb.properties.
 */
public class PersonnalInfoSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sendsEasyBeansReportFromEzbProperties() throws Exception {
        // The proxy keys are present but empty, so the report should go straight to the receiver,
        // as in GeoClientTest's direct case.
        Files.writeString(folder.newFile("ezb.properties").toPath(),
                "lastversion=1.0.2\nemail=jane@example.org\nproxyaddress=\nproxyport=\nproxyuser=\nproxypwd=\n");
        try (ReportReceiver receiver = new ReportReceiver()) {
            new PersonnalInfoSender(folder.getRoot().getPath() + File.separator);

            ReportReceiver.Request request = receiver.next();
            assertEquals("PUT", request.method);
            // The sender adds product=EasyBeans itself, and version is taken from lastversion; a
            // path-only URI shows the request came directly rather than through a proxy.
            assertTrue(request.uri, request.uri.startsWith("/geolocation?product=EasyBeans&version=1.0.2&email=jane@example.org&"));
        }
    }
}
