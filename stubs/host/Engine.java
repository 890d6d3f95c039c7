// Stand-in for the UI host (Flutter engine, not served): attaches plug-ins, carries method calls and events
// between the host side and them, and runs the main looper (Robolectric's) while it waits for them.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.calls.ChannelCall;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host side for plug-ins: attach runs each plug-in's engine hook, and its activity hook
 * once an activity is bound, while call, listen and cancel hand messages to the handler a plug-in
 * set for a channel. Events a plug-in sends are kept per listened channel, and call and awaitEvent
 * idle the Robolectric main looper every 10 ms until the answer shows or time runs out.
 */
public class Engine implements Messenger {
    private final Context context;
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> streams = new ConcurrentHashMap<>();
    private final List<EnginePlugin> plugins = new CopyOnWriteArrayList<>();
    private ActivityBinding activityBinding;

    public Engine(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void attach(EnginePlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(this);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void detach() {
        for (EnginePlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(this);
        }
        plugins.clear();
    }

    // The activity starts (its launch intent is activity.getIntent()).
    public void attachActivity(Activity activity) {
        activityBinding = new ActivityBinding(activity);
        for (EnginePlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void newIntent(Intent intent) {
        activityBinding.onNewIntent(intent);
    }

    // A plug-in sends to the host: on a listened event channel the message is one event.
    @Override
    @SuppressWarnings("unchecked")
    public void send(String channel, Object message, Messenger.Reply reply) {
        List<Map<String, Object>> events = streams.get(channel);
        if (events != null) {
            events.add((Map<String, Object>) message);
        }
        // Every reply from the host here is null, whatever was sent; in Flutter the reply comes
        // from the Dart side's handler.
        if (reply != null) {
            reply.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public List<Map<String, Object>> listen(String channel) {
        List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        streams.put(channel, events);
        handlers.get(channel).onMessage("listen", answer -> { });
        return events;
    }

    public void cancel(String channel) {
        handlers.get(channel).onMessage("cancel", answer -> { });
        streams.remove(channel);
    }

    // Sends a method call as the host does and runs the main looper until the reply comes (null after 15 s).
    public Reply call(String channel, String method, Object arguments) {
        AtomicReference<Reply> reply = new AtomicReference<>();
        handlers.get(channel).onMessage(new ChannelCall(method, arguments), answer -> reply.set(new Reply(answer)));
        pumpUntil(() -> reply.get() != null, 15000);
        return reply.get();
    }

    // Runs the main looper until an event of that type has come on channel, then takes it off the list.
    public Map<String, Object> awaitEvent(String channel, String type, long timeoutMs) {
        List<Map<String, Object>> events = streams.get(channel);
        AtomicReference<Map<String, Object>> found = new AtomicReference<>();
        pumpUntil(() -> {
            for (Map<String, Object> event : events) {
                if (type.equals(event.get("type"))) {
                    found.set(event);
                    events.remove(event);
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found.get();
    }

    public void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    private static void pumpUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean() || System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // One reply: kind is "success", "error" or "notImplemented".
    public static final class Reply {
        public final String kind;
        public final Object result;
        public final String code;
        public final String message;

        Reply(Object answer) {
            List<?> envelope = (List<?>) answer;
            if (envelope == null) {
                kind = "notImplemented";
                result = code = message = null;
            } else if (envelope.size() == 1) {
                kind = "success";
                result = envelope.get(0);
                code = message = null;
            } else {
                kind = "error";
                code = (String) envelope.get(0);
                message = (String) envelope.get(1);
                result = envelope.get(2);
            }
        }
    }
}
