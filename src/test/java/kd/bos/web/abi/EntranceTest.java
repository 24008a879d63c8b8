/*
 * Drives the entrance endpoints under /abi over real HTTP and checks where each redirect points.
 * Most tests go through location(), which requires a 302, follows it without a cookie, requires a
 * 200 page and returns the Location header for string checks. setUp marks share-1 and share-2 as
 * shared publish records and attaches a collecting handler to the "abi" logger; tearDown undoes
 * both, so the tests do not depend on their order. A null session means an anonymous request,
 * alice-session a signed-in user, and bob-session a session the host answers as signed in more
 * than once.
 */
package kd.bos.web.abi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntranceTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test;
     * the exact count in licensedEntrancesEndOnTheLicenceErrorPageAndLogAtInfo depends on that.
     */
    private final List<LogRecord> logged = new ArrayList<>();
    /**
     * Only collects records; flush and close have nothing to do because nothing is buffered or
     * opened.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void setUp() {
        // The tests expect share-1 and share-2 to be treated as shared, and private-1 or x to be
        // refused.
        System.setProperty("abi.sharePublishRecords", "share-1,share-2");
        // By default, records from child loggers such as "abi.something" also reach a handler on
        // "abi" through parent propagation.
        Logger.getLogger("abi").addHandler(handler);
    }

    @AfterEach
    void tearDown() {
        // Cleared so that other test classes in the same JVM do not inherit the share list.
        System.clearProperty("abi.sharePublishRecords");
        // Without removal, the global logger would keep every earlier instance's handler and keep
        // filling lists that are no longer read.
        Logger.getLogger("abi").removeHandler(handler);
    }

    /**
     * Example: for jumpEntrance.do with resourceType=9, the host answers 302 to a safetyUrl
     * address, that address answers 200, and the returned string is the redirect's Location.
     */
    private static String location(String path, String sessionId) throws Exception {
        HttpResponse<String> redirect = HostClient.get(path, sessionId);
        assertEquals(302, redirect.statusCode(), path);
        HttpResponse<String> page = HostClient.follow(redirect);
        assertEquals(200, page.statusCode(), page.body());
        // orElseThrow fails the test with NoSuchElementException if the redirect carries no
        // Location header.
        return redirect.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void remoteProxyPassesEveryParameterButPath() throws Exception {
        // The path parameter carries an encoded outside URL; the test expects it to be dropped
        // while a=1 and b=2 pass through in order.
        String location = location("/abi/remoteProxy.do?path=http%3A%2F%2Felsewhere&a=1&b=2", null);
        assertTrue(location.contains("targetURL=remote-proxy.html") && location.contains("&a=1&b=2"), location);
        assertFalse(location.contains("elsewhere"), location);
    }

    @Test
    void safetyUrlServesThePageOrEndsOnTheErrorPage() throws Exception {
        // An existing target page is served directly, so a plain get is used here; the missing
        // page instead redirects to error.html, naming missing.html.
        HttpResponse<String> page = HostClient.get("/abi/safetyUrl.do?targetURL=qing-theme-square.html", null);
        assertTrue(page.body().contains("<title>Theme square</title>"), page.body());
        String location = location("/abi/safetyUrl.do?targetURL=missing.html", null);
        assertTrue(location.contains("targetURL=error.html") && location.contains("missing.html"), location);
    }

    @Test
    void jumpEntranceTargetsThePageOfTheResourceType() throws Exception {
        // Type 4 leads to the dashboard page, with resourceId passed on as dsbId and
        // jumpConditions dropped; the chart page keeps jumpConditions and gets no dsbId; the
        // unlisted type 9 also falls to the chart page.
        String dashboard = location("/abi/jumpEntrance.do?resourceType=4&resourceId=r1&subjectId=s1&jumpKey=k1&jumpConditions=c1", null);
        assertTrue(dashboard.contains("targetURL=qing-jump-dashboard.html") && dashboard.contains("dsbId=r1")
                && dashboard.contains("subjectId=s1") && dashboard.contains("jumpKey=k1"), dashboard);
        assertFalse(dashboard.contains("jumpConditions"), dashboard);
        String chart = location("/abi/jumpEntrance.do?resourceType=chart&resourceId=r2&jumpConditions=c2", null);
        assertTrue(chart.contains("targetURL=qing-jump-chart.html") && chart.contains("jumpConditions=c2"), chart);
        assertFalse(chart.contains("dsbId"), chart);
        assertTrue(location("/abi/jumpEntrance.do?resourceType=9", null).contains("targetURL=qing-jump-chart.html"));
    }

    @Test
    void licensedEntrancesEndOnTheLicenceErrorPageAndLogAtInfo() throws Exception {
        // All three entrances refuse even a signed-in user with a shared record, ending on the
        // licence error page.
        for (String entrance : List.of("themeSquareEntrance", "chartPublishViewEntrance", "dashboardPublishViewEntrance")) {
            String location = location("/abi/" + entrance + ".do?publishRecordId=share-1", "alice-session");
            assertTrue(location.contains("targetURL=license-error.html") && location.contains("licence"), location);
        }
        // One INFO record per entrance, three in all; this holds only because the list is fresh
        // for this test.
        assertEquals(3, logged.stream().filter(record -> record.getLevel() == Level.INFO).count());
    }

    @Test
    void chartPublishShareEntranceChecksTheShareRecord() throws Exception {
        // For a shared record the test expects publishRecordId to be copied into bizTag,
        // cardPreview to be kept and a tag parameter to be added.
        String shared = location("/abi/chartPublishShareEntrance.do?publishRecordId=share-1&cardPreview=true", "alice-session");
        assertTrue(shared.contains("targetURL=qing-chart-publishview.html") && shared.contains("publishRecordId=share-1")
                && shared.contains("bizTag=share-1") && shared.contains("cardPreview=true") && shared.contains("tag="), shared);
        String refused = location("/abi/chartPublishShareEntrance.do?publishRecordId=private-1", "alice-session");
        assertTrue(refused.contains("targetURL=closeable-error.html"), refused);
        // The refusal of private-1 is expected to be the last thing logged, at SEVERE.
        assertEquals(Level.SEVERE, logged.get(logged.size() - 1).getLevel());
    }

    @Test
    void dashboardPublishShareEntranceRedirectsToThePreviewWithTheUsersTheme() throws Exception {
        // Unlike the other entrances, this one redirects straight to the preview page rather than
        // through safetyUrl.
        String location = location("/abi/dashboardPublishShareEntrance.do?publishRecordId=share-2", "alice-session");
        assertTrue(location.startsWith(HostClient.BASE + "/abi/dashboard-designer/preview.html?"), location);
        assertTrue(location.contains("share=1") && location.contains("language=zh_CN")
                && location.contains("skin=ierp_%231F9D55") && location.contains("publishRecordId=share-2"), location);
        // Without a session the skin differs from alice's, so the theme is taken from the
        // session's user.
        assertTrue(location("/abi/dashboardPublishShareEntrance.do?publishRecordId=share-2", null)
                .contains("skin=ierp_%235582F3"));
        // x is not in the share list, so it ends on the closeable error page.
        assertTrue(location("/abi/dashboardPublishShareEntrance.do?publishRecordId=x", null)
                .contains("targetURL=closeable-error.html"));
    }

    @Test
    void replicatedLoginIsRefused() throws Exception {
        // Both kinds of entrance refuse bob-session, but on different pages; the + signs in the
        // expected text are form-encoded spaces.
        assertTrue(location("/abi/jumpEntrance.do?resourceType=2", "bob-session").contains("targetURL=error.html"));
        String closable = location("/abi/chartPublishShareEntrance.do?publishRecordId=share-1", "bob-session");
        assertTrue(closable.contains("targetURL=license-error.html") && closable.contains("signed+in+more+than+once"), closable);
    }
}
