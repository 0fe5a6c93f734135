/*
 * Runs one of many small deferred actions, chosen by the integer kind fixed when the instance is
 * built. Each branch casts target to the one type it expects, so pairing a kind with a target of
 * another type only fails, with a ClassCastException, once run() is called. Most branches are a
 * single call on the target. The longer ones recreate an activity through reflection, update a
 * network-state tracker, advance a looping sequence of asset loaders, and count down a guarded
 * counter.
 */
package app.dispatch;

import A5.f_2;

import C6.l0_2;

import D0.u0;

import G0.H_2;
import G0.M_2;

import N0.B_2;
import N0.D_2;
import N0.X_2;
import N0.a0_2;
import N0.g0_2;
import N0.r0_2;
import N0.y_2;
import N0.z_2;

import O0.E_2;

import P4.w0_2;

import Q0.C_2;
import Q0.F_2;

import U4.K_2;

import Y1.S_2;
import Y1.j0_2;
import Y1.k0_2;
import Y1.p0_2;
import Y1.t0_2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import dev.zenrilia.flixquest_v2.MainActivity;
import dev.zenrilia.flixquest_v2.TvLaunchActivity;

import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(): values 0 to 28 have their own case, and any other value falls
     * to the default branch. It is final and set only by a constructor.
     */
    public final int kind;
    /**
     * The object the selected branch acts on; it is stored untyped and cast in run(), so it must
     * match what that kind expects.
     */
    public final Object target;

    /**
     * The request argument is ignored; this constructor always yields kind 6, which only calls
     * owner.h.t() when run.
     */
    public DispatchRunnable(z_2 owner, y_2 request) {
        this.kind = 6;
        this.target = owner;
    }

    /**
     * Does nothing except the selected action. Every branch returns, so no case falls through to
     * the next.
     */
    @Override
    public final void run() {
        int one = 1;
        switch (this.kind) {
            case 0: {
                // Drain queued tasks until the queue is empty or a blocker is set.
                while (true) {
                    f_2 owner = (f_2) this.target;
                    ArrayList queue = owner.f;
                    // The blocker is checked before every task, so a task that sets owner.l stops
                    // the drain after that task finishes, and the rest stay queued.
                    if (queue.isEmpty() || owner.l != null) {
                        return;
                    } else {
                        ((B5.f_2) queue.get(0)).a.run();
                        // The head is removed only after its task returns, so a task that throws
                        // stays at the head of the queue and runs again on the next drain.
                        queue.remove(0);
                    }
                }
            }
            case 1: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone, with no recreate on any path.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // API 28 and above skip the reflective path and call recreate() directly,
                    // further down.
                    if (sdkInt < 28) {
                        // Below API 28, recreate through reflection where possible, falling back to recreate().
                        Class hostClass = G.h_2.a;
                        // On API 26 and 27 the reflective method G.h_2.f is required; on other
                        // levels below 28 a null method does not block this path.
                        int needsFlag = sdkInt != 26 && sdkInt != 27 ? 0 : 1;
                        Method method = G.h_2.f;
                        l1: {
                            // If the required method is missing, or both G.h_2.e and G.h_2.d are
                            // null, control leaves l1 and reaches the plain recreate() below.
                            if ((needsFlag == 0 || method != null) && (G.h_2.e != null || G.h_2.d != null)) {
                                l2: {
                                    Throwable failure;
                                    Object token;
                                    Object manager;
                                    G.g_2 callbacks;
                                    Application application;
                                    try {
                                        // A null token or manager read from the activity breaks
                                        // out of l1, which also ends in plain recreate().
                                        token = G.h_2.c.get(activity);
                                        if (token == null) {
                                            break l1;
                                        }
                                        manager = G.h_2.b.get(activity);
                                        if (manager == null) {
                                            break l1;
                                        }
                                        application = activity.getApplication();
                                        callbacks = new G.g_2(activity);
                                        // The callbacks are registered before anything is posted
                                        // or invoked, so they are in place when the relaunch
                                        // starts; any throw up to here ends in plain recreate().
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                    } catch (Throwable error) {
                                        failure = error;
                                        break l2;
                                    }
                                    Handler handler = G.h_2.g;
                                    int useInvoke;
                                    try {
                                        // Kind 4 of K_2 is posted with the callbacks and token on
                                        // the shared handler G.h_2.g. On API 26 and 27 the
                                        // reflective invoke is chosen next; otherwise recreate()
                                        // is.
                                        handler.post(new K_2(4, callbacks, token));
                                        useInvoke = sdkInt != 26 && sdkInt != 27 ? 0 : one;
                                    } catch (Throwable error) {
                                        failure = error;
                                        break l2;
                                    }
                                    l3: {
                                        Throwable primary;
                                        l4: {
                                            if (useInvoke != 0) {
                                                Integer zero;
                                                Boolean off;
                                                Boolean offCopy;
                                                try {
                                                    zero = 0;
                                                    off = Boolean.FALSE;
                                                    offCopy = off;
                                                } catch (Throwable caught) {
                                                    primary = caught;
                                                    break l4;
                                                }
                                                try {
                                                    // Called on the manager with the token and fixed
                                                    // values: nulls, integer 0 and three Boolean.FALSE.
                                                    // Returning normally jumps to the success cleanup
                                                    // after l3.
                                                    method.invoke(manager, token, null, null, zero, off, null, null, offCopy, off);
                                                    break l3;
                                                } catch (Throwable caught) {
                                                    primary = caught;
                                                }
                                            } else {
                                                try {
                                                    activity.recreate();
                                                    break l3;
                                                } catch (Throwable caught) {
                                                    primary = caught;
                                                }
                                            }
                                        }
                                        try {
                                            // On failure the cleanup that unregisters through the
                                            // application is still posted, and the primary error
                                            // is rethrown only to be caught as the failure, so
                                            // this path ends in plain recreate() too.
                                            handler.post(new K_2(5, application, callbacks));
                                            throw primary;
                                        } catch (Throwable caught) {
                                            failure = caught;
                                            break l2;
                                        }
                                    }
                                    try {
                                        // On success the same kind-5 cleanup is posted before
                                        // returning, so the callbacks registered above are handed
                                        // off on both paths.
                                        handler.post(new K_2(5, application, callbacks));
                                        return;
                                    } catch (Throwable error) {
                                        failure = error;
                                    }
                                }
                            }
                        }
                        // Reached on every path that did not return above, including failures, so
                        // a recreate is always attempted for a non-finishing activity.
                        activity.recreate();
                        return;
                    }
                    Class hostClass = G.h_2.a;
                    activity.recreate();
                    return;
                }
                return;
            }
            case 2: {
                G0.y_2 holder = (G0.y_2) this.target;
                j1.e_2 listener = (j1.e_2) holder.a.get();
                if (listener != null) {
                    // The listener is obtained through holder.a.get(); if that yields null,
                    // nothing runs and the new state is never read.
                    int state = holder.c.b();
                    j1.f_2 tracker = listener.a;
                    synchronized (tracker) {
                        int current = tracker.n;
                        // An update is taken only when the tracker's current state is 0 or flag e
                        // is set, and the state differs or no country is cached yet. This way a
                        // repeated state is ignored once the country is known.
                        if ((current == 0 || tracker.e) && (current != state || tracker.o == null)) {
                            // The new state is stored even for 0, 1 and 8, which return below
                            // without resetting any counters.
                            tracker.n = state;
                            if (state != 1 && state != 0 && state != 8) {
                                // The country is looked up once and cached in o; later state
                                // changes reuse it.
                                if (tracker.o == null) {
                                    Context context = tracker.a;
                                    String tag = M_2.a;
                                    String country;
                                    TelephonyManager telephony;
                                    String isoCode;
                                    // The network country from TelephonyManager is preferred; when
                                    // there is no context, no service or an empty ISO code, the
                                    // default locale's country is used instead.
                                    if (context != null && (telephony = (TelephonyManager) context.getSystemService("phone")) != null && !TextUtils.isEmpty(isoCode = telephony.getNetworkCountryIso())) {
                                        country = com.google.android.gms.internal.auth.g_2.D(isoCode);
                                    } else {
                                        country = com.google.android.gms.internal.auth.g_2.D(Locale.getDefault().getCountry());
                                    }
                                    tracker.o = country;
                                }
                                tracker.l = tracker.j(state);
                                tracker.d.getClass();
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // The time since h is reported only if g is positive. For example,
                                // with g 2, h 10000 and now 12500, k gets 2500 along with i and
                                // the new l. With g 0 it gets 0.
                                tracker.k(tracker.g > 0 ? (int) (elapsedRealtime - tracker.h) : 0, tracker.i, tracker.l);
                                // The start time, the accumulated counters and the sampler are all
                                // reset, so the next report covers only time spent in the new
                                // state.
                                tracker.h = elapsedRealtime;
                                tracker.i = 0L;
                                tracker.k = 0L;
                                tracker.j = 0L;
                                j1.r_2 sampler = tracker.f;
                                sampler.a.clear();
                                sampler.c = -1;
                                sampler.d = 0;
                                sampler.e = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 3: {
                int flag = TvLaunchActivity.d;
                Context context = (TvLaunchActivity) this.target;
                context.startActivity(new Intent(context, MainActivity.class));
                return;
            }
            case 4:
                ((K4.e_2) this.target).t(true);
                return;
            case 5: {
                K4.k_2 view = (K4.k_2) this.target;
                // The popup state is read once and used both for the call and for j, so the two
                // always agree.
                boolean popupShowing = view.e.isPopupShowing();
                view.t(popupShowing);
                view.j = popupShowing;
                return;
            }
            case 6: {
                z_2 owner = (z_2) this.target;
                owner.getClass();
                owner.h.t();
                return;
            }
            case 7:
                ((u0) this.target).w();
                return;
            case 8: {
                D_2 owner = (D_2) this.target;
                owner.getClass();
                B_2 callback = new B_2(owner, 6);
                ((r0_2) owner.a).l(callback, true);
                return;
            }
            case 9: {
                a0_2 owner = (a0_2) this.target;
                owner.getClass();
                // A failure while releasing is logged under the tag shown and swallowed, so run()
                // never propagates it.
                try {
                    owner.c.s(G0.b_2.G());
                    return;
                } catch (Exception e) {
                    G0.b_2.C("MultiInputVG", "Error releasing GlObjectsProvider", e);
                    return;
                }
            }
            case 10: {
                a0_2 owner = ((X_2) this.target).b;
                owner.e.c(owner.t);
                return;
            }
            case 11: {
                D3.m_2 owner = (D3.m_2) this.target;
                ((g0_2) owner.c).d.c(owner.b);
                return;
            }
            case 12: {
                N5.b_2 owner = (N5.b_2) this.target;
                EventChannel.EventSink sink = owner.b;
                ConnectivityManager manager = (ConnectivityManager) owner.a.b;
                // The capabilities of the currently active network are mapped by A3.o_2.i0 and
                // sent to the event sink as a success event.
                sink.success(A3.o_2.i0(manager.getNetworkCapabilities(manager.getActiveNetwork())));
                return;
            }
            case 13: {
                H5.c_2 owner = (H5.c_2) this.target;
                ((Context) owner.b).unregisterReceiver((O0.a_2) owner.c);
                return;
            }
            case 14: {
                O0.a_2 owner = (O0.a_2) this.target;
                // Q0(3, false) is called only while owner.c.a is true; otherwise the branch does
                // nothing.
                if (owner.c.a) {
                    owner.a.a.Q0(3, false);
                    return;
                }
                return;
            }
            case 15: {
                E_2 owner = (E_2) this.target;
                owner.getClass();
                String tag = M_2.a;
                // A new session id is generated and stored in audio.f before the task is built, so
                // the field is updated even if the task is never delivered.
                Integer sessionId = E0.e_2.y(owner.e).generateAudioSessionId();
                G0.d_2 audio = owner.W;
                audio.f = sessionId;
                G0.c_2 task = new G0.c_2(audio, sessionId, 0);
                H_2 looperHost = (H_2) audio.c;
                // The task goes to looperHost.d only while the thread behind that handler's looper
                // is alive; if it has died, the task is dropped.
                if (looperHost.a.getLooper().getThread().isAlive()) {
                    looperHost.d(task);
                    return;
                }
                return;
            }
            case 16: {
                P0.h_2 owner = (P0.h_2) this.target;
                owner.V(owner.Q(), 1028, new P0.f_2(4));
                owner.f.d();
                return;
            }
            case 17: {
                C_2 owner = (C_2) this.target;
                // The reset fires at a threshold of 300000. For example, j0 of 300000 sets h1 and
                // zeroes j0, while 299999 leaves both unchanged.
                if (owner.j0 >= 300000L) {
                    ((F_2) owner.s.b).h1 = true;
                    owner.j0 = 0L;
                    return;
                }
                return;
            }
            case 18: {
                l0_2 future = (l0_2) this.target;
                // A null future is allowed and simply skipped.
                if (future != null) {
                    future.cancel(null);
                    return;
                }
                return;
            }
            case 19: {
                U0.g_2 entry = (U0.g_2) this.target;
                // Flag c makes this one-shot: the first run notifies the listener with entry.a,
                // removes the entry from d.m and sets c, so any later run does nothing.
                if (!entry.c) {
                    U0.j listener2 = entry.b;
                    if (listener2 != null) {
                        listener2.b(entry.a);
                    }
                    entry.d.m.remove(entry);
                    entry.c = true;
                    return;
                }
                return;
            }
            case 20:
                ((U0.d_2) this.target).b(null);
                return;
            case 21:
                ((Q0.E_2) this.target).I();
                return;
            case 22: {
                Y1.l0_2 owner = (Y1.l0_2) this.target;
                owner.getClass();
                // A 1 by 1 ARGB_8888 bitmap holding a single opaque black pixel is built on each
                // call and passed to c.
                owner.c(Bitmap.createBitmap(new int[]{Color.BLACK}, 1, 1, Bitmap.Config.ARGB_8888));
                return;
            }
            case 23:
                ((j0_2) this.target).a();
                return;
            case 24: {
                k0_2 owner = (k0_2) this.target;
                owner.getClass();
                try {
                    // Skipped entirely when P is set. Otherwise the finished loader's R is added
                    // to c and that loader is released before the next one is made.
                    if (!owner.f.P) {
                        owner.f.a();
                        owner.c += owner.f.R;
                        owner.f.H.release();
                        Y1.l0_2 player = owner.f;
                        player.F = false;
                        // For example, with queue.d 3 and G 2, G becomes 3, matches d, and is
                        // reset to 0 while L goes up by one, so L counts full passes through the
                        // sequence.
                        int index = ++player.G;
                        w0_2 queue = player.a;
                        // Wrap around to the first item once the end of the sequence is reached.
                        if (index == queue.d) {
                            player.G = 0;
                            player.L++;
                        }
                        Y1.B_2 item = (Y1.B_2) queue.get(player.G);
                        Y1.l0_2 playerRef = owner.f;
                        T1.j loader = playerRef.e;
                        // The new loader is bound to the calling thread's looper. If the thread
                        // has none, getClass() throws a NullPointerException, which the catch
                        // below reports as an error.
                        Looper looper = Looper.myLooper();
                        looper.getClass();
                        Y1.l0_2 playerRef2 = owner.f;
                        playerRef.H = loader.createAssetLoader(item, looper, playerRef2, playerRef2.f);
                        owner.f.H.start();
                        return;
                    }
                    return;
                } catch (RuntimeException error) {
                    owner.f.onError(S_2.a(1000, error));
                    return;
                }
            }
            case 25:
                ((HandlerThread) this.target).quitSafely();
                return;
            case 26: {
                p0_2 owner = (p0_2) ((X.c_2) this.target).b;
                owner.getClass();
                long timeout = owner.f;
                LinkedHashMap lock = N0.h_2.a;
                synchronized (N0.h_2.class) {
                }
                Locale locale = Locale.US;
                // The message carries the configured timeout f, for example "...in the last 10000
                // milliseconds..." when f is 10000. It is wrapped with code 7002 and handed to the
                // sink's g.
                String message = "Abort: no output sample written in the last " + timeout + " milliseconds. DebugTrace: \"Tracing disabled\"";
                S_2 error = S_2.d(new IllegalStateException(message), 7002);
                t0_2 sink = owner.u;
                sink.getClass();
                sink.g(error);
                return;
            }
            case 27: {
                Z0.f_2 owner = (Z0.f_2) this.target;
                // The decrement and the check are done under owner.a, and nothing changes once m
                // is set.
                synchronized (owner.a) {
                    if (!owner.m) {
                        long count = owner.l - 1;
                        owner.l = count;
                        // Reaching exactly 0 calls a(). Going below 0 records an
                        // IllegalStateException in n instead. For example, l of 1 becomes 0 and
                        // calls a(), while l of 0 becomes -1 and stores the error.
                        if (count <= 0) {
                            if (count < 0) {
                                IllegalStateException error = new IllegalStateException();
                                synchronized (owner.a) {
                                    owner.n = error;
                                }
                                return;
                            }
                            owner.a();
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
            case 28:
                ((Z1.e_2) this.target).d(false);
                return;
            // Kinds above 28, or any kind without its own case, end here and require the target to
            // be a Z1.s_2.
            default:
                ((Z1.s_2) this.target).s();
                return;
        }
    }

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
