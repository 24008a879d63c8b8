/*
 * Sends errorEntrance.do an error message encoded as the host expects it, then checks the redirect
 * to safetyUrl and the error page it leads to. The message is first URL-encoded, then
 * Base64-encoded, then URL-encoded again as a query value; the test expects the host to undo the
 * Base64 step and pass the text on still URL-encoded.
 */
package kd.bos.web.abi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class WebHostStartTest {

    @Test
    void errorEntranceRedirectsThroughTheSafetyUrlToTheErrorPage() throws Exception {
        // Example: "Disk full: 100%" URL-encodes to "Disk+full%3A+100%25" before the Base64 step.
        String message = Base64.getEncoder()
                .encodeToString(URLEncoder.encode("Disk full: 100%", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        // Base64 output can contain +, / and =, so it is URL-encoded once more before going into
        // the query.
        HttpResponse<String> redirect = HostClient.get("/abi/errorEntrance.do?errorCode=1&sPromptMessage=retry&errorMessage="
                + URLEncoder.encode(message, StandardCharsets.UTF_8), null);

        assertEquals(302, redirect.statusCode());
        String location = redirect.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(HostClient.BASE + "/abi/safetyUrl.do?"), location);
        assertTrue(location.contains("targetURL=error.html") && location.contains("errorCode=1")
                && location.contains("sPromptMessage=retry"), location);
        // The Location carries the URL-encoded text, not the Base64 form that was sent.
        assertTrue(location.contains("errorMessage=" + URLEncoder.encode("Disk full: 100%", StandardCharsets.UTF_8)), location);
        HttpResponse<String> page = HostClient.follow(redirect);
        assertEquals(200, page.statusCode());
        // The redirect leads to the error page, identified by its title.
        assertTrue(page.body().contains("<title>Error</title>"), page.body());
    }
}
