// Stand-in for the host platform: message center keeping sent messages in a static list a run can read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1000);

    /** Keeps the message and returns its new id. */
    public static long sendMessage(MessageInfo message) {
        // No receiver gets anything in this stub: the message only joins the list, while the
        // platform delivers it to its users.
        long id = IDS.incrementAndGet();
        message.setId(id);
        synchronized (SENT) {
            SENT.add(message);
        }
        return id;
    }

    /** Removes the messages with these ids. */
    public static void deleteMessage(List<Object> msgIds) {
        Set<String> ids = new HashSet<>();
        for (Object id : msgIds) {
            ids.add(String.valueOf(id));
        }
        synchronized (SENT) {
            SENT.removeIf(m -> ids.contains(String.valueOf(m.getId())));
        }
    }

    /** Messages sent so far (a copy). */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clear() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
