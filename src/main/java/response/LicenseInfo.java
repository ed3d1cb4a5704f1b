/*
 * Collects a licence reply. ReplyParser sets the scalar fields by name and adds each license,
 * policy or content element it meets to items, policies or contents, which it finds by those field
 * names. The lists are created empty here, never replaced, and returned directly, so callers see
 * the parsed objects and can change the lists.
 */
package response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.Content2;
import server.License2;
import server.Policy2;

/**
 * The licence server's reply to a licence request: the licences issued (one item per licence
 * asked for, each with its own error code), their policies and contents, and the server's clock
 * with the time lag it allows. Its fields are filled as the reply is parsed.
 */
public class LicenseInfo {
    int errorCode;
    Date serverTime;
    /**
     * Stays 0 when the reply has no matching element.
     */
    long allowedTimeLag;
    final List<License2> items = new ArrayList<License2>();
    final List<Policy2> policies = new ArrayList<Policy2>();
    final List<Content2> contents = new ArrayList<Content2>();

    public int getErrorCode() {
        return errorCode;
    }

    public Date getServerTime() {
        return serverTime;
    }

    /**
     * In milliseconds.
     */
    public long getAllowedTimeLag() {
        return allowedTimeLag;
    }

    public List<License2> getItems() {
        return items;
    }

    public List<Policy2> getPolicies() {
        return policies;
    }

    public List<Content2> getContents() {
        return contents;
    }
}
