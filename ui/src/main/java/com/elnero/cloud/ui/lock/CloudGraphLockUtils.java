package com.elnero.cloud.ui.lock;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.certificates.HttpAgent;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.serializers.json.GraphLock;
import com.paterva.elnero.serializers.json.GraphMeta;
import com.paterva.elnero.util.NormalException;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.keycloak.representations.AccessToken;

/**
 * Helpers that read, take and release the lock on a cloud graph through the cloud sync "/graphs/"
 * endpoint. Every outcome is reduced to a single boolean.
 */
public class CloudGraphLockUtils {

    private static final Logger LOG = Logger.getLogger(CloudGraphLockUtils.class.getName());

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Queries the Cloud Graph metadata.
     * <p>
     * Returns {@code true} if the graph has a lock owned by the current user,
     * or if the server reports the lock graph 404 error.
     * </p>
     *
     * @param cloudAuth An AuthN/AuthZ service pointer.
     * @param graphID A pointer to the cloud graph.
     * @return {@code true} if the lock is owned by the current user,
     * {@code false} otherwise.
     * @throws Exception Unrecoverable exception during URL and I/O.
     */
    public static boolean findGraph(CloudAuth cloudAuth, GraphID graphID) throws Exception {
        // A GET on the graph gives true when its lock is owned by the current user, or when the
        // server reports the lock-graph 404 error. A graph with no lock gives false.
        return apiQuery(cloudAuth, graphID.toString(), HttpAgent.HttpMethod.GET);
    }

    /**
     * Verify that the user is allowed to edit the Cloud Graph.
     * <p>
     * If the owner of the lock is the same as the user, then the user is
     * allowed to edit the Cloud Graph. If the owner is someone else, then
     * the graph is locked and should be viewed in read-only mode.
     * </p>
     *
     * @see #findGraph(com.elnero.cloud.CloudAuth, com.paterva.elnero.core.GraphID)
     *
     * @param cloudAuth An AuthN/AuthZ service pointer.
     * @param graphID A pointer to the cloud graph.
     * @return {@code true} if the graph can be locked, {@code false} otherwise.
     * @throws Exception Unrecoverable exception during URL and I/O.
     */
    public static boolean canEdit(CloudAuth cloudAuth, GraphID graphID) throws Exception {
        // A PUT on "/lock" asks for the lock. The result is true only when the returned lock owner
        // is the current user's email, or on the lock-graph 404 error.
        return apiQuery(cloudAuth, graphID + "/lock", HttpAgent.HttpMethod.PUT);
    }

    /**
     * Uses the default CloudAuth. True when the DELETE response carries no lock, or carries a lock
     * owned by the current user.
     */
    public static boolean removeLock(GraphID graphID) throws Exception {
        CloudAuth cloudAuth = CloudAuth.getDefault();
        return apiQuery(cloudAuth, graphID + "/lock", HttpAgent.HttpMethod.DELETE);
    }

    /**
     * Result rules: true when the body parses and its lock owner equals the token email. With no
     * lock in the body, only DELETE counts as success. On the lock-graph 404 error, only GET and
     * PUT count as success. JSON errors propagate, and any other IOException gives false.
     */
    private static boolean apiQuery(CloudAuth cloudAuth, String path, HttpAgent.HttpMethod method) throws Exception {
        boolean success = false;

        HttpAgent httpAgent = createHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/graphs/" + path);
        try {
            switch (method) {
                case GET:
                    httpAgent.doGet();
                    break;
                case PUT:
                    httpAgent.doPut();
                    break;
                case DELETE:
                    httpAgent.doDelete();
                    break;
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
            String str = httpAgent.getContentAsString();
            LOG.log(Level.FINE, "Result: {0}", str);

            // With no access token or no email in it, the body is never parsed and the result
            // stays false.
            AccessToken accessToken = cloudAuth.getAccessToken();
            if (accessToken != null) {
                String email = accessToken.getEmail();
                if (email != null) {
                    // No exception reading, infers HTTP 200
                    GraphMeta graphMeta = mapper.readValue(str, GraphMeta.class);
                    GraphLock graphLock = graphMeta.getLock();
                    if (graphLock != null) {
                        if (email.equals(graphLock.getOwner())) {
                            // Owner of the lock
                            success = true;
                        }
                    } else {
                        // Reached only for DELETE among the handled methods, so a release with no
                        // remaining lock counts as success.
                        if (!HttpAgent.HttpMethod.GET.equals(method) && !HttpAgent.HttpMethod.PUT.equals(method)) {
                            success = true;
                        }
                    }
                }
            }
        } catch (JsonProcessingException ex) {
            // JsonProcessingException extends IOException. This clause rethrows malformed bodies
            // before the IOException handler can read them as HTTP errors.
            throw ex;
        } catch (IOException ex) {
            // An IOException other than the lock-graph 404 yields false rather than an exception.
            boolean errorFound = checkCloudGraphError(ex, CloudGraphError.GRAPH_CONTROLLER_LOCK_GRAPH_404);
            if (errorFound) {
                if (HttpAgent.HttpMethod.GET.equals(method) || HttpAgent.HttpMethod.PUT.equals(method)) {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * The token is read once here, so this agent never picks up a token refreshed after it was
     * built.
     */
    private static HttpAgent createHttpAgent(CloudAuth cloudAuth, String urlStr) throws Exception {
        String accessToken = cloudAuth.getAccessTokenString();

        URL url = new URL(urlStr);
        HttpAgent httpAgent = new HttpAgent(url);
        httpAgent.setAccessToken(accessToken);
        return httpAgent;
    }

    // Searches up to 7 levels of causes for the HTTP response code of the given error
    private static boolean checkCloudGraphError(Exception ex, CloudGraphError errorToFind) {
        boolean errorFound = false;

        Throwable throwable;
        int count;

        try {
            if (ex instanceof IOException) {
                throwable = ex.getCause();
                count = 0;
                // The search starts at the cause, so the IOException's own message is never
                // checked. At most 7 causes are examined. A match depends on the "Unexpected HTTP
                // response: <code>" wording in the message.
                while (throwable != null && count < 7) {

                    String innerMessage = throwable.getMessage();
                    if (innerMessage != null) {
                        if (innerMessage.contains("Unexpected HTTP response: " + errorToFind.getCode())) {
                            errorFound = true;
                            LOG.log(Level.WARNING, errorToFind.getMsg() + ": {0}", innerMessage);
                            break;
                        }
                    }
                    throwable = throwable.getCause();
                    count++;
                }

            }
        } catch (Exception ex1) {
            NormalException.logStackTrace(ex1);
        }

        return errorFound;
    }
}
