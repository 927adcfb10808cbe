/*
 * Builds and queues HTTP requests to the remote service through Volley, turns the JSON or text
 * replies into domain objects and hands them, or a VolleyError, to a caller-supplied
 * VolleyListener. Most methods follow one path: derive a URL from a RemoteConfig through
 * UrlBuilder, create a request whose success handler parses the body and whose error handler
 * forwards the error, then add it through TeltetroApplication and return what that add call
 * returns. Several methods instead pass a CancelableAuthListener to
 * AuthSchemeFactory.isAccessAllowed, so the request is produced in its buildRequest callback, and
 * return that listener. The only mutable state is a per-platform cache of default groups, which
 * reset empties. Program id lists are fetched page by page, each reply appended to a caller-owned
 * IdList until it holds the reported count.
 */
package com.teltetro.android.dao;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.CancelableAuthListener;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.Emission;
import com.teltetro.android.bo.Group;
import com.teltetro.android.bo.IdList;
import com.teltetro.android.bo.Language;
import com.teltetro.android.bo.LoginResponse;
import com.teltetro.android.bo.Mount;
import com.teltetro.android.bo.NonValidUserCreationResult;
import com.teltetro.android.bo.Program;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with a protected constructor, so only code in this package can create instances; the
 * DaoFactory it receives supplies the server clock that updateTime adjusts.
 */
public final class Dao {
	/**
	 * Multipart format constants: CRLF line ending, the two-hyphen prefix written before a
	 * boundary, and the boundary marker itself.
	 */
	public static final String ENDOFLINE = "\r\n";
	public static final String TWOHYPHENS = "--";
    public static final String  BOUNDARY       =     "-----------------------5446a6465e56465dsf4ds6f5SDQSL";
    /**
     * Page size for every follow-up page in getFutureProgramIdsNoAuth and
     * getPreviousProgramIdsNoAuth; only the first page uses the size the caller passes.
     */
    public static final long BERP_SIZE = 200L;

    public static final String PASSWORD_UPDATE_SUCCESS = "UPDATED";

    /**
     * Kept only to reach the server clock when a time reply arrives.
     */
    private final DaoFactory factory;
    /**
     * Default groups keyed by platform string; filled by getDefaultGroup's success handler and
     * emptied by reset.
     */
    private final Map<String,Group> groups = new HashMap<>();

    protected Dao(DaoFactory factory) {
    	this.factory = factory;
	}

	/**
	 * Class.forName initializes each class as well as loading it, so their static initializers run
	 * on whichever thread calls this; any failure, including a missing class, surfaces as a
	 * RuntimeException wrapping the cause.
	 */
	public static void initAsyncTasks() throws RuntimeException {
		// Forces loading of the AsyncTask classes on the calling thread
		try {
			Class.forName("com.teltetro.android.dao.MuteTeltetroAsyncTask");
			Class.forName("com.teltetro.android.dao.TeltetroAsyncTask");
			Class.forName("android.os.AsyncTask");
		} catch (Exception e) {
			throw new RuntimeException("Error initializing AsyncTasks", e);
		}
	}

	/**
	 * With cache false the request asks every cache to revalidate; with cache true it accepts a
	 * cached copy up to 30 seconds past expiry.
	 */
	static void setCacheHeaders(HttpURLConnection c, boolean cache) {
		if (!cache) {
			c.addRequestProperty("Cache-Control", "no-cache");
		} else {
			c.addRequestProperty("Cache-Control", "max-stale=30"); // accept responses stale by up to 30 seconds
		}
		// setUseCaches affects only this connection, while setDefaultUseCaches changes the default
		// for URLConnections created afterwards, so each call here also sets the process-wide
		// default.
		c.setUseCaches(cache);
		c.setDefaultUseCaches(cache);
	}

	/** This works up to 2147483647 bytes. */
	static byte[] getBytes(Context context, Uri uri) throws IOException {
		// A content resolver can return null instead of throwing; that case is turned into an
		// IOException so callers handle a single failure type.
		InputStream is = context.getContentResolver().openInputStream(uri);
		if (is == null) {
			throw new IOException("Unable to get content from " + uri);
		}
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// The chunk size comes from DaoFactory.BUFFER_SIZE, not from the private BUFFER_SIZE field
		// declared further down in this class.
		int bufferSize = DaoFactory.BUFFER_SIZE;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// The first read happens before the loop so the loop test sees its result; read returns -1
		// only at end of stream, and a zero-length read just writes nothing and goes round again.
		len = is.read(buffer, 0, bufferSize);
		while (-1 != len) {
			byteBuffer.write(buffer, 0, len);
			len = is.read(buffer, 0, bufferSize);
		}
		is.close();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
		// written.
		byteBuffer.close();
		return byteBuffer.toByteArray();
	}

	/**
	 * A null file yields null rather than an exception; registerMultipart relies on this to leave
	 * out the image part when no image is given.
	 */
	static byte[] getBytes(Context context, File file) throws IOException {
		if (file == null)
			return null;
		return Dao.getBytes(context, Uri.fromFile(file));
	}

	/**
	 * Rejects null and empty values by throwing a plain Exception carrying errorMsg, which callers
	 * may pass as null, giving an exception with no message; only a non-empty value is stored.
	 */
	private void addNonNullPair(Map<String, String> data, String name, String value, String errorMsg) throws Exception {
		if (value == null || value.length() == 0) {
			throw new Exception(errorMsg);
		}
        data.put(name, value);
    }

	/**
	 * 4096-byte size held privately; the stream copy above reads with the factory's constant
	 * instead.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Generates a form data that can be sent as a POST request.
	 *
	 * @param parameters
	 * @return a string of posted data
	 * @throws UnsupportedEncodingException
	 */
	private String buildPostBody(Map<String, String> parameters) throws UnsupportedEncodingException {
	    StringBuilder result = new StringBuilder();
	    // Tracks whether an entry has been seen so that every later entry is preceded by "&".
	    boolean first = true;

	    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
	        // The "&" is appended before the null checks below, so a skipped entry still adds its
	        // separator; entries come out in the map's iteration order.
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        final String name = parameter.getKey();
	        final String value = parameter.getValue();
            // Entries with a null name or value are logged and dropped instead of being encoded as
            // the text "null".
            if (name == null) {
                Ln.w("NULL pair name !!!");
                continue;
            }
            if (value == null) {
                Ln.d("Null value for %s ignored", name);
                continue;
            }

            // URLEncoder applies form encoding, so for name "a b" and value "x&y" the pair becomes
            // "a+b=x%26y".
            result.append(URLEncoder.encode(name, "UTF-8"));
	        result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
	    }

	    return result.toString();
	}

    // ------------------------------------------------------------------------------------------------
    // Requetes Volley
    // ------------------------------------------------------------------------------------------------



    public Request<?> updateTime(final RemoteConfig config) {
        // The time endpoint is the JSON service base plus "/time" and is reached with no access
        // check.
        String platformGroupUrl = new UrlBuilder(config).buildJsonServiceUrl();

        final TeltetroStringRequest request = new TeltetroStringRequest(Request.Method.GET, String.format("%s/time", platformGroupUrl),
                new Response.Listener<String>() {
                    public void onResponse(String time) {
                        try {
                            // The reply body must be a bare number; a reply of "1500" synchronizes
                            // the server clock to 1500, while non-numeric text throws
                            // NumberFormatException, which is only logged.
                            final long servertime = Long.valueOf(time);
                            Ln.v("Server time is %d", servertime);
                            factory.getServerClock().synchronizeTime(servertime);
                        } catch (Exception e) {
                            // Only the exception's cause is logged, not the exception itself; a
                            // failed time sync never reaches any caller.
                            Ln.e(e.getCause(), "Unable to synchronize time: ");
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Ln.e(error.getCause(), "Unable to synchronize time: ");
            }
        });

        // Nothing is delivered to a caller; the outcome is only the clock update or a log entry.
        return TeltetroApplication.getInstance().add(request);
    }


    /**
     * Builds the per-id URL and defers to the URL overload; for peid 42 the URL ends in
     * "/programElement/42?include=CONF".
     */
    @UiThread
    public CancelableAuthListener loadProgramElement(final Context context, RemoteConfig rc, final long peid, final VolleyListener<ProgramElement> listener) {
        String platformGroupUrl = new UrlBuilder(rc).buildJsonServiceUrl();
        final String url = platformGroupUrl + "/programElement/" + peid + "?include=CONF";

        return loadProgramElement(context, rc, url, listener);
    }

    /**
     * The request is created only inside buildRequest, so it exists only once the access check
     * invokes that callback; the returned CancelableAuthListener is the caller's handle for that
     * pending work.
     */
    @UiThread
    public CancelableAuthListener loadProgramElement(final Context context, final RemoteConfig config, final String url, final VolleyListener<ProgramElement> listener) {
        return AuthSchemeFactory.isAccessAllowed(context, config, new CancelableAuthListener(listener) {
            @Override
            public Request<?> buildRequest(User user) {

                return new TeltetroJsonObjectRequest(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resObject) {
                        try {
                            // ProgramElement.parse receives the listener itself and delivers the
                            // result through it; this catch turns only exceptions thrown by parse
                            // into a VolleyError.
                            ProgramElement.parse(context, config, resObject, listener);
                        } catch (Exception e) {
                            listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // When Volley has no network response, as with a timeout or no connection,
                        // the status is logged as -1.
                        Ln.v("Wrong response '%d/%s' from %s",
                                null != error.networkResponse? error.networkResponse.statusCode: -1,
                                error.getMessage(),
                                url
                        );

                        listener.onErrorResponse(error);
                    }
                });
            }
        });
    }

    /**
     * Unlike the JSON calls, the URL is built from the base web-service URL plus
     * "/teltetro/services/emission/" and the id, and the reply is parsed as plain text.
     */
    public CancelableAuthListener loadEmission(final Context context, final RemoteConfig config, final long id, final VolleyListener<Emission> listener) {
    	return AuthSchemeFactory.isAccessAllowed(context, config, new CancelableAuthListener(listener) {
			@Override
			public Request<?> buildRequest(final User user) {
				final String url = new UrlBuilder(config).buildBaseWsUrl() + "/teltetro/services/emission/" + id;
				final TeltetroStringRequest request = new TeltetroStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A parse failure is reported with the emission id in the error
							// message so the failing id can be told apart in logs.
							final Emission emission = Emission.parse(response);
							listener.onResponse(emission);
						} catch (Exception e) {
							listener.onErrorResponse(new VolleyError("Unable to get emission " + id, e));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onErrorResponse(error);
					}
				});

				return request;
			}
		});
    }

      
    /**
     * A null config is reported through the listener at once and null is returned, so no access
     * check runs; callers must accept a null handle.
     */
    public CancelableAuthListener getChannelComments(@NonNull final Context context, RemoteConfig remoteConfig, final long channelId, final int first, final int size, final VolleyListener<CommentList> listener) {
        if (null == remoteConfig) {
            listener.onErrorResponse(new VolleyError("Null context"));
            return null;
        }
        // The parameter is copied into a final local because the anonymous listener below can only
        // capture final variables.
        final RemoteConfig config = remoteConfig;
        return AuthSchemeFactory.isAccessAllowed(context, config, new CancelableAuthListener(listener) {
            @Override
            public Request<?> buildRequest(User user) {
                String url = new UrlBuilder(config).buildJsonServiceUrl();

                // For first 0, size 20 and channel 7 the query is
                // "/comments?first=0&size=20&channelId=7&status=APPROVED", asking only for
                // approved comments.
                url += "/comments?first=" + first + "&size=" + size + "&channelId=" + channelId + "&status=APPROVED";

                return new TeltetroJsonObjectRequest(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resObject) {
                        try {
                            final CommentList comments = Comment.parseList(resObject);
                            listener.onResponse(comments);
                        } catch (Exception e) {
                            listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onErrorResponse(error);
                    }
                });
            }
        });
    }

    /**
     * Runs without any access check; a null program element is reported through the listener and
     * null is returned.
     */
    public Request<?> getBroadcastCommentNoAuth(@NonNull RemoteConfig remoteConfig, final ProgramElement pe, final int first, final int size, @NonNull final VolleyListener<CommentList> listener) {
        if (null == pe) {
            Ln.w("No ProgramELement : No comments !");
            listener.onErrorResponse(new VolleyError("No element"));
            return null;
        }

        final long programElementbroadcastId = pe.getBroadcastId();
        final long broadcastId;

        // A positive source broadcast id takes precedence: source 12 with broadcast 55 queries 12,
        // while source 0 with broadcast 55 queries 55.
        if (pe.getSourceBroadcastId() > 0) {
            broadcastId = pe.getSourceBroadcastId();
        }
        else {
            broadcastId = programElementbroadcastId;
        }

        final String url = new UrlBuilder(remoteConfig).buildJsonServiceUrl()
                + "/comments?first=" + first + "&size=" + size + "&broadcastId=" + broadcastId + "&status=APPROVED";

        final Request<?> request = new TeltetroJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resObject) {
                try {
                    final CommentList comments = Comment.parseList(resObject);
                    listener.onResponse(comments);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable to get comments", e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    public Request<?> getFutureProgramIdsNoAuth(final RemoteConfig config, final IdList partialIdList, final long channelId, final String tag, final long size, final VolleyListener<IdList> listener) {
        String platformGroupUrl = new UrlBuilder(config).buildJsonServiceUrl();
        // The offset "first" is the number of ids already collected, so each call asks for the
        // page after them; with after=-1 and ascending order this walks forward through upcoming
        // programs.
        String urlFuturIds = platformGroupUrl + "/program/ids?after=-1&channelId=" + channelId + "&orderType=ASC&first=" + partialIdList.getIds().size() + "&size=" + size;
        if (tag != null && tag.length() > 0) {
            try {
                // If encoding the tag fails, the failure is logged and the request is sent with no
                // tag filter.
                urlFuturIds += "&tags=" + URLEncoder.encode(tag, "UTF-8");
            } catch (Exception e) {
                Ln.w(e, "Unable to encode tag '" + tag + ": ");
            }
        }

        final Request<?> request = new TeltetroJsonObjectRequest(urlFuturIds,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    try {
                        IdList idList = IdList.parse(response);
                        // The caller's IdList is changed in place: new ids are appended and its
                        // count is overwritten with the total the server reports.
                        partialIdList.getIds().addAll(idList.getIds());
                        partialIdList.setCount(idList.getCount());
                        // Completion is when collected ids reach the reported count; for a count
                        // of 450 and a first size of 100, pages arrive at offsets 0, 100 and 300
                        // before the listener receives the list.
                        if (partialIdList.getIds().size() >= partialIdList.getCount())
                            listener.onResponse(partialIdList);
                        else {
                            // Later pages use BERP_SIZE and are queued from this callback, so only
                            // the first page's request is returned to the caller.
                            Dao.this.getFutureProgramIdsNoAuth(config, partialIdList, channelId, tag, BERP_SIZE, listener);
                        }
                    } catch (Exception e) {
                        listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                    }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });


        return TeltetroApplication.getInstance().add(request);
    }
    public Request<?> getPreviousProgramIdsNoAuth(final RemoteConfig config, final IdList partialIdList, final long channelId, final String tag, final long size, final VolleyListener<IdList> listener) {
        String platformGroupUrl = new UrlBuilder(config).buildJsonServiceUrl();
        // Mirrors the forward paging, but walks backwards with before=-1, descending order and
        // downloadable=true, so only downloadable past programs are collected.
        String urlPreviousIds = platformGroupUrl + "/program/ids?before=-1&channelId=" + channelId +
                "&orderType=DESC&downloadable=true&first=" + partialIdList.getIds().size() + "&size=" + size;
        if (tag != null && tag.length() > 0) {
            try {
                urlPreviousIds += "&tags=" + URLEncoder.encode(tag, "UTF-8");
            } catch (Exception e) {
                Ln.w(e, "Unable to encode tag '" + tag + ": ");
            }
        }

        final Request<?> request = new TeltetroJsonObjectRequest(urlPreviousIds, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resObject) {
                    try {
                        IdList idList = IdList.parse(resObject);
                        partialIdList.getIds().addAll(idList.getIds());
                        partialIdList.setCount(idList.getCount());
                        // Same completion test as the forward variant: the filled IdList is
                        // delivered once its size reaches the reported count.
                        if (partialIdList.getIds().size() >= partialIdList.getCount())
                            listener.onResponse(partialIdList);
                        else {
                            // Each follow-up page asks for BERP_SIZE ids starting at the current
                            // list size.
                            Dao.this.getPreviousProgramIdsNoAuth(config, partialIdList, channelId, tag, BERP_SIZE, listener);
                        }
                    } catch (Exception e) {
                        listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                    }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    /**
     * The Icecast service URL with "/" and the id appended is fetched after the access check, and
     * the text reply is parsed into a Mount.
     */
    @WorkerThread
    public CancelableAuthListener loadMount(final Context context, final RemoteConfig config, final long icecastId, final VolleyListener<Mount> listener) {
        return AuthSchemeFactory.isAccessAllowed(context, config, new CancelableAuthListener(listener) {
            @Override
            public Request<?> buildRequest(User user) {
                final String url = new UrlBuilder(config).buildIcecastServiceUrl()+"/"+icecastId;
                return new TeltetroStringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Mount mount=Mount.parse(response);
                            listener.onResponse(mount);
                        } catch (Exception e) {
                            listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onErrorResponse(error);
                    }
                });
            }
        });
    }

    @WorkerThread
    public Request<?> getNextProgramElementNoAuth(final Context context, final RemoteConfig config, final long channelId, final VolleyListener<ProgramElement> listener) {
        String platformGroupUrl = new UrlBuilder(config).buildJsonServiceUrl();
        // The uniqueness parameter carries the current time in milliseconds, so every call has a
        // distinct URL and cannot match an earlier cached reply keyed on the URL; size=1 asks for
        // only the next program.
        final String urlNextProgramElement = platformGroupUrl + "/program?after=-1&channelId=" + channelId + "&first=0&size=1&include=CONF&uniqueness=" + System.currentTimeMillis();

        final Request<?> request = new TeltetroJsonObjectRequest(urlNextProgramElement,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resProgram) {
                    try {
                        Program.parse(context, config, resProgram, new VolleyListener<Program>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                listener.onErrorResponse(error);
                            }

                            @Override
                            public void onResponse(Program response) {
                                // A null program or one with no elements is delivered as a null
                                // ProgramElement, not as an error, so listeners must accept null.
                                if( (null != response) && (!response.getElements().isEmpty()) )
                                    listener.onResponse(response.getElements().get(0));
                                else
                                    listener.onResponse(null);
                            }
                        });
                    } catch (Exception e) {
                        listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                    }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    public CancelableAuthListener loadUser(final Context context, final RemoteConfig config, final long userId, final VolleyListener<User> listener) {
        return AuthSchemeFactory.isAccessAllowed(context, config, new CancelableAuthListener(listener) {
            // The user passed in by the access check is ignored; the profile fetched is the one
            // named by userId.
            @Override
            public Request<?> buildRequest(User ignored) {

                String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
                final String userUrl = baseServicesUrl + "/user/" + userId;

                final Request<?> request = new TeltetroJsonObjectRequest(userUrl,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    final User user = User.parse(response);
                                    listener.onResponse(user);
                                } catch (Exception e) {
                                    listener.onErrorResponse(new VolleyError("Error parsing user", e));
                                }
                            }
                        },  new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError err) {
                                listener.onErrorResponse(err);
                            }
                        });
                return request;
            }
        });
    }


    public Request<String> updateCurrentUser(RemoteConfig config, String mail, String forename, String lastname, String link, String description, final VolleyListener<User> listener) {
        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String updateUserUrl = baseServicesUrl + "/current/auth/update";

        Map<String,String> params = new HashMap<>();

        if( null != mail )
            params.put("newMail", mail.trim());

        if( null != forename )
            params.put("forename", forename.trim());

        if( null != lastname )
            params.put("lastname", lastname.trim());

        if( null != description )
            params.put("newDescription", description.trim());

        if( null != link )
            params.put("newLink", link.trim());

        final Request<String> request = new PostFormRequest(updateUserUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is expected to be the updated user, parsed from the text body.
                    final User user = User.parse(response);
                    listener.onResponse(user);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable to update authenticated user", e));
                }
            }
        },  new Response.ErrorListener() {
            public void onErrorResponse(VolleyError err) {
                listener.onErrorResponse(err);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    /**
     * A null config is reported through the listener and null is returned instead of building a
     * URL.
     */
    public Request<?> getAuthenticatedUser(RemoteConfig config, final VolleyListener<User> listener) {
        if (null == config) {
            listener.onErrorResponse(new VolleyError("No config"));
            return null;
        }
        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String authenticatedUserUrl = baseServicesUrl + "/current/auth/get";


        // GET on "/current/auth/get" returns the user tied to the current session; login uses this
        // to deliver the logged-in User.
        final Request<?> request = new TeltetroStringRequest(Request.Method.GET, authenticatedUserUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final User user = User.parse(response);
                    listener.onResponse(user);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });


        return TeltetroApplication.getInstance().add(request);
    }


    public Request<?> getChannels(RemoteConfig config, final VolleyListener<List<Channel>> listener, final long groupId) {

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        // The group id is the last path segment, so group 3 fetches "/channels/3".
        final String channelsUrl = baseServicesUrl + "/channels/" + groupId;

        final Request<?> request = new TeltetroStringRequest(Request.Method.GET, channelsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final List<Channel> channels = Channel.parseList(response);
                    listener.onResponse(channels);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable to get channel list", e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }
    
    public Request<String> login(final RemoteConfig config, final String login, final String password, final VolleyListener<User> listener) {

        // Missing credentials are reported through the listener before any URL is built, and null
        // is returned.
        if (Misc.isEmpty(login)) {
            listener.onErrorResponse(new VolleyError("No login provided"));
            return null;
        }

        if (Misc.isEmpty(password)) {
            listener.onErrorResponse(new VolleyError("No password provided"));
            return null;
        }

        String loginUrl = new UrlBuilder(config).buildLoginUrl();

        final Request<String> request = new TeltetroStringRequest(Request.Method.POST, loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    LoginResponse loginResponse = LoginResponse.parse(response);

                    // A reply that parses to null is treated as a failed login and delivered as a
                    // null User, not as an error.
                    if( null == loginResponse ) {
                        Ln.w("Unable to login : wrong response");
                        listener.onResponse(null);
                    }
                    else {
                        // On success DaoFactory's reset runs first, then a second request fetches
                        // the current user; the listener receives that User or its error, never
                        // the login reply.
                        DaoFactory.instance().reset();
                        getAuthenticatedUser(config, listener);
                    }
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable to log in", e));
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }) {

            // Credentials travel as a form body with trimmed values; the returned request is the
            // login request, not the follow-up user request.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("login", login.trim());
                params.put("password", password.trim());

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };


        return TeltetroApplication.getInstance().add(request);
    }




    /**
     * The image is read synchronously on the calling thread before any request is built; an
     * IOException from reading propagates to the caller and nothing is queued.
     */
    public Request<?> uploadUserImage(final Context ctxt, final RemoteConfig config, final long userId, final Uri uri, final VolleyListener<String> listener) throws IOException {

        String baseServicesUrl = new UrlBuilder(config).buildBaseWsUrl();
        final String uploadLogoUrl = baseServicesUrl + "/teltetro/services/upload/logo?userId=" + userId;
        final byte[] imageBytes = Dao.getBytes(ctxt, uri);

        final Request<?> request = new VolleyMultipartRequest(Request.Method.POST, uploadLogoUrl,
            new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    // Only status 200 counts as success; any other code, even another 2xx, is
                    // delivered as an error, and the body bytes are decoded with the platform
                    // default charset.
                    if (HttpURLConnection.HTTP_OK == response.statusCode) {
                        listener.onResponse(new String(response.data));

                    } else {
                        listener.onErrorResponse(new VolleyError("Wrong return code " + response.statusCode));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                if (imageBytes != null) {
                    // The part is always labelled "image.png" with type image/png, whatever format
                    // the URI actually holds; with no bytes the request carries no parts.
                    params.put("media", new DataPart("image.png", imageBytes, "image/png"));
                }

                return params;
            }
        };


        return TeltetroApplication.getInstance().add(request);
    }


    public Request<?> validate(RemoteConfig config, final String tag, final VolleyListener<User> listener) throws Exception {

        // A null tag is reported through the listener, but an empty tag reaches addNonNullPair and
        // throws an Exception with a null message out of this method.
        if( null == tag ) {
            Ln.w("No tag provided : unable to validate");
            listener.onErrorResponse(new VolleyError("No tag provided"));
            return null;
        }

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String userValidationUrl = baseServicesUrl + "/user/validate";

        final HashMap<String, String> data = new HashMap<>();

        addNonNullPair(data, "tag", tag, null);

        final Request<String> request = new PostFormRequest(userValidationUrl, data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                final User user = User.parse(response);
                Ln.i("Validated: %s", user);
                listener.onResponse(user);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    /**
     * Required fields are checked before any request is built: a null or empty password, mail,
     * forename or last name throws with a matching message and nothing is queued.
     */
    public Request<?> registerMultipart(
            final Context ctxt,
            final RemoteConfig config,
            final String mail,
            final String forename,
            final String lastname,
            final String link,
            final String description,
            final String password,
            final File image, final VolleyListener<NonValidUserCreationResult> listener) throws Exception {

        final Map<String, String> map = new HashMap<>();

        // The group id comes from the config's group, so the account is created in that group.
        addNonNullPair(map, "groupId", Long.toString(config.getGroup().getGroupId()), null);
        addNonNullPair(map, "password", password, "No password provided");
        addNonNullPair(map, "mail", mail, "No mail provided");
        addNonNullPair(map, "forename", forename, "No forename provided");
        addNonNullPair(map, "lastname", lastname, "No lastname provided");

        // Optional description and link are sent untrimmed and only when non-null.
        if (description != null)
            map.put("description", description);
        if (link != null)
            map.put("link", link);

        final UrlBuilder builder = new UrlBuilder(config);

        // The validation URL for the platform is sent as baseUrl alongside the user data.
        final String validateUrl = builder.buildValidateUrl(config.getPlatform());
        map.put("baseUrl", validateUrl);

        // All form fields travel as one JSON object in the "config" part rather than as separate
        // form fields.
        final JSONObject jsonBody = new JSONObject();
        for( Map.Entry<String,String> p: map.entrySet() )
            jsonBody.put(p.getKey(), p.getValue());

        // A null image file yields null bytes, and the "image" part is then left out.
        final byte[] imageBytes = Dao.getBytes(ctxt, image);

        final String createUserUrl = builder.buildJsonServiceUrl()+"/user/register2";

        final Request<?> userRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                createUserUrl,
                new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    // Only status 200 is parsed; only a JSONException from parsing is caught here.
                    if (HttpURLConnection.HTTP_OK == response.statusCode) {
                        final NonValidUserCreationResult result = NonValidUserCreationResult.parse(new String(response.data));
                        listener.onResponse(result);

                    } else {
                        Ln.w("Unable to register: wrong return code %d", response.statusCode);
                        listener.onErrorResponse(new VolleyError("Wrong return code " + response.statusCode));
                    }
                } catch (JSONException e) {
                    Ln.w(e, "Unable to register: ");
                    listener.onErrorResponse(new VolleyError("Error parsing respone", e));
                }

            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }) {


            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                // getBytes with no charset argument encodes the JSON text in the platform default
                // charset, although the part declares UTF-8.
                params.put("config", new VolleyMultipartRequest.DataPart("config.json",
                        jsonBody.toString().getBytes(),
                         "application/json; charset=UTF-8"));

                if (imageBytes != null) {
                    params.put("image", new VolleyMultipartRequest.DataPart("image.png", imageBytes, "image/png"));
                }

                return params;
            }
        };

        return TeltetroApplication.getInstance().add(userRequest);
    }

    /**
     * Sent without an access check; any exception while building the body or request goes to the
     * listener and null is returned.
     */
    public Request<?> postComment(RemoteConfig config, final Long channelId, final Long broadcastId, final Integer elapsed, final String userName, final String comment,  final VolleyListener<Comment> listener) {

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String postCommentUrl = baseServicesUrl + "/comment/post";
        

        try {

        	final JSONObject req = new JSONObject();
        	
    		// Optional ids, elapsed time and text are added only when non-null; on a fresh object
    		// accumulate behaves like put.
    		if( null != channelId ) 
    			req.accumulate("channelId", channelId);
    		
    		if( null != comment )
    			req.accumulate("comment", comment);
    		
    		if( null != broadcastId ) 
    			req.accumulate("broadcastId", broadcastId);
    		
    		if( null != elapsed )
    			req.accumulate("elapsed", elapsed);

    		req.accumulate("userName", userName);

            // Volley's JsonObjectRequest with a non-null body issues a POST carrying the JSON, and
            // the reply is parsed as a single Comment.
            final JsonObjectRequest postCommentReq = new JsonObjectRequest(postCommentUrl, req, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                    	final Comment comment = Comment.parse(response);
                    	listener.onResponse(comment);
                    } catch (Exception e) {
                        listener.onErrorResponse(new VolleyError(e));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }

            }) {
                @Override
                public String getBodyContentType()
                {
                	return "application/json; charset=UTF-8";
                }
            };

            return TeltetroApplication.getInstance().add(postCommentReq);

        } catch (Exception ex) {
            listener.onErrorResponse(new VolleyError("Unable to post channel commentcomment", ex));
        }
        return null;
    }


    /**
     * Registers the device for push messages; the listener serves as both success and error
     * listener, so it receives the raw JSONObject.
     */
    @WorkerThread
    public Request<?> registerFcm(RemoteConfig config, final String deviceId, final long groupId, final VolleyListener<JSONObject> listener) {

        String baseServicesUrl = new UrlBuilder(config).buildGCMUrl();

        // The query carries device id, group id and the default locale's toString; for device
        // "abc", group 3 and French France the tail is "/r?d=abc&g=3&l=fr_FR".
        final String registerUrl = String.format("%s/r?d=%s&g=%s&l=%s", baseServicesUrl, deviceId, groupId, Locale.getDefault().toString());

        final Request<?> request = new TeltetroJsonObjectRequest(registerUrl, listener, listener);

        return TeltetroApplication.getInstance().add(request);
    }

    public Request<JSONObject> getLanguage(RemoteConfig config, String lang, final VolleyListener<Language> listener) {

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        // The language code is appended as a path segment, so "fr" fetches "/language/fr".
        final String langUrl = baseServicesUrl + "/language/" + lang;

        final TeltetroJsonObjectRequest request = new TeltetroJsonObjectRequest(langUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final Language language = Language.parse(response);
                    listener.onResponse(language);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError( e ));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    /**
     * Uses IAuthListener2 rather than CancelableAuthListener and returns nothing, so callers get
     * no handle to cancel; an access denial discards the denial message and reports "Access not
     * Allowed".
     */
    public void getActiveProgramElement(final Context ctxt, final RemoteConfig rc, final long channelId, final VolleyListener<ProgramElement> listener) {
    	
    	AuthSchemeFactory.isAccessAllowed(ctxt, rc, new IAuthListener2() {
			@Override
			public void accessAllowed(AuthData authData) {
				String platformGroupUrl = new UrlBuilder(rc).buildJsonServiceUrl();
		        // now=-1 with size=1 requests the single program currently on air for the channel.
		        final String urlActiveProgramElement = platformGroupUrl + "/program?first=0&size=1&now=-1&include=CONF&channelId=" +channelId;

		        final TeltetroJsonObjectRequest request = new TeltetroJsonObjectRequest( urlActiveProgramElement, 
		        		new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject response) {

		                try {
		                	
		                	Program.parse(ctxt, rc, response, new VolleyListener<Program>() {
								@Override
								public void onErrorResponse(VolleyError error) {
		              				listener.onErrorResponse(error);
								}

								@Override
								public void onResponse(Program program) {
		              				// As with the next-element call, an empty or null program is
		              				// delivered as null rather than as an error.
		              				if( (null != program) && (!program.getElements().isEmpty()) )
		              					listener.onResponse(program.getElements().get(0));
		              				else
		              					listener.onResponse(null);
								}
		                	});
		                } catch (Exception e) {
		                	listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
		                }

		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		        		listener.onErrorResponse(error);
		            }
		        });
		        
		    	TeltetroApplication.getInstance().add(request);
			}
			
			@Override
			public void accessDenied(String msg) {
				listener.onErrorResponse(new VolleyError("Access not Allowed"));
			}
		});
    }

    public Request<?> contact(RemoteConfig config, final VolleyListener<String> listener) {

        // The URL comes from config.getBaseUrl() rather than UrlBuilder, and the request goes to
        // the getHttp() queue instead of the getInstance() one used elsewhere.
        final String url = config.getBaseUrl() + "/core/standalone/session_active.php";

        final TeltetroStringRequest request = new TeltetroStringRequest( Request.Method.GET, url, listener, listener)  {

            // The override only defers to the parent parse, so the reply is handled exactly as a
            // plain TeltetroStringRequest would handle it.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };

        return TeltetroApplication.getHttp().add(request);
    }


    public Request<?> getDefaultGroup(final RemoteConfig config, final VolleyListener<Group> listener) {
        return getDefaultGroup(config.getPlatform(), listener);
    }

    /**
     * A cached group is delivered synchronously and null is returned, so a null return here means
     * a cache hit, not a failure.
     */
    public Request<?> getDefaultGroup(final String platform, final VolleyListener<Group> listener) {

		Group group = groups.get(platform);

		if( null != group ) {
			listener.onResponse(group);
			return null;
		}

        // Built from the platform string alone, since no RemoteConfig is available on this path.
        String baseServicesUrl = UrlBuilder.buildJsonServiceUrl(platform);
        final String defaultGroupUrl = baseServicesUrl + "/defaultGroup";

        final TeltetroStringRequest request = new TeltetroStringRequest( Request.Method.GET, defaultGroupUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
				try {
					Group group = Group.parse(response);
					// Until a first reply arrives, each call sends its own request, and each
					// successful reply overwrites the cached entry.
					groups.put(platform, group); // cache to avoid multiple calls
					listener.onResponse(group);
				} catch (Exception e) {
					listener.onErrorResponse(new VolleyError("Unable to get programElement", e));
				}
			}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(request);
    }

    public Request<?> requestPasswordChange(@NonNull RemoteConfig config, @NonNull String tag, @NonNull final VolleyListener<Boolean> listener) {

        if( Misc.isEmpty(tag) ) {
            listener.onErrorResponse(new VolleyError("Empty login"));
            return null;
        }

        // Sends only the language part of the default locale, such as "fr", so the server can
        // choose the language of its reply.
        String locale = Locale.getDefault().getLanguage();

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String passwordRequestUrl = baseServicesUrl + "/password/request";

        final HashMap<String, String> data = new HashMap<>();

        data.put("loginOrMail", tag);
        data.put("locale", locale);

        final Request<String> passRequest = new PostFormRequest(passwordRequestUrl, data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // parseBoolean never throws and is true only for "true" in any letter case; a
                    // reply of "OK" becomes false, so the catch guards only the listener call.
                    final Boolean res = Boolean.parseBoolean(response);
                    Ln.i("Password change requested : %s ", res.toString());
                    listener.onResponse(res);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              listener.onErrorResponse(error);
            }
        });

        return TeltetroApplication.getInstance().add(passRequest);
    }



    public Request<?> changePassword(@NonNull RemoteConfig config, @NonNull String code, @NonNull String password, @NonNull final VolleyListener<Boolean> listener) {

        // Empty code or password is reported through the listener before any URL is built, and
        // null is returned.
        if( Misc.isEmpty(code) ) {
            Ln.w("Unable to change password: empty tag.");
            listener.onErrorResponse(new VolleyError("No tag"));
            return null;
        }

        if( Misc.isEmpty(password) ) {
            Ln.w("Unable to change password: No password.");
            listener.onErrorResponse(new VolleyError("Empty password"));
            return null;
        }

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String passwordChangeUrl = baseServicesUrl + "/password/change";

        final HashMap<String, String> data = new HashMap<>();

        data.put("tag", code);
        data.put("password", password);

        final Request<String> passRequest = new PostFormRequest(passwordChangeUrl, data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final Boolean res = Boolean.parseBoolean(response);
                    Ln.i("Password change : %s ", res.toString());
                    listener.onResponse(res);
                } catch (Exception e) {
                    Ln.e(e, "Unable to handle result ("+response+"): ");
                    listener.onErrorResponse(new VolleyError(e));
                }
            }
        }, listener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is decoded with the platform default charset before the status is
                // checked.
                String json = new String(response.data);
                int status = response.statusCode;

                // Any status other than 200 becomes an error response, so the success handler only
                // ever sees a 200 body.
                if (HttpURLConnection.HTTP_OK != status) {
                    return Response.error(new VolleyError("Wrong ret code " + status));
                }

                // Cache headers are parsed from the reply so Volley can cache it according to the
                // server's headers.
                return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        return TeltetroApplication.getInstance().add(passRequest);
    }

    public Request<String> updatePassword(RemoteConfig config, final String pw, final VolleyListener<String> listener) {

        // Only null is rejected here; an empty password is still sent.
        if( null == pw) {
            Ln.w("No tag provided : unable to update password");
            listener.onErrorResponse(new VolleyError("No password"));
            return null;
        }

        String baseServicesUrl = new UrlBuilder(config).buildJsonServiceUrl();
        final String passwordUpdateUrl = baseServicesUrl + "/current/auth/pwd/update";

        try {
            final Request<String> request = new TeltetroStringRequest(Request.Method.POST, passwordUpdateUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The raw reply text is passed on unparsed; callers decide what it means.
                        listener.onResponse(response );
                    } catch (Exception e) {
                        listener.onErrorResponse(new VolleyError("Unable to update password:", e));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            }) {

                // The header map replaces the default request headers with only a form
                // Content-Type.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // The new password is posted as the single form field "value".
                    Map<String, String> params = new HashMap<>();
                    params.put("value", pw);

                    return params;
                }
            };

            return TeltetroApplication.getInstance().add(request);
        }
        catch(Exception e ) {
            listener.onErrorResponse(new VolleyError(e));
            return null;
        }
    }

	/**
	 * Clears only the default-group cache, so the next getDefaultGroup call for each platform goes
	 * back to the server.
	 */
	public void reset() {
		groups.clear();
	}

}
