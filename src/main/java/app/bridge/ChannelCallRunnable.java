/*
 * Runs one channel call against a target object and posts the reply to the UI thread. Kind 0
 * treats the target as MainActivity and handles update checks and downloads. Any other kind treats
 * it as PhotoRepository and serves paging, recent photos, queries, export staging and staged-file
 * removal. Each path ends by posting either a reply or an error through runOnUiThread.
 */
package app.bridge;

import E.CallPayload;
import app.tasks.ChangeListener;
import dev.ralvira.masterskaya_network.MainActivity;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import r0.ResultCallback;

import java.io.Serializable;
import java.util.Map;

public final class ChannelCallRunnable implements Runnable {
	public final int kind;
	public final CallPayload call;
	public final Object target;
	public final ResultCallback callback;

	public ChannelCallRunnable(final CallPayload call, final Object target, final ResultCallback callback, final int kind) {
		this.kind = kind;
		this.call = call;
		this.target = target;
		this.callback = callback;
	}

	@Override
	public final void run() {
		final ResultCallback callback = this.callback;
		final Object target = this.target;
		final CallPayload call = this.call;
		switch (kind) {
			case 0: {
				final MainActivity act = (MainActivity) target;
				try {
					Object reply;
					// Only the method named check runs an update check. Every other method name
					// under this kind downloads the update and replies with ready.
					if (Intrinsics.areEqual(call.first, "check")) {
						final String defaultBaseUrl = (String) call.argument("base_url");
						// A missing base_url is passed on as an empty string.
						if (defaultBaseUrl==null) {
							reply = act.checkForUpdates("");
						} else {
							reply = act.checkForUpdates(defaultBaseUrl);
						}
					} else {
						act.downloadUpdate();
						reply = "ready";
					}
					act.runOnUiThread(new ResultReplyRunnable(callback, reply, 1));
				} catch (final Exception e) {
					// The exception is recorded on the activity, and then ActivityTask kind 4 is
					// posted to answer the callback.
					act.recordError(e);
					act.runOnUiThread(new ActivityTask(callback, act, 4));
				}
				return;
			}
			default: {
				final PhotoRepository repo = (PhotoRepository) target;
				try {
					final Object reply;
					// String.valueOf turns a null method name into the text null, so such a call
					// lands in the discard branch.
					switch (String.valueOf(call.first)) {
						case "page": {
							final Number after = (Number) call.argument("after");
							// Missing cursor arguments start at 0. An argument that is not a
							// Number throws ClassCastException, which the catch turns into
							// PHOTO_UNAVAILABLE.
							final long afterTaken = after != null ? after.longValue() : 0L;
							final Number upper = (Number) call.argument("upper");
							final long afterId = upper != null ? upper.longValue() : 0L;
							reply = repo.listPage(afterTaken, afterId);
							break;
						}
						case "latest": {
							reply = repo.listRecent();
							break;
						}
						case "query": {
							final Map query = (Map) call.argument("query");
							reply = repo.queryPhotos(query == null ? MapsKt.emptyMap() : query);
							break;
						}
						case "export": {
							final Number id = (Number) call.argument("id");
							final long exportId = id != null ? id.longValue() : 0L;
							final Number modified = (Number) call.argument("modified");
							// Missing modified and size become -1, unlike id, which defaults to 0.
							// The version may be null.
							final long mod = modified != null ? modified.longValue() : -1L;
							final Number size = (Number) call.argument("size");
							final long sz = size != null ? size.longValue() : -1L;
							reply = repo.stagePhoto(exportId, mod, sz, (String) call.argument("version"));
							break;
						}
						default: {
							// Any other method removes a staged file named by its token
							final String discardDefaultToken = "";
							final String discardToken = (String) call.argument("token");
							final String name = discardToken==null ? discardDefaultToken : discardToken;
							// The name must be exactly 36 lowercase hex digits or hyphens followed
							// by .data. That rules out path separators and .., so the file stays
							// inside the staging directory.
							if (!java.util.regex.Pattern.compile("[a-f0-9-]{36}\\.data").matcher(name).matches()) {
								throw new IllegalArgumentException("Failed requirement.");
							}
							// The result of delete is not checked. The reply is true once the name
							// has passed the pattern.
							new java.io.File(repo.stagingDir(), name).delete();
							reply = true;
							break;
						}
					}
					repo.activity.runOnUiThread(new ChangeListener(3, callback, (Serializable) reply));
				} catch (final Exception e) {
					// Any failure, including a failed pattern check, replies PHOTO_UNAVAILABLE,
					// and the exception itself is dropped.
					repo.activity.runOnUiThread(new ErrorReplyRunnable(callback, 3));
				}
				return;
			}
		}
	}
}
